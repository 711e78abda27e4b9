// Stand-in for the game's per-player statistics files, world/stats/<uuid>.json (the real server is not available here).
package com.selsator.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.Statistic;

/** Reads and writes the statistics in the game's layout: {"stats":{"minecraft:custom":{"minecraft:deaths":3}},"DataVersion":3953}. */
final class VanillaStats {
    /**
     * Keeps one parsed JSON object per player UUID, written back to world/stats/<uuid>.json when
     * set or increment is asked to flush or when flushAll runs. An entry with no unsaved changes
     * is reread whenever that file changes on disk.
     */
    static final int DATA_VERSION = 3953;
    private final File folder;
    private final Map<UUID, Entry> cache = new HashMap<>();

    private static final class Entry {
        JsonObject json;
        long stamp;
        boolean dirty;
    }

    VanillaStats(File worldFolder) { this.folder = new File(worldFolder, "stats"); }

    static String category(Statistic statistic) {
        return statistic.getType() == Statistic.Type.UNTYPED ? "minecraft:custom" : statistic.getKey().toString();
    }

    static String key(Statistic statistic, Material material) {
        return material == null ? statistic.getKey().toString() : material.getKey().toString();
    }

    /** Checks a statistic/material pair the way the server does; throws IllegalArgumentException when they do not fit. */
    static void check(Statistic statistic, Material material) {
        if (statistic == null) throw new IllegalArgumentException("Statistic cannot be null");
        if (material == null) {
            if (statistic.getType() != Statistic.Type.UNTYPED) throw new IllegalArgumentException("Must supply additional parameter for this statistic");
            return;
        }
        switch (statistic.getType()) {
            case BLOCK -> { if (!material.isBlock()) throw new IllegalArgumentException("Material must be a block"); }
            case ITEM -> { if (material.isAir()) throw new IllegalArgumentException("Material must be an item"); }
            default -> throw new IllegalArgumentException("This statistic does not take a Material parameter");
        }
    }

    private File file(UUID id) { return new File(folder, id + ".json"); }

    private Entry entry(UUID id) {
        Entry entry = cache.computeIfAbsent(id, k -> new Entry());
        File file = file(id);
        long stamp = file.exists() ? file.lastModified() ^ file.length() : -1L;
        if (entry.json == null || (!entry.dirty && stamp != entry.stamp)) {
            entry.json = new JsonObject();
            entry.stamp = stamp;
            if (stamp != -1L) {
                try {
                    JsonElement parsed = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                    if (parsed.isJsonObject()) entry.json = parsed.getAsJsonObject();
                } catch (IOException | RuntimeException ignored) {
                    // an unreadable file counts as no statistics, as the game starts it afresh
                }
            }
        }
        return entry;
    }

    synchronized int get(UUID id, Statistic statistic, Material material) {
        check(statistic, material);
        JsonObject stats = entry(id).json.getAsJsonObject("stats");
        JsonObject category = stats == null ? null : stats.getAsJsonObject(category(statistic));
        JsonElement value = category == null ? null : category.get(key(statistic, material));
        return value == null ? 0 : value.getAsInt();
    }

    synchronized void set(UUID id, Statistic statistic, Material material, int value, boolean flush) {
        check(statistic, material);
        if (value < 0) throw new IllegalArgumentException("Value must be greater than or equal to 0");
        Entry entry = entry(id);
        JsonObject stats = entry.json.getAsJsonObject("stats");
        if (stats == null) entry.json.add("stats", stats = new JsonObject());
        JsonObject category = stats.getAsJsonObject(category(statistic));
        if (category == null) stats.add(category(statistic), category = new JsonObject());
        if (value == 0) category.remove(key(statistic, material));
        else category.addProperty(key(statistic, material), value);
        entry.json.addProperty("DataVersion", DATA_VERSION);
        entry.dirty = true;
        if (flush) write(id, entry);
    }

    synchronized void increment(UUID id, Statistic statistic, Material material, int amount, boolean flush) {
        if (amount <= 0) throw new IllegalArgumentException("Amount must be greater than 0");
        long next = (long) get(id, statistic, material) + amount;
        set(id, statistic, material, (int) Math.min(Integer.MAX_VALUE, next), flush);
    }

    synchronized void flushAll() {
        for (Map.Entry<UUID, Entry> e : cache.entrySet()) if (e.getValue().dirty) write(e.getKey(), e.getValue());
    }

    private void write(UUID id, Entry entry) {
        File file = file(id);
        try {
            folder.mkdirs();
            Files.writeString(file.toPath(), new Gson().toJson(entry.json), StandardCharsets.UTF_8);
            entry.stamp = file.lastModified() ^ file.length();
            entry.dirty = false;
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot write " + file, ex);
        }
    }
}
