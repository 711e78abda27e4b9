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
    private final String description;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private final PermissionDefault defaultPermission;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            if (!(loaded instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (YAMLException ex) {
            throw new InvalidDescriptionException(ex, "Invalid plugin.yml");
        }
        name = required(map, "name");
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        main = required(map, "main");
        version = required(map, "version");
        apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        authors = list(map.get("authors"));
        if (map.get("author") != null) authors.add(0, String.valueOf(map.get("author")));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            for (Map.Entry<?, ?> entry : commandMap.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> attributes) attributes.forEach((k, v) -> values.put(String.valueOf(k), v));
                commands.put(String.valueOf(entry.getKey()), values);
            }
        }
        PermissionDefault parsedDefault = map.get("default-permission") == null ? null
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        defaultPermission = parsedDefault == null ? Permission.DEFAULT_PERMISSION : parsedDefault;
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            for (Map.Entry<?, ?> entry : permissionMap.entrySet()) addPermission(String.valueOf(entry.getKey()), entry.getValue(), defaultPermission);
        }
    }

    private void addPermission(String node, Object value, PermissionDefault inherited) throws InvalidDescriptionException {
        Map<?, ?> data = value instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault def = inherited;
        if (data.get("default") != null) {
            def = PermissionDefault.getByName(String.valueOf(data.get("default")));
            if (def == null) throw new InvalidDescriptionException("'default' key contained unknown value in permission " + node);
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object rawChildren = data.get("children");
        if (rawChildren instanceof List<?> list) {
            for (Object child : list) children.put(String.valueOf(child), true);
        } else if (rawChildren instanceof Map<?, ?> childMap) {
            for (Map.Entry<?, ?> child : childMap.entrySet()) {
                if (child.getValue() instanceof Boolean b) {
                    children.put(String.valueOf(child.getKey()), b);
                } else if (child.getValue() instanceof Map<?, ?>) {
                    addPermission(String.valueOf(child.getKey()), child.getValue(), def);
                    children.put(String.valueOf(child.getKey()), true);
                } else {
                    throw new InvalidDescriptionException("Child permission '" + child.getKey() + "' in " + node + " is not a boolean");
                }
            }
        }
        String text = data.get("description") == null ? null : String.valueOf(data.get("description"));
        permissions.add(new Permission(node, text, def, children));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return String.valueOf(value);
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> items) for (Object item : items) result.add(String.valueOf(item));
        else if (value != null) result.add(String.valueOf(value));
        return result;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getAPIVersion() { return apiVersion; }
    public String getDescription() { return description; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getAuthors() { return Collections.unmodifiableList(authors); }
    public List<String> getDepend() { return Collections.unmodifiableList(depend); }
    public List<String> getSoftDepend() { return Collections.unmodifiableList(softDepend); }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
    public PermissionDefault getPermissionDefault() { return defaultPermission; }
}
