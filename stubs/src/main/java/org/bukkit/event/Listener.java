// Stand-in for the Bukkit API type org.bukkit.event.Listener (the real server is not available here).
package org.bukkit.event;

public interface Listener {
}
