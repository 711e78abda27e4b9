package com.selsator.basicstats.libs.mariadb.jdbc.message;

/** Server message */
public interface ServerMessage {}
