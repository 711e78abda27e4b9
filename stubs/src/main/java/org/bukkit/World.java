// Stand-in for the Bukkit API type org.bukkit.World (the real server is not available here).
package org.bukkit;

import java.io.File;
import java.util.UUID;

public interface World {
    String getName();
    UUID getUID();
    File getWorldFolder();
    Location getSpawnLocation();
}
