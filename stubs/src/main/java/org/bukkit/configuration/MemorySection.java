// Stand-in for the Bukkit API type org.bukkit.configuration.MemorySection (the real server is not available here).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** Root constructor, used by MemoryConfiguration. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.fullPath = parent.path(path);
    }

    private String path(String key) { return fullPath.isEmpty() ? key : key.isEmpty() ? fullPath : fullPath + "." + key; }

    private boolean copyDefaults() { return root.options().copyDefaults(); }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys, null);
        if (copyDefaults() && getDefaultSection() != null) keys.addAll(getDefaultSection().getKeys(deep));
        return keys;
    }

    /** The values by key; with copyDefaults the default values are included. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (copyDefaults() && getDefaultSection() != null) values.putAll(getDefaultSection().getValues(deep));
        collect(this, "", deep, null, values);
        return values;
    }

    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            if (keys != null) keys.add(prefix + entry.getKey());
            if (values != null) values.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) collect(child, prefix + entry.getKey() + ".", true, keys, values);
        }
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    private MemorySection getDefaultSection() {
        MemoryConfiguration defaults = root.defaults;
        if (defaults == null) return null;
        if (fullPath.isEmpty()) return defaults;
        return defaults.isConfigurationSection(fullPath) ? (MemorySection) defaults.getConfigurationSection(fullPath) : null;
    }

    private Object getDefault(String path) { return root.defaults == null ? null : root.defaults.get(path(path)); }

    @Override
    public Object get(String path) { return get(path, getDefault(path)); }

    /**
     * Paths are always split on '.' here, whereas Bukkit takes the separator from
     * options().pathSeparator().
     */
    private Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection next)) return def;
            section = next;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            start = dot + 1;
            Object next = section.map.get(key);
            if (next instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = (MemorySection) section.createSection(key);
            }
        }
        String key = path.substring(start);
        // When the value is a different section, this stub copies its direct values into a fresh
        // section. Bukkit's set stores the given object as it is.
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof MemorySection other && other != section.map.get(key)) {
            ((MemorySection) section.createSection(key)).fill(other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            Object parentValue = get(path.substring(0, dot), null);
            ConfigurationSection owner = parentValue instanceof ConfigurationSection s ? s : createSection(path.substring(0, dot));
            return owner.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    /** Sets the entries of the map here; nested maps and sections become sections. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue() instanceof MemorySection child ? child.getValues(false) : entry.getValue();
            if (value instanceof Map<?, ?> child) ((MemorySection) createSection(key)).fill(child);
            else set(key, value);
        }
    }

    @Override
    public String getString(String path) { return getString(path, stringOrNull(getDefault(path))); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // A section value yields def in this stub. Bukkit's getString returns toString() of any
        // non-null value, sections included.
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    private static String stringOrNull(Object value) { return value == null || value instanceof ConfigurationSection ? null : value.toString(); }

    @Override
    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    @Override
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override
    public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override
    public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0D); }

    @Override
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean isDouble(String path) { return get(path) instanceof Double; }

    @Override
    public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L); }

    @Override
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override
    public boolean isLong(String path) { return get(path) instanceof Long; }

    @Override
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> list ? list : def; }

    private List<?> list(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = list(path);
        if (list == null) return result;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) result.add(String.valueOf(item));
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = list(path);
        if (list == null) return result;
        for (Object item : list) if (item instanceof Map<?, ?> m) result.add(m);
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
}
