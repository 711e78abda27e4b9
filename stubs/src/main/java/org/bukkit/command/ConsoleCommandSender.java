// Stand-in for the Bukkit API type org.bukkit.command.ConsoleCommandSender (the real server is not available here).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
