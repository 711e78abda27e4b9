// Stand-in for the Bukkit server's non-player entities (mobs, arrows) and blocks, as far as the console lines need them; the real server is not available here.
package com.selsator.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.permissions.Permission;
import org.bukkit.projectiles.ProjectileSource;

final class StandInEntities {
    private StandInEntities() {
    }

    abstract static class Base implements org.bukkit.entity.Entity {
        final Server server;
        final EntityType type;
        final UUID uuid = UUID.randomUUID();

        Base(Server server, EntityType type) {
            this.server = server;
            this.type = type;
        }

        @Override public Location getLocation() { return new Location(getWorld(), 2.5D, 64D, 0.5D); }
        @Override public World getWorld() { return server.getWorlds().get(0); }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public EntityType getType() { return type; }
        @Override public boolean isDead() { return false; }
        @Override public boolean isValid() { return true; }
        @Override public void sendMessage(String message) { }
        @Override public void sendMessage(String... messages) { }
        @Override public Server getServer() { return server; }
        @Override public String getName() { return type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' '); }
        @Override public CommandSender.Spigot spigot() { return new CommandSender.Spigot(); }
        @Override public boolean isPermissionSet(String name) { return false; }
        @Override public boolean hasPermission(String name) { return false; }
        @Override public boolean hasPermission(Permission permission) { return false; }
        @Override public boolean isOp() { return false; }
        @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of an entity"); }
    }

    static final class Mob extends Base implements LivingEntity {
        private double health = 20D;

        Mob(Server server, EntityType type) { super(server, type); }

        @Override public double getHealth() { return health; }
        @Override public void setHealth(double value) { health = value; }
    }

    static final class ArrowEntity extends Base implements Arrow {
        private ProjectileSource shooter;

        ArrowEntity(Server server, ProjectileSource shooter) {
            super(server, EntityType.ARROW);
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; }
    }

    record SimpleBlock(Material type, Location location) implements Block {
        @Override public Material getType() { return type; }
        @Override public Location getLocation() { return location; }
        @Override public World getWorld() { return location.getWorld(); }
    }
}
