// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDamageEvent (the real server is not available here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    private final double damage;

    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
        this.damage = damage;
    }

    /** No armour or effects exist here, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }
}
