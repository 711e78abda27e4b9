// Stand-in for the Bukkit API type org.bukkit.configuration.InvalidConfigurationException (the real server is not available here).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
