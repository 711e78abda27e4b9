/*
 * The contract for a GSSAPI authentication exchange: authenticate runs it over the given Writer
 * and Reader for a user name and password.
 */
package com.selsator.basicstats.libs.mariadb.jdbc.plugin.authentication.addon.gssapi;

import com.selsator.basicstats.libs.mariadb.jdbc.client.socket.Reader;
import com.selsator.basicstats.libs.mariadb.jdbc.client.socket.Writer;

import java.io.IOException;
import java.sql.SQLException;

public interface GssapiAuth {

  void authenticate(Writer out, Reader in, String userName, String password)
      throws IOException, SQLException;

}
