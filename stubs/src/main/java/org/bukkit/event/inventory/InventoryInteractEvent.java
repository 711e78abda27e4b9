// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryInteractEvent (the real server is not available here).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryInteractEvent(Inventory top, HumanEntity who) {
        super(top);
        this.who = who;
    }

    public HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean toCancel) { cancelled = toCancel; }
}
