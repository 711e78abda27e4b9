// Stand-in for the Bukkit API type org.bukkit.plugin.IllegalPluginAccessException (the real server is not available here).
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
