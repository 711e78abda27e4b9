// Stand-in for the Bukkit API type org.bukkit.World (the real server is not available here).
package org.bukkit;

import java.io.File;

public interface World {
    String getName();
    File getWorldFolder();
}
