// Stand-in for the Bukkit server's scoreboards (ScoreboardManager, Scoreboard, Objective, Score, Team); the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

final class StandInScoreboards implements ScoreboardManager {
    private final Board main = new Board();
    /** Every scoreboard made, as the server updates criteria scores (deaths) on all of them. */
    private final Set<Board> boards = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    StandInScoreboards() { boards.add(main); }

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
            synchronized (board) {
                for (Obj objective : board.objectives.values()) if (objective.criteria == criteria) objective.scores.merge(entry, amount, Integer::sum);
            }
        }
    }

    static final class Board implements Scoreboard {
        final Map<String, Obj> objectives = new LinkedHashMap<>();
        final Map<String, TeamImpl> teams = new LinkedHashMap<>();

        @Override
        public synchronized Objective registerNewObjective(String name, Criteria criteria, String displayName) {
            if (name == null || criteria == null || displayName == null) throw new IllegalArgumentException("Name, criteria and display name cannot be null");
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            Obj objective = new Obj(this, name, criteria, displayName);
            objectives.put(name, objective);
            return objective;
        }

        /**
         * A null name gives null here, whereas the server throws IllegalArgumentException.
         */
        @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }

        synchronized Obj objective(DisplaySlot slot) {
            for (Obj objective : objectives.values()) if (objective.slot == slot) return objective;
            return null;
        }

        /**
         * A null entry is simply ignored here, whereas the server throws IllegalArgumentException.
         */
        @Override
        public synchronized void resetScores(String entry) {
            for (Obj objective : objectives.values()) objective.scores.remove(entry);
        }

        /**
         * A null entry gives null here, whereas the server throws IllegalArgumentException.
         */
        @Override
        public synchronized Team getEntryTeam(String entry) {
            for (TeamImpl team : teams.values()) if (team.entries.contains(entry)) return team;
            return null;
        }

        /** The team of that name, registered if new; the entries move to it from any other team. */
        synchronized TeamImpl team(String name, List<String> entries) {
            TeamImpl team = teams.computeIfAbsent(name, key -> new TeamImpl(this, key));
            for (String entry : entries) {
                for (TeamImpl other : teams.values()) other.entries.remove(entry);
                team.entries.add(entry);
            }
            return team;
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

        @Override public String getDisplayName() { check(); return displayName; }
        /**
         * A null display name is stored here, whereas the server throws IllegalArgumentException.
         */
        @Override public void setDisplayName(String value) { check(); displayName = value; }

        @Override
        public void unregister() {
            check();
            synchronized (board) {
                board.objectives.remove(name);
            }
            registered = false;
        }

        /** One objective per slot: the one shown there before leaves it. */
        @Override
        public void setDisplaySlot(DisplaySlot value) {
            check();
            synchronized (board) {
                if (value != null) for (Obj other : board.objectives.values()) if (other.slot == value) other.slot = null;
                slot = value;
            }
        }

        @Override
        public Score getScore(String entry) {
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            check();
            return score -> {
                check();
                synchronized (board) {
                    scores.put(entry, score);
                }
            };
        }
    }

    static final class TeamImpl implements Team {
        final Board board;
        final String name;
        final Set<String> entries = new LinkedHashSet<>();

        TeamImpl(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        @Override public String getName() { return name; }
        /**
         * The display name is always the team's name here, while on the server it starts as the
         * name and can be changed.
         */
        @Override public String getDisplayName() { return name; }
        @Override public Set<String> getEntries() { synchronized (board) { return Set.copyOf(entries); } }
    }
}
