/*
 * Shows each player's death count in the tab list through a scoreboard objective named
 * basicstats_deaths. enable clears earlier state, then, if the config flag is on, registers the
 * join listener and installs the objective on the main scoreboard; install can also be called for
 * other boards. Two weak sets track boards: installed ones had the objective put in the tab-list
 * slot, and owned ones had it created here. Only owned objectives are renamed, seeded on join or
 * unregistered by disable.
 */
package com.selsator.basicstats.display;

import com.selsator.basicstats.Main;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public final class DeathsTablistManager implements Listener {
    private final Main plugin;
    /**
     * Weak keys let a scoreboard dropped elsewhere be garbage-collected without being removed from
     * these sets.
     */
    private final Set<Scoreboard> installedScoreboards = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<Scoreboard> ownedScoreboards = Collections.newSetFromMap(new WeakHashMap<>());

    public DeathsTablistManager(Main plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // Calling disable first makes repeated enable calls start clean: the listener is
        // unregistered and owned objectives are removed before being recreated.
        disable();
        // The flag defaults to true when the key is absent from the config.
        if (!this.plugin.getConfig().getBoolean("tab.death-count-enabled", true)) {
            return;
        }
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        install(scoreboard);
        // Re-apply the main scoreboard so online players receive the tab objective
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getScoreboard() == scoreboard) {
                player.setScoreboard(scoreboard);
            }
        }
    }

    public void install(Scoreboard scoreboard) {
        // The flag is checked again because install is public and may be called while the feature
        // is off; a null board is ignored.
        if (scoreboard == null || !this.plugin.getConfig().getBoolean("tab.death-count-enabled", true)) {
            return;
        }
        // Falls back to "Deaths" when the message key is not defined.
        String title = this.plugin.getMessageService().raw("tab.death-count", "Deaths");
        Objective objective = scoreboard.getObjective("basicstats_deaths");
        if (objective == null) {
            objective = scoreboard.registerNewObjective("basicstats_deaths", Criteria.DEATH_COUNT, title);
            this.ownedScoreboards.add(scoreboard);
            // A new objective starts every count at 0, so online players are seeded from their DEATHS statistic.
            for (Player player : Bukkit.getOnlinePlayers()) objective.getScore(player.getName()).setScore(player.getStatistic(Statistic.DEATHS));
        } else if (this.ownedScoreboards.contains(scoreboard) && !title.equals(objective.getDisplayName())) {
            objective.setDisplayName(title);
        } else if (!this.ownedScoreboards.contains(scoreboard)) {
            // An objective with this name was created by someone else; leave it alone
            return;
        }
        // Reached for new objectives and owned existing ones; setting the slot replaces whatever
        // objective held the tab list on that board.
        objective.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        this.installedScoreboards.add(scoreboard);
    }

    public void disable() {
        // Runs even when enable returned early and nothing was registered.
        HandlerList.unregisterAll(this);
        for (Scoreboard scoreboard : this.installedScoreboards) {
            Objective objective = scoreboard.getObjective("basicstats_deaths");
            // Only objectives this class created are removed; a same-named objective made by other
            // code stays.
            if (objective != null && this.ownedScoreboards.contains(scoreboard)) {
                objective.unregister();
            }
        }
        // Both sets are emptied, so a later install treats every board as new.
        this.installedScoreboards.clear();
        this.ownedScoreboards.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The joiner's count is seeded too, on every objective this class created.
        for (Scoreboard board : this.ownedScoreboards) {
            Objective deaths = board.getObjective("basicstats_deaths");
            if (deaths != null) deaths.getScore(event.getPlayer().getName()).setScore(event.getPlayer().getStatistic(Statistic.DEATHS));
        }
        // The main scoreboard is fetched again on each join rather than reused from enable.
        Scoreboard currentMain = Bukkit.getScoreboardManager().getMainScoreboard();
        // Re-assigning is only needed for a joiner already on a main board that carries the
        // objective; players on other boards are left as they are.
        if (currentMain.getObjective("basicstats_deaths") == null || event.getPlayer().getScoreboard() != currentMain) {
            return;
        }
        event.getPlayer().setScoreboard(currentMain);
    }
}
