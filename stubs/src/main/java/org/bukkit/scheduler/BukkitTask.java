// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask (the real server is not available here).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
