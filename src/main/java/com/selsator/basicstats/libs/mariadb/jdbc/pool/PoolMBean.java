package com.selsator.basicstats.libs.mariadb.jdbc.pool;

/**
 * Management interface exposing connection pool counters, each read independently.
 */
public interface PoolMBean {

  /**
   * Connection that are used (not idle in pool).
   *
   * @return total numbers of used connection in pool
   */
  long getActiveConnections();

  /**
   * Connection that exist (used or idle in pool).
   *
   * @return total number of connection exist
   */
  long getTotalConnections();

  /**
   * Connection that are idle (not used)
   *
   * @return total number of unused connection in pool.
   */
  long getIdleConnections();

  /**
   * Requests that are waiting for a connection.
   *
   * @return total number of pending connection requests.
   */
  long getConnectionRequests();
}
