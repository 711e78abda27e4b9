/*
 * A socket factory base whose subclasses receive the driver Configuration and the target host
 * through setConfiguration.
 */
package com.selsator.basicstats.libs.mariadb.jdbc.util;

import com.selsator.basicstats.libs.mariadb.jdbc.Configuration;

import javax.net.SocketFactory;

public abstract class ConfigurableSocketFactory extends SocketFactory {

  public abstract void setConfiguration(Configuration conf, String host);
}
