// Stand-in for the Bukkit API type org.bukkit.entity.Projectile (the real server is not available here).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
