/*
 * Resolves a player's team either from a registered BasicStatsTeamProvider service or from the
 * main scoreboard, as chosen by teams.provider, and sums member stats or rank scores. getTeam
 * picks the source: "service" asks only the provider, "vanilla" only the scoreboard, "auto" tries
 * the provider and then the scoreboard, and "none" turns teams off. getTeamStats and
 * getTeamRankScore both add the requesting player to the member set, so that player is counted
 * exactly once.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.BasicStatsTeamProvider;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.api.TeamInfo;
import com.selsator.basicstats.api.TeamStats;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class TeamService {
    private final Main plugin;
    /**
     * After reload this is always one of the four accepted values.
     */
    private String providerMode;

    public TeamService(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        providerMode = plugin.getConfig().getString("teams.provider", "auto").toLowerCase(Locale.ROOT);
        if (!Set.of("auto", "vanilla", "service", "none").contains(providerMode)) {
            providerMode = "auto";
        }
    }

    public boolean isEnabled() {
        // teams.enabled is read from config on each call, unlike providerMode, which changes only
        // on reload.
        return plugin.getConfig().getBoolean("teams.enabled", true) && !providerMode.equals("none");
    }

    public String getProviderMode() {
        return providerMode;
    }

    public Optional<TeamInfo> getTeam(OfflinePlayer player) {
        if (!isEnabled()) {
            return Optional.empty();
        }

        // The provider needs an online Player, so offline players skip it; in auto mode they fall
        // through to the scoreboard, in service mode they get no team.
        Player online = player.getPlayer();
        if (online != null && !providerMode.equals("vanilla")) {
            Optional<TeamInfo> provided = getServiceTeam(online);
            if (provided.isPresent()) {
                return provided;
            }
            if (providerMode.equals("service")) {
                return Optional.empty();
            }
        }

        if (!providerMode.equals("service")) {
            return getVanillaTeam(player);
        }

        return Optional.empty();
    }

    public Optional<TeamStats> getTeamStats(OfflinePlayer player) {
        Optional<TeamInfo> team = getTeam(player);
        if (team.isEmpty()) {
            return Optional.empty();
        }

        StatsSnapshot aggregate = emptyStats();
        // A LinkedHashSet removes duplicates, so a player listed by the provider and added again
        // is summed once.
        Set<UUID> members = new LinkedHashSet<>(team.get().members());
        members.add(player.getUniqueId());
        for (UUID member : members) {
            aggregate = add(aggregate, plugin.getStatsService().getStats(Bukkit.getOfflinePlayer(member)));
        }
        // The returned team lists the same member set that was summed, including the requesting
        // player.
        TeamInfo normalized = new TeamInfo(team.get().id(), team.get().name(), team.get().provider(), members);
        return Optional.of(new TeamStats(normalized, aggregate));
    }

    public Optional<Long> getTeamRankScore(OfflinePlayer player) {
        Optional<TeamInfo> team = getTeam(player);
        if (team.isEmpty()) {
            return Optional.empty();
        }

        Set<UUID> members = new LinkedHashSet<>(team.get().members());
        members.add(player.getUniqueId());

        long score = 0L;
        for (UUID member : members) {
            // Rank scores are summed into a long across all members.
            score += plugin.getRankService().getRank(Bukkit.getOfflinePlayer(member)).score();
        }
        return Optional.of(score);
    }

    private Optional<TeamInfo> getServiceTeam(Player player) {
        // The provider is looked up on each call, so one registered after this service was created
        // is still used.
        BasicStatsTeamProvider provider = Bukkit.getServicesManager().load(BasicStatsTeamProvider.class);
        if (provider == null) {
            return Optional.empty();
        }
        try {
            // The provider id replaces whatever provider value the team itself carried.
            return provider.getTeam(player).map(team -> new TeamInfo(
                    team.id(), team.name(), provider.getProviderId(), team.members()));
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("The team provider '" + provider.getProviderId()
                    + "' failed to provide a team: " + exception.getMessage());
            return Optional.empty();
        }
    }

    private Optional<TeamInfo> getVanillaTeam(OfflinePlayer player) {
        String name = player.getName();
        // Scoreboard entries are keyed by name, so a player with no known name cannot be matched.
        if (name == null) {
            return Optional.empty();
        }

        Scoreboard scoreboard = Bukkit.getScoreboardManager() == null
                ? null : Bukkit.getScoreboardManager().getMainScoreboard();
        if (scoreboard == null) {
            return Optional.empty();
        }

        Team team = scoreboard.getEntryTeam(name);
        if (team == null) {
            return Optional.empty();
        }

        Set<UUID> members = new LinkedHashSet<>();
        // Each entry name is turned into an offline player's UUID for the member set.
        for (String entry : team.getEntries()) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(entry);
            members.add(member.getUniqueId());
        }
        members.add(player.getUniqueId());
        return Optional.of(new TeamInfo(team.getName(), team.getDisplayName(), "vanilla", members));
    }

    private StatsSnapshot emptyStats() {
        return StatsSnapshot.zero();
    }

    private StatsSnapshot add(StatsSnapshot left, StatsSnapshot right) {
        // Every stat is summed field by field, so the team snapshot holds totals across members.
        return new StatsSnapshot(
                left.deaths() + right.deaths(),
                left.playerKills() + right.playerKills(),
                left.mobKills() + right.mobKills(),
                left.jumps() + right.jumps(),
                left.walkedKm() + right.walkedKm(),
                left.playtimeHours() + right.playtimeHours(),
                left.blocksBroken() + right.blocksBroken(),
                left.blocksPlaced() + right.blocksPlaced(),
                left.itemsCrafted() + right.itemsCrafted(),
                left.damageDealt() + right.damageDealt(),
                left.damageTaken() + right.damageTaken()
        );
    }
}
