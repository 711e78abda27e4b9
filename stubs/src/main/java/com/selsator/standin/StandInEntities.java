// Stand-in for the Bukkit server's non-player entities (mobs, arrows) and blocks, as far as the console lines need them; the real server is not available here.
package com.selsator.standin;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

final class StandInEntities {
    private StandInEntities() {
    }

    abstract static class Base implements org.bukkit.entity.Entity {
        final Server server;
        final String name;
        final UUID uuid = UUID.randomUUID();

        Base(Server server, String name) {
            this.server = server;
            this.name = name;
        }

        /**
         * Every entity here stands at one fixed point in the first world, while on the server each
         * entity has its own changing position.
         */
        @Override public Location getLocation() { return new Location(server.getWorlds().get(0), 2.5D, 64D, 0.5D); }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public void sendMessage(String message) { }
        @Override public String getName() { return name; }
        @Override public CommandSender.Spigot spigot() { return new CommandSender.Spigot(); }
        @Override public boolean hasPermission(String node) { return false; }
        @Override public boolean isOp() { return false; }
    }

    /** A mob of one of these types. */
    static final class Mob extends Base implements LivingEntity {
        /**
         * Only these ten types can be made here, whereas the server has many more entity types.
         */
        static final List<String> TYPES = List.of("ZOMBIE", "SKELETON", "CREEPER", "SPIDER", "ENDERMAN", "COW", "PIG", "SHEEP", "CHICKEN", "VILLAGER");

        Mob(Server server, String type) {
            super(server, type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT));
            if (!TYPES.contains(type)) throw new IllegalArgumentException("no player or mob " + type);
        }
    }

    static final class ArrowEntity extends Base implements Projectile {
        private final ProjectileSource shooter;

        ArrowEntity(Server server, ProjectileSource shooter) {
            super(server, "Arrow");
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }

    record SimpleBlock(Material type) implements Block {
        @Override public Material getType() { return type; }
    }
}
