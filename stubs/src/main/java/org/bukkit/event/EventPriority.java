// Stand-in for the Bukkit API type org.bukkit.event.EventPriority (the real server is not available here).
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL, MONITOR }
