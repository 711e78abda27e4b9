// Stand-in for the Bukkit API type org.bukkit.block.Block (the real server is not available here).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    Location getLocation();
    World getWorld();
}
