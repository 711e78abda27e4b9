// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryHolder (the real server is not available here).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
