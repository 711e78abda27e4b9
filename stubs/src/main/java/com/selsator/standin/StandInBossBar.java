// Stand-in for the Bukkit server's BossBar; the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1D;
    private boolean visible = true;

    StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    @Override public synchronized String getTitle() { return title; }
    @Override public synchronized void setTitle(String value) { title = value; }
    @Override public synchronized BarColor getColor() { return color; }
    @Override public synchronized void setColor(BarColor value) { color = value; }
    @Override public synchronized BarStyle getStyle() { return style; }
    @Override public synchronized void setStyle(BarStyle value) { style = value; }
    @Override public synchronized double getProgress() { return progress; }

    @Override
    public synchronized void setProgress(double value) {
        if (value < 0D || value > 1D) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")");
        progress = value;
    }

    @Override
    public synchronized void addPlayer(Player player) {
        if (player == null) throw new IllegalArgumentException("player == null");
        players.add(player);
    }

    @Override public synchronized void removePlayer(Player player) { players.remove(player); }
    @Override public synchronized void removeAll() { players.clear(); }
    @Override public synchronized List<Player> getPlayers() { return new ArrayList<>(players); }
    @Override public synchronized void setVisible(boolean value) { visible = value; }
    @Override public synchronized boolean isVisible() { return visible; }
}
