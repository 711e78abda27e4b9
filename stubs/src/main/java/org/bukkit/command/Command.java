// Stand-in for the Bukkit API type org.bukkit.command.Command (the real server is not available here).
package org.bukkit.command;

public abstract class Command {
}
