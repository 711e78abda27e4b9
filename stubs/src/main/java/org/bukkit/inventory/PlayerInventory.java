// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory (the real server is not available here).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
}
