/*
 * The contract for a server-prepared statement: it exposes its statement id, its parameter
 * decoders and its column decoders, lets the column decoders be replaced, and offers close and
 * decrementUse operations that take a Client.
 */
package com.selsator.basicstats.libs.mariadb.jdbc.export;

import com.selsator.basicstats.libs.mariadb.jdbc.BasePreparedStatement;
import com.selsator.basicstats.libs.mariadb.jdbc.client.Client;
import com.selsator.basicstats.libs.mariadb.jdbc.client.ColumnDecoder;

import java.sql.SQLException;

public interface Prepare {
  void close(Client client) throws SQLException;

  void decrementUse(Client client, BasePreparedStatement preparedStatement) throws SQLException;

  int getStatementId();

  ColumnDecoder[] getParameters();

  ColumnDecoder[] getColumns();

  void setColumns(ColumnDecoder[] columns);
}
