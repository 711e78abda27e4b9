// Stand-in for the Bukkit API type org.bukkit.Statistic (the real server is not available here).
package org.bukkit;

public enum Statistic {
    DAMAGE_DEALT("damage_dealt"), DAMAGE_TAKEN("damage_taken"), DEATHS("deaths"), MOB_KILLS("mob_kills"),
    PLAYER_KILLS("player_kills"), JUMP("jump"), PLAY_ONE_MINUTE("play_time"), WALK_ONE_CM("walk_one_cm"),
    MINE_BLOCK(Type.BLOCK, "mined"), CRAFT_ITEM(Type.ITEM, "crafted");

    private final Type type;
    private final NamespacedKey key;

    Statistic(String key) { this(Type.UNTYPED, key); }

    Statistic(Type type, String key) {
        this.type = type;
        this.key = NamespacedKey.minecraft(key);
    }

    public Type getType() { return type; }
    public NamespacedKey getKey() { return key; }

    /**
     * Bukkit's Statistic.Type also has ENTITY, which is absent here.
     */
    public enum Type { UNTYPED, ITEM, BLOCK }
}
