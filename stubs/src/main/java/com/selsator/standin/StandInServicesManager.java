// Stand-in for the Bukkit server's ServicesManager; the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers of a service in registration order; the first one serves (every priority here is Normal). */
final class StandInServicesManager implements ServicesManager {
    /**
     * Registering and unregistering call no ServiceRegisterEvent or ServiceUnregisterEvent here,
     * unlike Bukkit, which calls them.
     */
    private record Provider(Object provider, Plugin plugin) {
    }

    private final Map<Class<?>, List<Provider>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.computeIfAbsent(service, k -> new ArrayList<>()).add(new Provider(provider, plugin));
    }

    synchronized void unregisterAll(Plugin plugin) { providers.values().forEach(list -> list.removeIf(r -> r.plugin() == plugin)); }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<Provider> list = providers.get(service);
        if (list != null) list.removeIf(r -> r.provider() == provider);
    }

    @Override
    public synchronized void unregister(Object provider) { providers.values().forEach(list -> list.removeIf(r -> r.provider() == provider)); }

    @Override
    public synchronized <T> T load(Class<T> service) {
        List<Provider> list = providers.getOrDefault(service, List.of());
        return list.isEmpty() ? null : service.cast(list.get(0).provider());
    }
}
