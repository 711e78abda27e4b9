// Stand-in for the Bukkit API type org.bukkit.command.CommandSender (the real server is not available here).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    String getName();
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException("Not supported"); }
    }
}
