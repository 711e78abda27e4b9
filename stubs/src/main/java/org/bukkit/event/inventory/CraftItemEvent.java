// Stand-in for the Bukkit API type org.bukkit.event.inventory.CraftItemEvent (the real server is not available here).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    /** A click on the result slot (raw slot 0) of the crafting grid. */
    public CraftItemEvent(Recipe recipe, CraftingInventory grid, HumanEntity who, boolean shift) {
        super(grid, who, 0, shift);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
