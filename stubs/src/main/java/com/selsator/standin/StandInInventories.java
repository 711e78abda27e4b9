// Stand-in for the Bukkit server's inventories (chest menus, the player's inventory, crafting grids) and inventory views; the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;

final class StandInInventories {
    private StandInInventories() {
    }

    static class Chest implements Inventory {
        final ItemStack[] items;
        final InventoryHolder holder;
        final String title;
        final List<HumanEntity> viewers = new ArrayList<>();

        Chest(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override public int getSize() { return items.length; }
        @Override public int getMaxStackSize() { return 64; }
        @Override public ItemStack getItem(int index) { return items[index]; }
        @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < stacks.length; i++) {
                int amount = stacks[i].getAmount();
                for (int slot = 0; slot < items.length && amount > 0; slot++) {
                    if (items[slot] != null && items[slot].isSimilar(stacks[i]) && items[slot].getAmount() < 64) {
                        int moved = Math.min(amount, 64 - items[slot].getAmount());
                        items[slot].setAmount(items[slot].getAmount() + moved);
                        amount -= moved;
                    }
                }
                for (int slot = 0; slot < items.length && amount > 0; slot++) {
                    if (items[slot] == null) {
                        items[slot] = stacks[i].clone();
                        items[slot].setAmount(Math.min(amount, 64));
                        amount -= items[slot].getAmount();
                    }
                }
                if (amount > 0) {
                    ItemStack rest = stacks[i].clone();
                    rest.setAmount(amount);
                    left.put(i, rest);
                }
            }
            return left;
        }

        @Override
        public ItemStack[] getContents() {
            ItemStack[] copy = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) copy[i] = items[i] == null ? null : items[i].clone();
            return copy;
        }

        @Override
        public void setContents(ItemStack[] contents) {
            if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
            for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
        }

        @Override public boolean contains(Material material) { return first(material) >= 0; }

        @Override
        public int first(Material material) {
            for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) return i;
            return -1;
        }

        @Override
        public int firstEmpty() {
            for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
            return -1;
        }

        @Override public boolean isEmpty() { return Arrays.stream(items).allMatch(item -> item == null); }
        @Override public void remove(Material material) { for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) items[i] = null; }
        @Override public void clear(int index) { items[index] = null; }
        @Override public void clear() { Arrays.fill(items, null); }
        @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
        @Override public InventoryHolder getHolder() { return holder; }
        @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
    }

    /** The player's own 36 slots: 0-8 the hotbar, 9-35 the rest. */
    static final class PlayerInv extends Chest implements PlayerInventory {
        PlayerInv(HumanEntity owner) { super(owner, 36, "Inventory"); }

        @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
    }

    /** A crafting grid: slot 0 the result, then the matrix (4 slots in the player's grid, 9 at a crafting table). */
    static final class Crafting extends Chest implements CraftingInventory {
        private final Recipe recipe;

        Crafting(Recipe recipe, int size, String title) {
            super(null, size, title);
            this.recipe = recipe;
        }

        @Override public ItemStack getResult() { return items[0]; }
        @Override public void setResult(ItemStack result) { setItem(0, result); }
        @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, items.length); }

        @Override
        public void setMatrix(ItemStack[] contents) {
            if (contents.length > items.length - 1) throw new IllegalArgumentException("Invalid matrix size");
            for (int i = 1; i < items.length; i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
        }

        @Override public Recipe getRecipe() { return recipe; }
    }

    static final class View implements InventoryView {
        private final HumanEntity player;
        private final Inventory top;
        private final PlayerInv bottom;

        View(HumanEntity player, Inventory top, PlayerInv bottom) {
            this.player = player;
            this.top = top;
            this.bottom = bottom;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return top instanceof Chest chest ? chest.title : "Chest"; }

        @Override
        public Inventory getInventory(int rawSlot) {
            if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
            return rawSlot < top.getSize() ? top : bottom;
        }

        /** Raw slots past the top inventory show the player's 27 main slots first, then the hotbar. */
        @Override
        public int convertSlot(int rawSlot) {
            if (rawSlot < top.getSize()) return rawSlot;
            int slot = rawSlot - top.getSize();
            return slot >= 27 ? slot - 27 : slot + 9;
        }

        @Override public int countSlots() { return top.getSize() + 36; }

        @Override
        public ItemStack getItem(int slot) {
            Inventory inventory = getInventory(slot);
            return inventory == null ? null : inventory.getItem(convertSlot(slot));
        }

        @Override
        public void setItem(int slot, ItemStack item) {
            Inventory inventory = getInventory(slot);
            if (inventory != null) inventory.setItem(convertSlot(slot), item);
        }

        @Override public void close() { player.closeInventory(); }
    }
}
