// Stand-in for the Bukkit API type org.bukkit.entity.Entity (the real server is not available here).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    UUID getUniqueId();
}
