// Stand-in for the Bukkit server's BossBar; the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private double progress = 1D;

    StandInBossBar(String title) { this.title = title; }

    synchronized String title() { return title; }
    synchronized double progress() { return progress; }
    @Override public synchronized void setTitle(String value) { title = value; }

    @Override
    public synchronized void setProgress(double value) {
        if (value < 0D || value > 1D) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")");
        progress = value;
    }

    /**
     * Adding a player only records it here, while the server also shows the bar on that player's
     * screen.
     */
    @Override
    public synchronized void addPlayer(Player player) {
        if (player == null) throw new IllegalArgumentException("player == null");
        players.add(player);
    }

    @Override public synchronized void removeAll() { players.clear(); }
    @Override public synchronized List<Player> getPlayers() { return new ArrayList<>(players); }
}
