// Stand-in for the Bukkit API type org.bukkit.block.Block (the real server is not available here).
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
