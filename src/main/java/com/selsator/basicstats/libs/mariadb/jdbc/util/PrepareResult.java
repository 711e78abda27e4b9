package com.selsator.basicstats.libs.mariadb.jdbc.util;

/**
 * SQL text of a prepared statement together with its parameter count.
 */
public interface PrepareResult {

  /**
   * Get sql
   *
   * @return sql
   */
  String getSql();

  /** return number of parameters in this prepared statement. */
  int getParamCount();
}
