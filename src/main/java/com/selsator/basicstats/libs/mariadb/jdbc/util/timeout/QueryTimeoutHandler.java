package com.selsator.basicstats.libs.mariadb.jdbc.util.timeout;

/**
 * Query timeout handler method. Will ensure that query timeout will be implemented according to
 * server capabilities
 */
public interface QueryTimeoutHandler extends AutoCloseable {

  /**
   * Create the associate timeout object
   *
   * @param timeout the timeout
   * @return the timeout element
   */
  QueryTimeoutHandler create(final int timeout);

  /**
   * Overridden without a throws clause, so try-with-resources needs no catch for checked
   * exceptions.
   */
  @Override
  void close();
}
