// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryDragEvent (the real server is not available here).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(Inventory top, HumanEntity who) { super(top, who); }
}
