// Stand-in for the Bukkit API type org.bukkit.inventory.CraftingInventory (the real server is not available here).
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();
}
