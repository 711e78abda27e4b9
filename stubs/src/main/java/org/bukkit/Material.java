// Stand-in for the Bukkit API type org.bukkit.Material (the real server is not available here).
package org.bukkit;

import java.util.Locale;

public enum Material {
    // 0 air, 1 block, 2 item
    AIR(0), STONE(1), COBBLESTONE(1), DIRT(1), GRASS_BLOCK(1), SAND(1), GRAVEL(1), OAK_LOG(1), OAK_PLANKS(1), GLASS(1),
    OBSIDIAN(1), BEDROCK(1), COAL_ORE(1), IRON_ORE(1), DIAMOND_ORE(1), ANCIENT_DEBRIS(1), COAL_BLOCK(1), IRON_BLOCK(1),
    GOLD_BLOCK(1), COPPER_BLOCK(1), DIAMOND_BLOCK(1), EMERALD_BLOCK(1), LAPIS_BLOCK(1), REDSTONE_BLOCK(1),
    NETHERITE_BLOCK(1), QUARTZ_BLOCK(1), CRAFTING_TABLE(1), CHEST(1), TORCH(1), BARRIER(1), PLAYER_HEAD(1),
    ZOMBIE_HEAD(1), SKELETON_SKULL(1), STICK(2), COAL(2), RAW_IRON(2), RAW_GOLD(2), RAW_COPPER(2), IRON_INGOT(2),
    GOLD_INGOT(2), COPPER_INGOT(2), NETHERITE_SCRAP(2), NETHERITE_INGOT(2), DIAMOND(2), EMERALD(2), LAPIS_LAZULI(2),
    REDSTONE(2), QUARTZ(2), BOOK(2), CLOCK(2), COMPASS(2), ARROW(2), LIME_DYE(2), GRAY_DYE(2), EXPERIENCE_BOTTLE(2),
    NETHER_STAR(2), TOTEM_OF_UNDYING(2), IRON_SWORD(2), DIAMOND_SWORD(2), IRON_PICKAXE(2), DIAMOND_PICKAXE(2);

    private final int kind;
    private final NamespacedKey key;

    Material(int kind) {
        this.kind = kind;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() { return kind == 0; }
    public boolean isBlock() { return kind != 2; }
    public NamespacedKey getKey() { return key; }

    public static Material matchMaterial(String name) {
        // The stub replaces only single spaces and removes "MINECRAFT:" anywhere in the name.
        // Bukkit strips only a leading "minecraft:", turns whitespace runs into underscores and
        // drops other non-word characters.
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) if (material.name().equals(plain)) return material;
        return null;
    }
}
