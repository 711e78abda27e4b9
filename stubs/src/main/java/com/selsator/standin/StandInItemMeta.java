// Stand-in for the item meta that the Bukkit server makes for every item (display name and lore); the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemMeta implements ItemMeta, Cloneable {
    private String displayName;
    private List<String> lore;

    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public void setLore(List<String> value) { lore = value == null || value.isEmpty() ? null : new ArrayList<>(value); }
    String displayName() { return displayName; }
    List<String> lore() { return lore == null ? List.of() : lore; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
