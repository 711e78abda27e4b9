// Stand-in for the Bukkit API type org.bukkit.entity.EntityType (the real server is not available here).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, SLIME, BLAZE, PIGLIN, WITHER, ENDER_DRAGON,
    COW, PIG, SHEEP, CHICKEN, VILLAGER, WOLF, IRON_GOLEM, ARROW, SPECTRAL_ARROW, TRIDENT, SNOWBALL, FIREBALL, UNKNOWN;

    public boolean isAlive() {
        return switch (this) {
            case ARROW, SPECTRAL_ARROW, TRIDENT, SNOWBALL, FIREBALL, UNKNOWN -> false;
            default -> true;
        };
    }
}
