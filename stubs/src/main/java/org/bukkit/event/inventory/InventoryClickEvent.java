// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryClickEvent (the real server is not available here).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean shift;

    /** A click on a raw slot of the view: below the top inventory's size in it, above in the player's own. */
    public InventoryClickEvent(Inventory top, HumanEntity who, int rawSlot, boolean shift) {
        super(top, who);
        this.rawSlot = rawSlot;
        this.shift = shift;
    }

    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shift; }
}
