// Stand-in for the Bukkit API type org.bukkit.entity.HumanEntity (the real server is not available here).
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity extends LivingEntity {
    void openInventory(Inventory inventory);
    void closeInventory();
}
