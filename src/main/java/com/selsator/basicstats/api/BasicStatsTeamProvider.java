/*
 * Contract for code that reports a player's team under a provider id.
 */
package com.selsator.basicstats.api;

import java.util.Optional;

import org.bukkit.entity.Player;

public interface BasicStatsTeamProvider {
    String getProviderId();

    Optional<TeamInfo> getTeam(Player player);
}
