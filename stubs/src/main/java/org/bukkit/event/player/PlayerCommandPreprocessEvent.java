// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerCommandPreprocessEvent (the real server is not available here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private String message;
    private boolean cancel;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole line the player typed, with its leading slash. */
    public String getMessage() { return message; }
    public void setMessage(String command) { this.message = command; }
    public void setPlayer(Player player) { this.player = player; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
