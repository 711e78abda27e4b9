// Stand-in for the Bukkit server's PluginManager and plug-in loader: plugin.yml, class loader, enable/disable, events, permissions; the real server is not available here.
package com.selsator.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    /** PlaceholderAPI is not loaded as a plug-in here, but its stand-in is always present and counts as enabled. */
    static final String PLACEHOLDER_API = "PlaceholderAPI";
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, PluginContext> contexts = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<URLClassLoader> ownLoaders = new ArrayList<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    /** Loads a plug-in from its jar (own class loader under the server's) or, with jar null, from plugin.yml on the context class path. */
    Plugin load(File jar) throws InvalidDescriptionException, IOException, ReflectiveOperationException {
        ClassLoader loader;
        URL descriptionUrl;
        if (jar != null) {
            URLClassLoader own = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            ownLoaders.add(own);
            loader = own;
            descriptionUrl = own.findResource("plugin.yml");
        } else {
            loader = Thread.currentThread().getContextClassLoader();
            descriptionUrl = loader.getResource("plugin.yml");
        }
        if (descriptionUrl == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
        PluginDescriptionFile description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        File dataFolder = new File(server.folder(), "plugins/" + description.getName());
        PluginContext context = new PluginContext(server, description, dataFolder, loader, server.output().logger(description.getName()));
        context.logger.info("Loading " + description.getFullName());
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) throw new InvalidDescriptionException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        JavaPlugin plugin;
        PluginContext.PENDING.set(context);
        try {
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PluginContext.PENDING.remove();
        }
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        contexts.put(plugin, context);
        server.registerCommands(plugin);
        // Commands and declared permissions are taken in at load here, and a permission whose name
        // is already held replaces the earlier one; the server registers both when it enables the
        // plug-in and only warns about a duplicate permission.
        for (Permission permission : description.getPermissions()) permissions.put(permission.getName().toLowerCase(Locale.ROOT), permission);
        return plugin;
    }

    /**
     * No PluginEnableEvent is fired here, nor a PluginDisableEvent in disablePlugin, unlike the
     * server.
     */
    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        PluginContext context = contexts.get(plugin);
        context.logger.info("Enabling " + plugin.getDescription().getFullName());
        try {
            context.enabler.accept(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    void disablePlugin(Plugin plugin) {
        PluginContext context = contexts.get(plugin);
        if (plugin.isEnabled()) {
            context.logger.info("Disabling " + plugin.getDescription().getFullName());
            try {
                context.enabler.accept(false);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            }
        }
        server.scheduler().cancelTasks(plugin);
        server.services().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    void disableAll() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
        for (URLClassLoader own : ownLoaders) {
            try {
                own.close();
            } catch (IOException ignored) {
            }
        }
    }

    Collection<Plugin> plugins() { return new ArrayList<>(plugins.values()); }

    @Override
    public boolean isPluginEnabled(String name) {
        if (PLACEHOLDER_API.equalsIgnoreCase(name)) return true;
        Plugin plugin = plugins.get(name.toLowerCase(Locale.ROOT));
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        Set<String> seen = new HashSet<>();
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (!seen.add(method.getName() + List.of(method.getParameterTypes()))) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            HandlerList.register(new HandlerList.Registration(listener, plugin, method, parameters[0], handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** Hands the event to every handler that accepts it, on the main thread as the server does. */
    void callEvent(Event event) {
        // Every event is treated as synchronous here, whereas the server lets an asynchronous
        // event be called off the main thread and refuses it on the main thread.
        if (!server.isPrimaryThread()) throw new IllegalStateException(event.getClass().getSimpleName() + " may only be triggered synchronously.");
        for (HandlerList.Registration registration : HandlerList.handlersFor(event)) {
            if (!registration.plugin().isEnabled()) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.call(event);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + registration.plugin().getDescription().getFullName(), ex);
            }
        }
    }

    /** The permission plugin.yml declares under that node, or null. */
    Permission permission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }
}
