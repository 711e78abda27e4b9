// Stand-in for the Bukkit API type org.bukkit.inventory.meta.ItemMeta (the real server is not available here).
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    void setDisplayName(String name);
    void setLore(List<String> lore);
}
