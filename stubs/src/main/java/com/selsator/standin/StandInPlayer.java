// Stand-in for the Bukkit server's online Player; the real server is not available here.
package com.selsator.standin;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInOfflinePlayer implements Player {
    private final boolean playedBefore;
    private StandInInventories.Chest open;
    private String displayName;
    private String listName;
    private String header = "";
    private String footer = "";
    private String lastActionBar;
    private Scoreboard scoreboard;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent... components) { server.output().message(getName(), Output.render(components)); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            String text = Output.render(component);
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
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** As on the server: false during the very first session. */
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    /**
     * The player always stands at this one point here, while on the server the position follows
     * the player's moves.
     */
    @Override public Location getLocation() { return new Location(server.world(), 0.5D, 64D, 0.5D); }
    @Override public boolean isOnline() { return data.online == this; }

    @Override public void sendMessage(String message) { if (message != null) server.output().message(getName(), message); }
    @Override public Player.Spigot spigot() { return spigot; }
    String lastActionBar() { return lastActionBar; }

    @Override public boolean hasPermission(String name) { return server.hasPermission(data.grants, isOp(), name); }

    @Override public String getDisplayName() { return displayName == null ? getName() : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    String listName() { return listName == null ? getName() : listName; }
    @Override public void setPlayerListName(String name) { listName = name; }
    String header() { return header; }
    String footer() { return footer; }

    @Override
    public void setPlayerListHeaderFooter(String headerText, String footerText) {
        header = headerText == null ? "" : headerText;
        footer = footerText == null ? "" : footerText;
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard value) {
        if (value == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        if (!isOnline()) throw new IllegalStateException("Cannot set scoreboard yet");
        scoreboard = value;
    }

    /** Shows the inventory (a chest made by the server) above the player's own. */
    @Override public void openInventory(Inventory top) { open = (StandInInventories.Chest) top; }
    /**
     * Opening and closing only change the stored view here and fire no event, unlike the server,
     * which fires InventoryOpenEvent and InventoryCloseEvent.
     */
    @Override public void closeInventory() { open = null; }

    /** The open inventory other than the player's own, or null. */
    StandInInventories.Chest openView() { return open; }
}
