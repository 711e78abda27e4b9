/*
 * A reentrant lock for try-with-resources: closeableLock() acquires it and returns itself, and
 * close() releases it.
 */
package com.selsator.basicstats.libs.mariadb.jdbc.client.util;

import java.util.concurrent.locks.ReentrantLock;

public final class ClosableLock extends ReentrantLock implements AutoCloseable {

  private static final long serialVersionUID = -8041187539350329669L;

  public ClosableLock closeableLock() {
    lock();
    return this;
  }

  @Override
  public void close() {
    unlock();
  }
}
