// Stand-in for what the Bukkit server keeps about a player between sessions (name, op, first played, permission grants); the real server is not available here.
package com.selsator.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PlayerData {
    final UUID uuid;
    volatile String name;
    volatile boolean op;
    volatile long firstPlayed;
    /** Explicit grants from "perm" lines, lower-case node to value. */
    final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    /** The player object while online, else null. */
    volatile StandInPlayer online;

    PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** Known players have joined at least once. */
    boolean known() { return firstPlayed > 0; }
}
