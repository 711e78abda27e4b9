// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView (the real server is not available here).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    /** The inventory that holds this raw slot: the top one below its size, then the player's. */
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    int countSlots();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    void close();
}
