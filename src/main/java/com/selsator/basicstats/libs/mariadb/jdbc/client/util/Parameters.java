/*
 * An indexed collection of statement parameters that can be read, replaced, checked, sized and
 * copied.
 */
package com.selsator.basicstats.libs.mariadb.jdbc.client.util;

public interface Parameters {
  Parameter get(int index);

  boolean containsKey(int key);

  void set(int index, Parameter parameter);

  int size();

  Parameters clone();
}
