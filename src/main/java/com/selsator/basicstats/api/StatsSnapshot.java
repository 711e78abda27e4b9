/*
 * Immutable set of eleven per-player counters that can be read by key, diffed against another
 * snapshot, and converted to and from a string-keyed map. toMap writes the same hyphenated keys
 * that supportedKeys lists and fromMap reads, so a map from toMap reads back into an equal
 * snapshot. Missing or non-numeric map entries read back as zero.
 */
package com.selsator.basicstats.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record StatsSnapshot(int deaths, int playerKills, int mobKills, int jumps, double walkedKm, double playtimeHours,
                            long blocksBroken, long blocksPlaced, long itemsCrafted, double damageDealt, double damageTaken) {
    /**
     * Shorter form for callers that track only seven values; blocks placed, items crafted and both
     * damage values start at zero.
     */
    public StatsSnapshot(int deaths, int playerKills, int mobKills, int jumps, double walkedKm, double playtimeHours, long blocksBroken) {
        this(deaths, playerKills, mobKills, jumps, walkedKm, playtimeHours, blocksBroken, 0L, 0L, 0.0D, 0.0D);
    }

    public static StatsSnapshot zero() {
        return new StatsSnapshot(0, 0, 0, 0, 0.0D, 0.0D, 0L, 0L, 0L, 0.0D, 0.0D);
    }

    public static List<String> supportedKeys() {
        return List.of("deaths", "player-kills", "mob-kills", "jumps", "walked-km", "playtime-hours",
                "blocks-broken", "blocks-placed", "items-crafted", "damage-dealt", "damage-taken");
    }

    /**
     * Field-by-field difference clamped at zero, so a counter lower than the other snapshot's
     * gives 0 rather than a negative value: deaths 3 minus 5 gives 0, while 7 minus 5 gives 2.
     */
    public StatsSnapshot subtract(StatsSnapshot other) {
        return new StatsSnapshot(
                Math.max(0, this.deaths - other.deaths),
                Math.max(0, this.playerKills - other.playerKills),
                Math.max(0, this.mobKills - other.mobKills),
                Math.max(0, this.jumps - other.jumps),
                Math.max(0.0D, this.walkedKm - other.walkedKm),
                Math.max(0.0D, this.playtimeHours - other.playtimeHours),
                Math.max(0L, this.blocksBroken - other.blocksBroken),
                Math.max(0L, this.blocksPlaced - other.blocksPlaced),
                Math.max(0L, this.itemsCrafted - other.itemsCrafted),
                Math.max(0.0D, this.damageDealt - other.damageDealt),
                Math.max(0.0D, this.damageTaken - other.damageTaken)
        );
    }

    /**
     * The key is lowercased, then matched in hyphen, underscore or short-alias form. "kills" means
     * player kills only, "blocks" means broken and "damage" means dealt; mob kills and damage
     * taken have no short alias. An unknown key returns 0.0 instead of failing, so a misspelled
     * key looks like a zero stat, and a null key throws NullPointerException.
     */
    public double value(String key) {
        return switch (key.toLowerCase()) {
            case "deaths" -> this.deaths;
            case "player-kills", "player_kills", "kills" -> this.playerKills;
            case "mob-kills", "mob_kills" -> this.mobKills;
            case "jumps" -> this.jumps;
            case "walked-km", "walked_km", "walked" -> this.walkedKm;
            case "playtime-hours", "playtime_hours", "playtime" -> this.playtimeHours;
            case "blocks-broken", "blocks_broken", "blocks" -> this.blocksBroken;
            case "blocks-placed", "blocks_placed", "placed" -> this.blocksPlaced;
            case "items-crafted", "items_crafted", "crafted" -> this.itemsCrafted;
            case "damage-dealt", "damage_dealt", "damage" -> this.damageDealt;
            case "damage-taken", "damage_taken" -> this.damageTaken;
            default -> 0.0D;
        };
    }

    /**
     * LinkedHashMap keeps insertion order, so the map lists stats in the same order as
     * supportedKeys.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("deaths", this.deaths);
        values.put("player-kills", this.playerKills);
        values.put("mob-kills", this.mobKills);
        values.put("jumps", this.jumps);
        values.put("walked-km", this.walkedKm);
        values.put("playtime-hours", this.playtimeHours);
        values.put("blocks-broken", this.blocksBroken);
        values.put("blocks-placed", this.blocksPlaced);
        values.put("items-crafted", this.itemsCrafted);
        values.put("damage-dealt", this.damageDealt);
        values.put("damage-taken", this.damageTaken);
        return values;
    }

    /**
     * Each value is narrowed with intValue, longValue or doubleValue, so a stored 2.9 for deaths
     * reads back as 2.
     */
    public static StatsSnapshot fromMap(Map<?, ?> values) {
        return new StatsSnapshot(
                number(values.get("deaths")).intValue(),
                number(values.get("player-kills")).intValue(),
                number(values.get("mob-kills")).intValue(),
                number(values.get("jumps")).intValue(),
                number(values.get("walked-km")).doubleValue(),
                number(values.get("playtime-hours")).doubleValue(),
                number(values.get("blocks-broken")).longValue(),
                number(values.get("blocks-placed")).longValue(),
                number(values.get("items-crafted")).longValue(),
                number(values.get("damage-dealt")).doubleValue(),
                number(values.get("damage-taken")).doubleValue()
        );
    }

    /**
     * Anything that is not a Number, including null for an absent key, becomes Integer 0.
     */
    private static Number number(Object value) {
        return value instanceof Number number ? number : 0;
    }
}
