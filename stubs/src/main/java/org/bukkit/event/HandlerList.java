// Stand-in for the Bukkit API type org.bukkit.event.HandlerList (the real server is not available here).
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

/** Here one list holds every registered handler of every event type; a handler gets each event its parameter accepts. */
public class HandlerList {
    private static final List<Registration> ALL = new CopyOnWriteArrayList<>();

    public record Registration(Listener listener, Plugin plugin, Method method, Class<?> eventType,
                               EventPriority priority, boolean ignoreCancelled) {
        public void call(Event event) throws Throwable {
            try {
                method.invoke(listener, event);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        }
    }

    public static void register(Registration registration) { ALL.add(registration); }

    public static void unregisterAll() { ALL.clear(); }

    public static void unregisterAll(Plugin plugin) { ALL.removeIf(r -> r.plugin() == plugin); }

    public static void unregisterAll(Listener listener) { ALL.removeIf(r -> r.listener() == listener); }

    /** The handlers that accept this event, lowest priority first, in registration order within a priority. */
    public static List<Registration> handlersFor(Event event) {
        List<Registration> result = new ArrayList<>();
        for (Registration registration : ALL) if (registration.eventType().isInstance(event)) result.add(registration);
        result.sort(Comparator.comparing(Registration::priority));
        return result;
    }
}
