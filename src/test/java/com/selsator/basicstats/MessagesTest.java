/*
 * Reads every Java source under ../src/main/java/com/selsator/basicstats, relative to the working
 * directory, into one string and collects the message keys it uses. CALL finds keys passed as
 * literals to the message methods, and add picks up keys built from prefixes, stat lists and
 * defaults. Each key records whether it is read as a list, and both bundled message files are then
 * loaded with SnakeYAML and checked key by key. The lower bound of 250 keys makes the test fail
 * when the patterns stop matching the source.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.api.StatsSnapshot;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Every message key the code reads is in both bundled message files, as a list where the code
 * reads a list.
 */
class MessagesTest {
    /** The key literal of a message call, e.g. send(sender, "key", ...), also both branches of a ternary there. */
    private static final Pattern CALL = Pattern.compile("\\b(send|component|raw|rawList|list|lines|message|text|broadcast)\\("
            + "(?:\\s*[\\w.]+(?:\\(\\))?\\s*,)?(?:[^;\"(]*\\?)?\\s*\"([\\w.-]+)\"(?:\\s*:\\s*\"([\\w.-]+)\")?");

    @Test
    void everyKeyTheCodeUsesIsInBothLanguages() throws IOException {
        StringBuilder sources = new StringBuilder();
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java/com/selsator/basicstats"))) {
            // Paths containing "libs" are left out, so keys are only taken from the plug-in's own
            // code.
            for (Path file : files.filter(file -> file.toString().endsWith(".java") && !file.toString().contains("libs")).toList()) {
                sources.append(Files.readString(file)).append('\n');
            }
        }
        String code = sources.toString();
        Map<String, Boolean> keys = new TreeMap<>(); // key -> read as a list
        Matcher call = CALL.matcher(code);
        while (call.find()) {
            // Only lines and names ending in "list" in any case (list, rawList) count as list
            // reads.
            boolean list = call.group(1).equals("lines") || call.group(1).toLowerCase().endsWith("list");
            for (String key : new String[]{call.group(2), call.group(3)}) {
                // A key ending in "." is a prefix joined to more text later, so it is skipped;
                // merge with logicalOr makes a key read both ways a list.
                if (key != null && !key.endsWith(".")) keys.merge(key, list, Boolean::logicalOr);
            }
        }
        // Keys built by concatenation, from the code's own lists.
        add(keys, code, "\\?\\s*\"([a-z]+\\.[\\w.-]+)\"\\s*:\\s*\"([a-z]+\\.[\\w.-]+)\"", "");
        for (String section : List.of("stats", "daily", "weekly")) {
            add(keys, code, "sendStat\\(sender, section, \"([\\w-]+)\"", section + ".");
            add(keys, code, "section \\+ \"\\.([\\w-]+)\"", section + ".");
        }
        for (String stat : StatsSnapshot.supportedKeys()) keys.put("menu.leaderboard.stats." + stat, false);
        keys.put("menu.leaderboard.stats.rank", false);
        add(keys, code, "new FactorDefault\\(\"([\\w-]+)\"", "rank.factors.");
        add(keys, code, "new StageDefinition\\(\"([\\w-]+)\"", "rank.names.");
        add(keys, code, "new StageDefinition\\(\"[\\w-]+\", \"([\\w-]+)\"", "rank.stage-names.");
        // Finds the List.of( before the first hasCurrentMessage(key) and takes its literals up to
        // the first ')'; if either is not found, indexOf gives -1 and substring throws.
        int check = code.indexOf("hasCurrentMessage(key)"); // the keys /basicstats debug requires
        int start = code.lastIndexOf("List.of(", check);
        add(keys, code.substring(start, code.indexOf(')', start)), "\"([\\w.-]+)\"", "");
        assertTrue(keys.size() > 250, "the scan found only " + keys.size() + " keys");

        for (String language : List.of("en", "de")) {
            Map<String, Object> messages;
            try (InputStream in = getClass().getResourceAsStream("/messages/messages_" + language + ".yml")) {
                messages = new Yaml().load(in);
            }
            List<String> missing = new ArrayList<>();
            keys.forEach((key, list) -> {
                Object value = lookup(messages, key);
                // A list key must map to a List and any other key to a String; a missing path
                // gives null and is reported.
                if (!(list ? value instanceof List : value instanceof String)) missing.add(key);
            });
            assertEquals(List.of(), missing, "missing or of the wrong kind in messages_" + language + ".yml");
            // Checks that the help text is the full one for that language.
            assertTrue(String.valueOf(messages.get("help")).contains(language.equals("en") ? "Administration" : "Verwaltung"));
        }
    }

    /**
     * putIfAbsent with false keeps a key already found as a list marked true.
     */
    private static void add(Map<String, Boolean> keys, String text, String regex, String prefix) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            for (int group = 1; group <= matcher.groupCount(); group++) keys.putIfAbsent(prefix + matcher.group(group), false);
        }
    }

    private static Object lookup(Map<String, Object> messages, String key) {
        Object value = messages;
        // Walks the nested maps one dot-separated part at a time; reaching a non-map before the
        // last part gives null.
        for (String part : key.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(part) : null;
        return value;
    }
}
