// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryAction (the real server is not available here).
package org.bukkit.event.inventory;

public enum InventoryAction { NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, UNKNOWN }
