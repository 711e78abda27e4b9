// Stand-in for the Bukkit API type org.bukkit.permissions.ServerOperator (the real server is not available here).
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
