// Stand-in for what the Bukkit plug-in class loader hands a new JavaPlugin (server, description, folders, loader); the real server is not available here.
package com.selsator.standin;

import java.io.File;
import java.util.function.Consumer;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Set by the loader while it constructs the plug-in's main class; the JavaPlugin constructor takes it. */
public final class PluginContext {
    static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    public final Server server;
    public final PluginDescriptionFile description;
    public final File dataFolder;
    public final ClassLoader classLoader;
    public final Logger logger;
    /** Filled in by the JavaPlugin constructor: switches the plug-in on or off (runs onEnable/onDisable). */
    public Consumer<Boolean> enabler;

    PluginContext(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    public static PluginContext pending() { return PENDING.get(); }
}
