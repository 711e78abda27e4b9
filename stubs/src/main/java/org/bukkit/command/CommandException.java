// Stand-in for the Bukkit API type org.bukkit.command.CommandException (the real server is not available here).
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) { super(message); }
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
