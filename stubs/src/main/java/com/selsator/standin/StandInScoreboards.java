// Stand-in for the Bukkit server's scoreboards (ScoreboardManager, Scoreboard, Objective, Score, Team, Criteria); the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboards implements ScoreboardManager {
    private final Board main = new Board();
    /** Every scoreboard made, as the server updates criteria scores (deaths and so on) on all of them. */
    private final Set<Board> boards = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>()));

    public StandInScoreboards() { boards.add(main); }

    public static Criteria criteria(String name, boolean readOnly) { return new NamedCriteria(name, readOnly); }

    @Override public Scoreboard getMainScoreboard() { return main; }
    @Override
    public Scoreboard getNewScoreboard() {
        Board board = new Board();
        boards.add(board);
        return board;
    }

    /** Adds to the entry's score in every objective of that criteria on every scoreboard. */
    void addToCriteria(Criteria criteria, String entry, int amount) {
        List<Board> all;
        synchronized (boards) {
            all = new ArrayList<>(boards);
        }
        for (Board board : all) {
            for (Objective objective : board.getObjectivesByCriteria(criteria)) {
                Score score = objective.getScore(entry);
                score.setScore(score.getScore() + amount);
            }
        }
    }

    private record NamedCriteria(String name, boolean readOnly) implements Criteria {
        @Override public String getName() { return name; }
        @Override public boolean isReadOnly() { return readOnly; }
    }

    static final class Board implements Scoreboard {
        final Map<String, Obj> objectives = new LinkedHashMap<>();
        final Map<String, TeamImpl> teams = new LinkedHashMap<>();

        @Override
        public synchronized Objective registerNewObjective(String name, Criteria criteria, String displayName) {
            if (name == null || criteria == null || displayName == null) throw new IllegalArgumentException("Name, criteria and display name cannot be null");
            if (name.length() > 32767) throw new IllegalArgumentException("The name '" + name + "' is longer than the limit of 32767 characters");
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            Obj objective = new Obj(this, name, criteria, displayName);
            objectives.put(name, objective);
            return objective;
        }

        @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }

        @Override
        public synchronized Objective getObjective(DisplaySlot slot) {
            for (Obj objective : objectives.values()) if (objective.slot == slot) return objective;
            return null;
        }

        @Override public synchronized Set<Objective> getObjectives() { return new LinkedHashSet<>(objectives.values()); }

        @Override
        public synchronized Set<Objective> getObjectivesByCriteria(Criteria criteria) {
            Set<Objective> result = new LinkedHashSet<>();
            for (Obj objective : objectives.values()) if (objective.criteria.getName().equals(criteria.getName())) result.add(objective);
            return result;
        }

        @Override
        public synchronized Set<Score> getScores(String entry) {
            Set<Score> result = new LinkedHashSet<>();
            for (Obj objective : objectives.values()) if (objective.scores.containsKey(entry)) result.add(objective.getScore(entry));
            return result;
        }

        @Override
        public synchronized void resetScores(String entry) {
            for (Obj objective : objectives.values()) objective.scores.remove(entry);
        }

        @Override
        public synchronized Set<String> getEntries() {
            Set<String> result = new LinkedHashSet<>();
            for (Obj objective : objectives.values()) result.addAll(objective.scores.keySet());
            return result;
        }

        @Override
        public synchronized Team getEntryTeam(String entry) {
            for (TeamImpl team : teams.values()) if (team.entries.contains(entry)) return team;
            return null;
        }

        @Override public synchronized Team getTeam(String teamName) { return teams.get(teamName); }
        @Override public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

        @Override
        public synchronized Team registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            TeamImpl team = new TeamImpl(this, name);
            teams.put(name, team);
            return team;
        }

        @Override
        public synchronized void clearSlot(DisplaySlot slot) {
            for (Obj objective : objectives.values()) if (objective.slot == slot) objective.slot = null;
        }
    }

    static final class Obj implements Objective {
        final Board board;
        final String name;
        final Criteria criteria;
        final Map<String, Integer> scores = new LinkedHashMap<>();
        String displayName;
        DisplaySlot slot;
        boolean registered = true;

        Obj(Board board, String name, Criteria criteria, String displayName) {
            this.board = board;
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { check(); return name; }
        @Override public String getDisplayName() { check(); return displayName; }
        @Override public void setDisplayName(String value) { check(); displayName = value; }
        @Override public Criteria getTrackedCriteria() { check(); return criteria; }
        @Override public boolean isModifiable() { check(); return !criteria.isReadOnly(); }
        @Override public Scoreboard getScoreboard() { return registered ? board : null; }

        @Override
        public void unregister() {
            check();
            synchronized (board) {
                board.objectives.remove(name);
            }
            registered = false;
        }

        @Override
        public void setDisplaySlot(DisplaySlot value) {
            check();
            synchronized (board) {
                if (value != null) board.clearSlot(value);
                slot = value;
            }
        }

        @Override public DisplaySlot getDisplaySlot() { check(); return slot; }

        @Override
        public Score getScore(String entry) {
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            check();
            return new ScoreImpl(this, entry);
        }
    }

    record ScoreImpl(Obj objective, String entry) implements Score {
        @Override public String getEntry() { return entry; }
        @Override public Objective getObjective() { return objective; }

        @Override
        public int getScore() {
            objective.check();
            synchronized (objective.board) {
                return objective.scores.getOrDefault(entry, 0);
            }
        }

        @Override
        public void setScore(int score) {
            objective.check();
            synchronized (objective.board) {
                objective.scores.put(entry, score);
            }
        }

        @Override
        public boolean isScoreSet() {
            objective.check();
            synchronized (objective.board) {
                return objective.scores.containsKey(entry);
            }
        }

        @Override public Scoreboard getScoreboard() { return objective.getScoreboard(); }
    }

    static final class TeamImpl implements Team {
        final Board board;
        final String name;
        final Set<String> entries = new LinkedHashSet<>();
        String displayName;
        String prefix = "";
        String suffix = "";
        boolean registered = true;

        TeamImpl(Board board, String name) {
            this.board = board;
            this.name = name;
            this.displayName = name;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { check(); return name; }
        @Override public String getDisplayName() { check(); return displayName; }
        @Override public void setDisplayName(String value) { check(); displayName = value; }
        @Override public String getPrefix() { check(); return prefix; }
        @Override public void setPrefix(String value) { check(); prefix = value; }
        @Override public String getSuffix() { check(); return suffix; }
        @Override public void setSuffix(String value) { check(); suffix = value; }
        @Override public Set<String> getEntries() { check(); synchronized (board) { return Set.copyOf(entries); } }
        @Override public int getSize() { check(); synchronized (board) { return entries.size(); } }
        @Override public Scoreboard getScoreboard() { return registered ? board : null; }

        @Override
        public void addEntry(String entry) {
            check();
            synchronized (board) {
                for (TeamImpl other : board.teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override public boolean removeEntry(String entry) { check(); synchronized (board) { return entries.remove(entry); } }
        @Override public boolean hasEntry(String entry) { check(); synchronized (board) { return entries.contains(entry); } }

        @Override
        public void unregister() {
            check();
            synchronized (board) {
                board.teams.remove(name);
            }
            registered = false;
        }
    }
}
