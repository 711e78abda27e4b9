// Stand-in for the Bukkit API type org.bukkit.permissions.Permissible (the real server is not available here).
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
