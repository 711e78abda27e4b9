package com.selsator.basicstats.libs.mariadb.jdbc.plugin.authentication.addon;

import com.selsator.basicstats.libs.mariadb.jdbc.Configuration;
import com.selsator.basicstats.libs.mariadb.jdbc.HostAddress;
import com.selsator.basicstats.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.selsator.basicstats.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

public class SendGssApiAuthPacketFactory implements AuthenticationPluginFactory {

  /**
   * plugin identifier that appear in initial Handshake packet.
   *
   * @return plugin identifier
   */
  @Override
  public String type() {
    // Must equal the plugin name the server announces, or this factory is never selected.
    return "auth_gssapi_client";
  }

  /**
   * Initialized current plugin.
   *
   * @param authenticationData one time authentication data (password), only if pem
   * @param seed plugin seed given by ok packet during authentication
   * @param conf configuration
   * @param hostAddress host
   * @return new instance of AuthenticationPlugin
   */
  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Only the seed and configuration reach this plugin; the password and host address are not
    // passed on.
    return new SendGssApiAuthPacket(seed, conf);
  }
}
