// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile (the real server is not available here).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String apiVersion;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            if (!(loaded instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (YAMLException ex) {
            throw new InvalidDescriptionException("Invalid plugin.yml: " + ex.getMessage());
        }
        name = required(map, "name");
        // Bukkit then replaces spaces in the name with underscores, but here the name keeps them.
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        // Bukkit also rejects a main class inside the org.bukkit package; this stub does not.
        main = required(map, "main");
        version = required(map, "version");
        apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            for (Map.Entry<?, ?> entry : commandMap.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> attributes) attributes.forEach((k, v) -> values.put(String.valueOf(k), v));
                commands.put(String.valueOf(entry.getKey()), values);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            for (Map.Entry<?, ?> entry : permissionMap.entrySet()) {
                Object value = entry.getValue() instanceof Map<?, ?> data ? data.get("default") : null;
                // Here a missing default is always OP, while Bukkit takes it from the file's
                // default-permission key, which this stub never reads.
                PermissionDefault def = value == null ? PermissionDefault.OP : PermissionDefault.getByName(String.valueOf(value));
                if (def == null) throw new InvalidDescriptionException("'default' key contained unknown value in permission " + entry.getKey());
                permissions.add(new Permission(String.valueOf(entry.getKey()), def));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return String.valueOf(value);
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getAPIVersion() { return apiVersion; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
}
