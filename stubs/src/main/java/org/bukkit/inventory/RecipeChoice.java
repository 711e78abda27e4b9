// Stand-in for the Bukkit API type org.bukkit.inventory.RecipeChoice (the real server is not available here).
package org.bukkit.inventory;

import org.bukkit.Material;

public interface RecipeChoice {
    ItemStack getItemStack();
    boolean test(ItemStack itemStack);

    class MaterialChoice implements RecipeChoice {
        private final Material choice;

        public MaterialChoice(Material choice) { this.choice = choice; }

        @Override public boolean test(ItemStack item) { return item != null && item.getType() == choice; }
        @Override public ItemStack getItemStack() { return new ItemStack(choice); }
    }
}
