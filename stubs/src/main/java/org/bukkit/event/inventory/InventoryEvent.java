// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryEvent (the real server is not available here).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryEvent extends Event {
    private final Inventory top;

    public InventoryEvent(Inventory top) { this.top = top; }

    /** The top inventory of the view. */
    public Inventory getInventory() { return top; }
}
