/*
 * Loads the message file for the configured language (de or en) and the English file as fallback,
 * adding keys missing from the bundled defaults and saving the file when it changed. Lookups try
 * the current language, then English, then a built-in text. Templates are rendered with
 * MiniMessage, turned into legacy section text and split into Bungee components for sending.
 * send() makes any part whose whole text is a URL or an allowed command clickable, running plain
 * commands and only suggesting those with argument hints.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.libs.adventure.adventure.text.Component;
import com.selsator.basicstats.libs.adventure.adventure.text.minimessage.MiniMessage;
import com.selsator.basicstats.libs.adventure.adventure.text.minimessage.tag.resolver.Placeholder;
import com.selsator.basicstats.libs.adventure.adventure.text.minimessage.tag.resolver.TagResolver;
import com.selsator.basicstats.libs.adventure.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.selsator.basicstats.libs.adventure.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class MessageService {
    /**
     * The whole trimmed text must be one http or https URL with no whitespace.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)^https?://\\S+$");
    /**
     * Command roots that send() turns into clickable text; other slash commands stay plain.
     */
    private static final Set<String> CLICKABLE_COMMANDS = Set.of(
            "basicstats", "stats", "uptime", "session", "deathlog", "sidebar", "playtime", "firstjoin", "online",
            "topstats", "daily", "weekly", "goals", "season"
    );

    private final Plugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    private FileConfiguration messages;
    private FileConfiguration fallback;

    public MessageService(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String language = plugin.getConfig().getString("language", "de").toLowerCase();
        // Any unsupported language falls back to German.
        if (!language.equals("de") && !language.equals("en")) language = "de";

        String path = "messages/messages_" + language + ".yml";
        // The bundled file is copied only when missing, so an edited file on disk is kept.
        if (!new File(plugin.getDataFolder(), path).exists()) plugin.saveResource(path, false);
        if (!new File(plugin.getDataFolder(), "messages/messages_en.yml").exists()) plugin.saveResource("messages/messages_en.yml", false);

        messages = loadAndMerge(path);
        // English is always loaded as fallback, so with language "en" both fields hold the same
        // texts.
        fallback = loadAndMerge("messages/messages_en.yml");
    }

    /**
     * Adds keys missing from the user file using the bundled defaults. The file is saved only if
     * something changed and it could be read, so a file with a syntax error is left as it is.
     */
    private FileConfiguration loadAndMerge(String path) {
        File file = new File(plugin.getDataFolder(), path);
        FileConfiguration current = new YamlConfiguration();
        boolean readable = true;
        try {
            current.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is written from the defaults below.
        } catch (IOException | InvalidConfigurationException exception) {
            readable = false;
            plugin.getLogger().warning("Could not read " + path + ", using the defaults: " + exception.getMessage());
        }

        try (InputStream stream = plugin.getResource(path)) {
            // Without a bundled resource the file is returned as read, with no merge or repair.
            if (stream == null) return current;
            FileConfiguration defaults;
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                defaults = YamlConfiguration.loadConfiguration(reader);
            }
            boolean changed = mergeMissing(current, defaults, "");
            // The compound assignment makes the repair run even when the merge already changed
            // something.
            changed |= repairLegacyRankKeys(current);
            if (changed && readable) current.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not update default messages: " + exception.getMessage());
        }

        return current;
    }

    /**
     * A legacy notifications.X value is copied to rank.X only when rank.X is absent; the legacy
     * key stays in place.
     */
    private boolean repairLegacyRankKeys(FileConfiguration current) {
        boolean changed = false;
        for (String key : List.of("factors-header", "factor", "list", "factors", "names", "stage-names")) {
            String canonical = "rank." + key;
            String legacy = "notifications." + key;
            if (!current.contains(canonical) && current.contains(legacy)) {
                current.set(canonical, current.get(legacy));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * defaults is walked with keys relative to its section, while current is addressed by full
     * dotted paths built in prefix.
     */
    private boolean mergeMissing(ConfigurationSection current, ConfigurationSection defaults, String prefix) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (defaults.isConfigurationSection(key)) {
                // A user value that is not a section where the default has one is left untouched,
                // and nothing is merged below it.
                if (current.get(path) != null && !current.isConfigurationSection(path)) continue;
                if (current.getConfigurationSection(path) == null) {
                    current.createSection(path);
                    changed = true;
                }
                if (mergeMissing(current, defaults.getConfigurationSection(key), path)) changed = true;
            } else if (!current.contains(path)) {
                current.set(path, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    public Component component(String key, Map<String, ?> values) {
        String template = messages.getString(key);
        // A key missing in both files renders as a red notice naming the key.
        if (template == null) template = fallback.getString(key, "<red>Missing message: " + key + "</red>");
        return render(template, values);
    }

    public Component component(String key) {
        return component(key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, ?> values) {
        send(sender, component(key, values));
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, Component component) {
        // Each TextComponent part is checked on its own, so only a part whose entire text is a URL
        // or allowed command gets click and hover events.
        BaseComponent[] parts = TextComponent.fromLegacyText(legacy(component));
        for (BaseComponent part : parts) {
            if (!(part instanceof TextComponent textComponent)) continue;
            InteractiveTarget target = targetFor(textComponent.getText());
            if (target == null) continue;
            textComponent.setClickEvent(new ClickEvent(target.action(), target.value()));
            textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{new TextComponent(target.hoverText())}));
        }
        sender.spigot().sendMessage(parts);
    }

    public void sendList(CommandSender sender, List<Component> components) {
        for (Component component : components) send(sender, component);
    }

    public void sendClickableCommand(CommandSender sender, Component label, String command, String hoverText) {
        // Every text part of the label gets the same command, so the whole label is clickable.
        BaseComponent[] parts = TextComponent.fromLegacyText(legacy(label));
        for (BaseComponent part : parts) {
            if (!(part instanceof TextComponent textComponent)) continue;
            textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
            textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{new TextComponent(hoverText)}));
        }
        sender.spigot().sendMessage(parts);
    }

    public void sendClickableUrl(CommandSender sender, Component label, String url, String hoverText) {
        BaseComponent[] parts = TextComponent.fromLegacyText(legacy(label));
        for (BaseComponent part : parts) {
            if (!(part instanceof TextComponent textComponent)) continue;
            textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{new TextComponent(hoverText)}));
        }
        sender.spigot().sendMessage(parts);
    }

    public List<Component> list(String key, Map<String, ?> values) {
        List<String> lines = messages.getStringList(key);
        // An empty list in the current language falls back to the English list.
        if (lines.isEmpty()) lines = fallback.getStringList(key);
        List<Component> result = new ArrayList<>();
        for (String line : lines) result.add(render(line, values));
        return result;
    }

    public String raw(String key, String fallbackValue) {
        String value = messages.getString(key);
        return value == null ? fallback.getString(key, fallbackValue) : value;
    }

    public List<String> rawList(String key) {
        List<String> result = messages.getStringList(key);
        return result.isEmpty() ? fallback.getStringList(key) : result;
    }

    public boolean hasCurrentMessage(String key) {
        // Only the current language file is checked, not the English fallback; the null check
        // covers calls before messages is set.
        return messages != null && messages.contains(key);
    }

    public Component render(String template, Map<String, ?> values) {
        TagResolver[] resolvers = values.entrySet().stream()
                .map(entry -> Placeholder.unparsed(entry.getKey(), String.valueOf(entry.getValue())))
                .toArray(TagResolver[]::new);
        return miniMessage.deserialize(template, resolvers);
    }

    public String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    public String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private InteractiveTarget targetFor(String text) {
        if (text == null || text.isBlank()) return null;
        String value = text.trim();
        if (URL_PATTERN.matcher(value).matches()) {
            return new InteractiveTarget(ClickEvent.Action.OPEN_URL, value, "Open " + value);
        }
        if (!value.startsWith("/")) return null;

        // Strips the slash, takes the first word and lowercases it: "/Stats top kills" gives
        // "stats".
        String commandRoot = value.substring(1).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (!CLICKABLE_COMMANDS.contains(commandRoot)) return null;

        // Commands with no argument hint run directly on click.
        if (!containsArgumentHint(value)) {
            return new InteractiveTarget(ClickEvent.Action.RUN_COMMAND, value, "Click to run " + value);
        }

        String suggestion = suggestion(value);
        // Hover text trims the trailing space that marks further input.
        return new InteractiveTarget(ClickEvent.Action.SUGGEST_COMMAND, suggestion, "Click to insert " + suggestion.trim());
    }

    private boolean containsArgumentHint(String command) {
        return command.contains("<") || command.contains(">") || command.contains("[") || command.contains("]") || command.contains("|") || command.contains("...");
    }

    /**
     * Keeps tokens up to the first placeholder token plus any text before its marker, adding a
     * trailing space when input is still needed: "/stats <player>" gives "/stats " and "/sidebar
     * on|off" gives "/sidebar on".
     */
    private String suggestion(String command) {
        String[] tokens = command.split("\\s+");
        List<String> base = new ArrayList<>();
        boolean needsMoreInput = false;
        for (String token : tokens) {
            if (token.contains("<") || token.contains("[") || token.contains("...") || token.contains("|")) {
                String prefix = token.split("[<\\[|.]", 2)[0];
                if (!prefix.isBlank()) base.add(prefix);
                needsMoreInput = token.contains("<") || token.contains("[") || token.contains("...");
                break;
            }
            base.add(token);
        }
        String result = String.join(" ", base);
        return needsMoreInput ? result + " " : result;
    }

    private record InteractiveTarget(ClickEvent.Action action, String value, String hoverText) {
    }
}
