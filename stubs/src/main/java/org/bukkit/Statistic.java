// Stand-in for the Bukkit API type org.bukkit.Statistic (the real server is not available here).
package org.bukkit;

public enum Statistic {
    DAMAGE_DEALT("damage_dealt"), DAMAGE_TAKEN("damage_taken"), DEATHS("deaths"), MOB_KILLS("mob_kills"),
    PLAYER_KILLS("player_kills"), FISH_CAUGHT("fish_caught"), ANIMALS_BRED("animals_bred"), LEAVE_GAME("leave_game"),
    JUMP("jump"), DROP_COUNT("drop"), PLAY_ONE_MINUTE("play_time"), TOTAL_WORLD_TIME("total_world_time"),
    WALK_ONE_CM("walk_one_cm"), SPRINT_ONE_CM("sprint_one_cm"), SWIM_ONE_CM("swim_one_cm"), FLY_ONE_CM("fly_one_cm"),
    CROUCH_ONE_CM("crouch_one_cm"), SNEAK_TIME("sneak_time"), TIME_SINCE_DEATH("time_since_death"),
    TIME_SINCE_REST("time_since_rest"), SLEEP_IN_BED("sleep_in_bed"), TRADED_WITH_VILLAGER("traded_with_villager"),
    MINE_BLOCK(Type.BLOCK, "mined"), USE_ITEM(Type.ITEM, "used"), BREAK_ITEM(Type.ITEM, "broken"),
    CRAFT_ITEM(Type.ITEM, "crafted"), PICKUP(Type.ITEM, "picked_up"), DROP(Type.ITEM, "dropped"),
    KILL_ENTITY(Type.ENTITY, "killed"), ENTITY_KILLED_BY(Type.ENTITY, "killed_by");

    private final Type type;
    private final NamespacedKey key;

    Statistic(String key) { this(Type.UNTYPED, key); }

    Statistic(Type type, String key) {
        this.type = type;
        this.key = NamespacedKey.minecraft(key);
    }

    public Type getType() { return type; }
    public boolean isSubstatistic() { return type != Type.UNTYPED; }
    public boolean isBlock() { return type == Type.BLOCK; }
    public NamespacedKey getKey() { return key; }

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }
}
