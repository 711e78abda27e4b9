// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerCommandPreprocessEvent (the real server is not available here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole line the player typed, with its leading slash. */
    public String getMessage() { return message; }
}
