// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory (the real server is not available here).
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);
    InventoryHolder getHolder();
}
