// Stand-in for the Bukkit server's online Player; the real server is not available here.
package com.selsator.standin;

import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInOfflinePlayer implements Player {
    private final boolean playedBefore;
    private final StandInInventories.PlayerInv inventory;
    private final StandInInventories.View defaultView;
    private StandInInventories.View openView;
    private String displayName;
    private String listName;
    private String header = "";
    private String footer = "";
    private String lastActionBar;
    private Scoreboard scoreboard;
    private double health = 20D;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[]{component}); }
        @Override public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent component) { sendMessage(position, new BaseComponent[]{component}); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = Output.render(components);
            if (position == ChatMessageType.ACTION_BAR) {
                lastActionBar = text;
                server.output().line("[" + getName() + "] [actionbar] " + text);
            } else {
                server.output().message(getName(), text);
            }
        }
    };

    StandInPlayer(StandInServer server, PlayerData data, boolean playedBefore) {
        super(server, data);
        this.playedBefore = playedBefore;
        this.inventory = new StandInInventories.PlayerInv(this);
        this.defaultView = new StandInInventories.View(this, new StandInInventories.Crafting(null, 5, "Crafting"), inventory);
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** As on the server: false during the very first session. */
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Location getLocation() { return new Location(getWorld(), 0.5D, 64D, 0.5D); }
    @Override public World getWorld() { return server.getWorlds().get(0); }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public boolean isDead() { return health <= 0D; }
    @Override public boolean isValid() { return isOnline() && data.online == this; }
    @Override public double getHealth() { return health; }
    @Override public void setHealth(double value) { health = value; }
    @Override public Server getServer() { return server; }
    @Override public UUID getUniqueId() { return data.uuid; }
    @Override public boolean isOnline() { return data.online == this; }

    @Override public void sendMessage(String message) { if (message != null) server.output().message(getName(), message); }
    @Override public void sendMessage(String... messages) { for (String message : messages) sendMessage(message); }
    @Override public Player.Spigot spigot() { return spigot; }
    String lastActionBar() { return lastActionBar; }

    @Override public boolean isPermissionSet(String name) { return data.grants.containsKey(name.toLowerCase()); }
    @Override public boolean hasPermission(String name) { return server.hasPermission(data.grants, isOp(), name); }
    @Override public boolean hasPermission(Permission permission) { return hasPermission(permission.getName()); }

    @Override public String getDisplayName() { return displayName == null ? getName() : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public String getPlayerListName() { return listName == null ? getName() : listName; }
    @Override public void setPlayerListName(String name) { listName = name; }
    @Override public String getPlayerListHeader() { return header; }
    @Override public String getPlayerListFooter() { return footer; }
    @Override public void setPlayerListHeader(String value) { header = value == null ? "" : value; }
    @Override public void setPlayerListFooter(String value) { footer = value == null ? "" : value; }

    @Override
    public void setPlayerListHeaderFooter(String headerText, String footerText) {
        setPlayerListHeader(headerText);
        setPlayerListFooter(footerText);
    }

    @Override public void kickPlayer(String message) { server.quit(this, message); }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public void chat(String message) {
        if (message.startsWith("/")) server.playerCommand(this, message);
        else server.broadcastMessage("<" + getDisplayName() + "> " + message);
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard value) {
        if (value == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        if (!isOnline()) throw new IllegalStateException("Cannot set scoreboard yet");
        scoreboard = value;
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return openView == null ? defaultView : openView; }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        StandInInventories.View view = new StandInInventories.View(this, top, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        if (top instanceof StandInInventories.Chest chest) chest.viewers.add(this);
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        StandInInventories.View view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (view.getTopInventory() instanceof StandInInventories.Chest chest) chest.viewers.remove(this);
        if (openView == view) openView = null;
    }

    /** The open inventory other than the player's own, or null. */
    StandInInventories.View openView() { return openView; }

    /** Ends the session: the inventory closes without an event, as on disconnect the server closes it. */
    void leave() {
        if (openView != null) closeInventory();
    }
}
