// Stand-in for the Bukkit API type org.bukkit.inventory.Recipe (the real server is not available here).
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
