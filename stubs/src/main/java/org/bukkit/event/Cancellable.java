// Stand-in for the Bukkit API type org.bukkit.event.Cancellable (the real server is not available here).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
