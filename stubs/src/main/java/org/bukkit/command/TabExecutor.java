// Stand-in for the Bukkit API type org.bukkit.command.TabExecutor (the real server is not available here).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
