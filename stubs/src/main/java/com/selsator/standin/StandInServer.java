// Stand-in for the Bukkit/Spigot server itself (org.bukkit.Server) and the server program; the real server is not available here.
package com.selsator.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server. As a program: {@code java -jar stand-in-server.jar <plugin.jar> [serverDir]}, then console lines on
 * standard input (see {@link ConsoleLines}). For tests: {@link #start(Path)}, {@link #run(String)}, {@link #plugin()}, {@link #stop()}.
 */
public final class StandInServer implements Server {
    private static StandInServer current;
    private final File folder;
    private final Output output;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScoreboards scoreboards = new StandInScoreboards();
    private final VanillaStats stats;
    private final World world;
    private final ConsoleSender console = new ConsoleSender();
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<StandInBossBar> bossBars = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final ConsoleLines lines = new ConsoleLines(this);
    private Plugin plugin;
    private boolean stopped;

    private StandInServer(File folder, boolean echo) {
        this.folder = folder;
        this.output = new Output(echo);
        this.logger = output.logger("Server");
        this.world = new StandInWorld("world", new File(folder, "world"));
        this.stats = new VanillaStats(world.getWorldFolder());
        loadPlayers();
        this.scheduler = new StandInScheduler(this);
    }

    // ---- program and test API ----

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar stand-in-server.jar <plugin.jar> [serverDir]");
            System.exit(2);
        }
        Path dir = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        StandInServer server = start(dir, Path.of(args[0]).toAbsolutePath(), true, false);
        server.output.line("[Server] INFO: Done; console lines on standard input, 'stop' to end");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server in serverDir with the plug-in whose plugin.yml and classes are on the context class path. */
    public static StandInServer start(Path serverDir) { return start(serverDir, null, Boolean.getBoolean("standin.echo"), true); }

    private static StandInServer start(Path serverDir, Path pluginJar, boolean echo, boolean strict) {
        StandInServer server;
        synchronized (StandInServer.class) {
            if (current != null || Bukkit.getServer() != null) throw new IllegalStateException("A stand-in server is already running in this JVM; stop() it first");
            serverDir.toFile().mkdirs();
            server = new StandInServer(serverDir.toFile(), echo);
            Bukkit.setServer(server);
            current = server;
        }
        try {
            server.scheduler.runOnMain(() -> {
                try {
                    server.plugin = server.pluginManager.load(pluginJar == null ? null : pluginJar.toFile());
                } catch (Exception ex) {
                    throw new IllegalStateException("Could not load plug-in " + (pluginJar == null ? "from the class path" : pluginJar) + ": " + ex, ex);
                }
                server.pluginManager.enablePlugin(server.plugin);
            });
        } catch (RuntimeException ex) {
            server.stop();
            throw ex;
        }
        if (strict && !server.plugin.isEnabled()) {
            String shown = server.output.since(0);
            server.stop();
            throw new IllegalStateException("The plug-in did not enable:\n" + shown);
        }
        server.output.unread();
        return server;
    }

    /** Runs one console line on the main thread and returns what was printed since the previous line, one line each. */
    public String run(String consoleLine) {
        String line = consoleLine.trim();
        if (line.equals("stop")) {
            stop();
        } else if (line.startsWith("wait ")) {
            try {
                Thread.sleep(Math.round(Double.parseDouble(line.substring(5).trim()) * 1000D));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        } else {
            scheduler.runOnMain(() -> lines.execute(line));
        }
        return output.unread();
    }

    /** The plug-in instance (its main class). */
    public Object plugin() { return plugin; }

    /** Disables the plug-in, ends the main thread and clears the static state, so that another server may start. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (stopped) return;
            stopped = true;
        }
        try {
            scheduler.runOnMain(() -> {
                pluginManager.disableAll();
                for (StandInPlayer player : online) endSession(player);
                stats.flushAll();
                savePlayers();
            });
        } finally {
            scheduler.shutdown();
            Placeholders.clear();
            HandlerList.unregisterAll();
            synchronized (StandInServer.class) {
                Bukkit.setServer(null);
                current = null;
            }
        }
    }

    // ---- the stand-in's own state ----

    File folder() { return folder; }
    Output output() { return output; }
    VanillaStats stats() { return stats; }
    ConsoleSender console() { return console; }
    World world() { return world; }
    StandInScheduler scheduler() { return scheduler; }
    StandInPluginManager plugins() { return pluginManager; }
    StandInServicesManager services() { return servicesManager; }
    StandInScoreboards scoreboards() { return scoreboards; }
    Collection<StandInBossBar> bossBars() { synchronized (bossBars) { return new ArrayList<>(bossBars); } }

    /** Played time goes on for everyone online; the statistics files are written once a second. */
    void tickPlayers(long tick) {
        // Statistics reach disk every 20 ticks here, whereas the game writes them when it saves
        // and when a player leaves.
        for (StandInPlayer player : online) stats.increment(player.getUniqueId(), Statistic.PLAY_ONE_MINUTE, null, 1, false);
        if (tick % 20 == 0) stats.flushAll();
    }

    /** Offline-mode UUID of a name, as the server makes it without authentication. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private PlayerData byName(String name) {
        for (PlayerData data : players.values()) if (data.name != null && data.name.equalsIgnoreCase(name) && data.known()) return data;
        for (PlayerData data : players.values()) if (data.name != null && data.name.equalsIgnoreCase(name)) return data;
        return null;
    }

    private PlayerData dataFor(String name) {
        PlayerData data = byName(name);
        if (data == null) {
            // An unknown name always gets its offline-mode UUID, even where an online-mode server
            // would look the name up through the profile service.
            data = players.computeIfAbsent(offlineUuid(name), id -> new PlayerData(id, name));
            if (data.name == null) data.name = name;
        }
        return data;
    }

    private OfflinePlayer view(PlayerData data) { return data.online != null ? data.online : new StandInOfflinePlayer(this, data); }

    StandInPlayer join(String name, boolean op) {
        PlayerData data = dataFor(name);
        if (data.online != null) return data.online;
        boolean playedBefore = data.known();
        if (!playedBefore) data.firstPlayed = System.currentTimeMillis();
        if (op) data.op = true;
        StandInPlayer player = new StandInPlayer(this, data, playedBefore);
        data.online = player;
        online.add(player);
        savePlayers();
        // No login events come before this, and this PlayerJoinEvent is made without a join
        // message. So, unlike Bukkit, where a listener can change or remove that message, the
        // fixed text below is always broadcast.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        broadcastMessage("\u00A7e" + data.name + " joined the game");
        return player;
    }

    void quit(StandInPlayer player) {
        if (!player.isOnline()) return;
        // The quit text is fixed as well: unlike Bukkit, no quit message set on the event can
        // change or suppress it.
        pluginManager.callEvent(new PlayerQuitEvent(player));
        endSession(player);
        broadcastMessage("\u00A7e" + player.getName() + " left the game");
        stats.flushAll();
        savePlayers();
    }

    /** The session ends: the open inventory closes (without an event, as on disconnect) and the player is offline. */
    private void endSession(StandInPlayer player) {
        player.closeInventory();
        player.data.online = null;
        online.remove(player);
    }

    /** The player types a command line ("/..."): PlayerCommandPreprocessEvent first, then the command. */
    void playerCommand(StandInPlayer player, String message) {
        // Cancelling the event or changing its message has no effect here: the original line
        // always runs, whereas Bukkit skips a cancelled command and runs the event's message.
        pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, message));
        dispatchCommand(player, message.substring(1));
    }

    /** A grant decides; else the plugin.yml default of the node; an unknown node is for operators only. */
    boolean hasPermission(Map<String, Boolean> grants, boolean op, String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean granted = grants.get(node);
        // Only the exact node is looked up, so unlike Bukkit, a granted parent node gives none of
        // the child nodes its plugin.yml lists.
        if (granted != null) return granted;
        Permission permission = pluginManager.permission(node);
        return (permission == null ? PermissionDefault.OP : permission.getDefault()).getValue(op);
    }

    /** The commands of plugin.yml, by name and by "plugin:name". */
    void registerCommands(Plugin owner) {
        String prefix = owner.getDescription().getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Map<String, Object>> entry : owner.getDescription().getCommands().entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            Object usage = entry.getValue().get("usage");
            // Only usage is read from plugin.yml, so unlike Bukkit, the aliases a command lists
            // there are not registered and do not dispatch.
            PluginCommand command = new PluginCommand(name, usage == null ? null : String.valueOf(usage), owner);
            commands.put(prefix + ":" + name, command);
            commands.putIfAbsent(name, command);
        }
    }

    /** Makes the player (known or not) an operator or takes it away. */
    void setOp(String name, boolean op) {
        dataFor(name).op = op;
        savePlayers();
    }

    // ---- persistence of the players the server knows (its user cache, op list and player data) ----

    private record StoredPlayer(String uuid, String name, boolean op, long firstPlayed, Map<String, Boolean> grants) {
    }

    private File playersFile() { return new File(folder, "standin-players.json"); }

    private void loadPlayers() {
        File file = playersFile();
        if (!file.exists()) return;
        try {
            List<StoredPlayer> stored = new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), new TypeToken<List<StoredPlayer>>() { }.getType());
            if (stored == null) return;
            for (StoredPlayer s : stored) {
                PlayerData data = new PlayerData(UUID.fromString(s.uuid()), s.name());
                data.op = s.op();
                data.firstPlayed = s.firstPlayed();
                if (s.grants() != null) data.grants.putAll(s.grants());
                players.put(data.uuid, data);
            }
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.WARNING, "Could not read " + file, ex);
        }
    }

    synchronized void savePlayers() {
        List<StoredPlayer> stored = new ArrayList<>();
        for (PlayerData data : players.values()) {
            if (data.known() || data.op || !data.grants.isEmpty()) {
                stored.add(new StoredPlayer(data.uuid.toString(), data.name, data.op, data.firstPlayed, new LinkedHashMap<>(data.grants)));
            }
        }
        try {
            Files.writeString(playersFile().toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(stored), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not save " + playersFile(), ex);
        }
    }

    // ---- org.bukkit.Server ----

    @Override public String getName() { return "Stand-in"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }
    /**
     * Fixed at 20 here, whereas a real server takes max-players from its server.properties.
     */
    @Override public int getMaxPlayers() { return 20; }

    @Override
    public Player getPlayer(UUID id) {
        PlayerData data = players.get(id);
        return data == null ? null : data.online;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Name cannot be null or empty");
        Player player = getPlayerExact(name);
        return player != null ? player : view(dataFor(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        if (id == null) throw new IllegalArgumentException("UUID cannot be null");
        return view(players.computeIfAbsent(id, key -> new PlayerData(key, null)));
    }

    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public Logger getLogger() { return logger; }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            if (lines.builtIn(sender, label, args)) return true;
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, words[0], args);
            return true;
        } catch (CommandException ex) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
            return false;
        }
    }

    /** Shows the message to every online player and the console. */
    void broadcastMessage(String message) {
        for (StandInPlayer player : online) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** Colour and style do not show here: "show" lists the title and progress. */
    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        StandInBossBar bar = new StandInBossBar(title);
        bossBars.add(bar);
        return bar;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventories.Chest(owner, size, title);
    }

    private record StandInWorld(String name, File folder) implements World {
        @Override public String getName() { return name; }
        @Override public File getWorldFolder() { return folder; }
    }

    final class ConsoleSender implements CommandSender {
        private final CommandSender.Spigot spigot = new CommandSender.Spigot() {
            @Override public void sendMessage(BaseComponent... components) { output.message("console", Output.render(components)); }
        };

        @Override public void sendMessage(String message) { if (message != null) output.message("console", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public CommandSender.Spigot spigot() { return spigot; }
        @Override public boolean hasPermission(String name) { return StandInServer.this.hasPermission(Map.of(), true, name); }
        @Override public boolean isOp() { return true; }
    }

    /** For console lines: the player data of a name (made if unknown). */
    PlayerData data(String name) { return dataFor(name); }
}
