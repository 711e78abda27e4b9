// Stand-in for the item meta that the Bukkit server makes for every item (ItemMeta and SkullMeta); the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.SkullMeta;

public final class StandInItemMeta implements SkullMeta {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private OfflinePlayer owner;

    public boolean isEmpty() { return displayName == null && lore == null && flags.isEmpty() && owner == null; }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> value) { lore = value == null || value.isEmpty() ? null : new ArrayList<>(value); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    @Override public void removeItemFlags(ItemFlag... remove) { List.of(remove).forEach(flags::remove); }
    @Override public Set<ItemFlag> getItemFlags() { return Set.copyOf(flags); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public boolean hasOwner() { return owner != null; }
    @Override public OfflinePlayer getOwningPlayer() { return owner; }
    @Override public boolean setOwningPlayer(OfflinePlayer value) { owner = value; return true; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && flags.equals(m.flags) && Objects.equals(owner, m.owner);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags, owner); }

    @Override
    public String toString() { return "meta{name=" + displayName + ", lore=" + lore + "}"; }
}
