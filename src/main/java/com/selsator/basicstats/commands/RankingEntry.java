/*
 * Pairs a stored snapshot with the numeric value it is ranked by.
 */
package com.selsator.basicstats.commands;

import com.selsator.basicstats.services.DataStore;

record RankingEntry(DataStore.StoredSnapshot snapshot, double value) {
}
