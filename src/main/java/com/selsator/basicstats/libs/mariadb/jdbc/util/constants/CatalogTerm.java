package com.selsator.basicstats.libs.mariadb.jdbc.util.constants;

/** Selects whether databases are addressed through the catalog or the schema term. */
public enum CatalogTerm {
  UseCatalog,
  UseSchema
}
