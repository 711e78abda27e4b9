// Stand-in for the Bukkit API type org.bukkit.plugin.ServicePriority (the real server is not available here).
package org.bukkit.plugin;

public enum ServicePriority { Normal }
