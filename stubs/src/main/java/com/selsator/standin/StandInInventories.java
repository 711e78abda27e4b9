// Stand-in for the Bukkit server's inventories (chest menus and crafting grids); the real server is not available here.
package com.selsator.standin;

import java.util.Arrays;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class StandInInventories {
    private StandInInventories() {
    }

    static class Chest implements Inventory {
        final ItemStack[] items;
        final InventoryHolder holder;
        final String title;

        /**
         * Any size is accepted here, while the server makes a chest menu only with a size that is
         * a multiple of 9, from 9 to 54.
         */
        Chest(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }
        @Override public InventoryHolder getHolder() { return holder; }
    }

    /** A crafting table's grid: slot 0 the result, then the 9 matrix slots. */
    static final class Crafting extends Chest implements CraftingInventory {
        Crafting(ItemStack result, ItemStack[] matrix) {
            super(null, 10, "Crafting");
            setItem(0, result);
            for (int i = 0; i < matrix.length; i++) setItem(i + 1, matrix[i]);
        }

        @Override
        public ItemStack[] getMatrix() {
            ItemStack[] matrix = Arrays.copyOfRange(items, 1, items.length);
            for (int i = 0; i < matrix.length; i++) if (matrix[i] != null) matrix[i] = matrix[i].clone();
            return matrix;
        }
    }
}
