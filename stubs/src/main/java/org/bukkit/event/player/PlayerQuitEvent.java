// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerQuitEvent (the real server is not available here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) { super(who); }
}
