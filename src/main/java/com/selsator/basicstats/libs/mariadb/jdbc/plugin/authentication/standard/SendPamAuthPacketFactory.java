package com.selsator.basicstats.libs.mariadb.jdbc.plugin.authentication.standard;

import com.selsator.basicstats.libs.mariadb.jdbc.Configuration;
import com.selsator.basicstats.libs.mariadb.jdbc.HostAddress;
import com.selsator.basicstats.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.selsator.basicstats.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

public class SendPamAuthPacketFactory implements AuthenticationPluginFactory {

  /**
   * plugin identifier that appear in initial Handshake packet.
   *
   * @return plugin identifier
   */
  @Override
  public String type() {
    // Must equal the plugin name the server announces, or this factory is never selected.
    return "dialog";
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
    // Needs the password and configuration; the seed and host address are ignored here.
    return new SendPamAuthPacket(authenticationData, conf);
  }

  /**
   * The dialog plugin sends the password in clear text, so it requires SSL.
   *
   * @return true
   */
  @Override
  public boolean requireSsl() {
    return true;
  }
}
