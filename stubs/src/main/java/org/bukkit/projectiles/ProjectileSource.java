// Stand-in for the Bukkit API type org.bukkit.projectiles.ProjectileSource (the real server is not available here).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
