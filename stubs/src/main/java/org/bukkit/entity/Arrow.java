// Stand-in for the Bukkit API type org.bukkit.entity.Arrow (the real server is not available here).
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
