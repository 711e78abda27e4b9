// Stand-in for the Bukkit API type org.bukkit.configuration.MemoryConfiguration (the real server is not available here).
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    MemoryConfiguration defaults;
    private ConfigurationOptions options;

    /** The configuration whose values stand in for missing ones (and that copyDefaults adds). */
    public void setDefaults(MemoryConfiguration defaults) { this.defaults = defaults; }

    public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions();
        return options;
    }
}
