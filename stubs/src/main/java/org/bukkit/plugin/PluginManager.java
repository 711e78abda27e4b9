// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager (the real server is not available here).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    boolean isPluginEnabled(String name);
    void registerEvents(Listener listener, Plugin plugin);
}
