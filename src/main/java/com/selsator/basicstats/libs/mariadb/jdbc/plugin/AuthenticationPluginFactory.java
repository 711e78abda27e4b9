package com.selsator.basicstats.libs.mariadb.jdbc.plugin;

import com.selsator.basicstats.libs.mariadb.jdbc.Configuration;
import com.selsator.basicstats.libs.mariadb.jdbc.HostAddress;

/**
 * Creates an authentication plugin for the identifier returned by type(), using the seed,
 * configuration and host given at authentication.
 */
public interface AuthenticationPluginFactory {

  /**
   * plugin identifier that appear in initial Handshake packet.
   *
   * @return plugin identifier
   */
  String type();

  /**
   * Initialized current plugin.
   *
   * @param authenticationData one time authentication data (password), only if pem
   * @param seed plugin seed given by ok packet during authentication
   * @param conf configuration
   * @param hostAddress host
   * @return new instance of AuthenticationPlugin
   */
  AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress);

  /**
   * Require SSL
   *
   * @return Require SSL
   */
  default boolean requireSsl() {
    // Plugins allow a connection without SSL unless they override this to return true.
    return false;
  }
}
