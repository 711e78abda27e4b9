// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerJoinEvent (the real server is not available here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined) { super(playerJoined); }
}
