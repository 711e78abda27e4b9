/*
 * Pairs a team with a statistics snapshot for it.
 */
package com.selsator.basicstats.api;

public record TeamStats(TeamInfo team, StatsSnapshot stats) {
}
