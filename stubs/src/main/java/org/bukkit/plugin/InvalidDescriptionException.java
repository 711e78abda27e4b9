// Stand-in for the Bukkit API type org.bukkit.plugin.InvalidDescriptionException (the real server is not available here).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
}
