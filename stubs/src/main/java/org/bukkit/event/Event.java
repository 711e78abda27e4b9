// Stand-in for the Bukkit API type org.bukkit.event.Event (the real server is not available here).
package org.bukkit.event;

public abstract class Event {
}
