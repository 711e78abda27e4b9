/*
 * Copies the plugin's data file into a backups folder under a timestamped name and keeps only the
 * newest copies. backupNow saves the data store first, so the copy matches in-memory state, then
 * copies the file and prunes old backups. Failures are logged and never thrown.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class BackupService {

    /**
     * Names are only precise to the second, so two backups in the same second overwrite each other
     * through REPLACE_EXISTING.
     */
    private static final DateTimeFormatter FILE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Main plugin;
    private final DataStore dataStore;

    public BackupService(Main plugin, DataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
    }

    public void backupNow() {
        backupNow(false);
    }

    public void backupNow(boolean force) {
        // force skips the backups.enabled check.
        if (!force && !plugin.getConfig().getBoolean("backups.enabled", true)) {
            return;
        }

        dataStore.save();

        Path source = dataStore.getDataFile().toPath();
        // Nothing is copied if the save did not leave a data file.
        if (!Files.exists(source)) {
            return;
        }

        Path directory = plugin.getDataFolder().toPath().resolve("backups");

        try {
            Files.createDirectories(directory);

            Path target = directory.resolve("data-" + LocalDateTime.now().format(FILE_FORMAT) + ".yml");
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);

            prune(directory);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create backup: " + exception.getMessage());
        }
    }

    private void prune(Path directory) throws IOException {
        // At least one backup is always kept, even when the config says 0 or less.
        int keep = Math.max(1, plugin.getConfig().getInt("backups.keep", 10));

        try (Stream<Path> files = Files.list(directory)) {
            // Only data-*.yml files are counted, newest modification time first; with keep 10 and
            // 12 such files, the two oldest are deleted.
            List<Path> backups = files
                    .filter(path -> path.getFileName().toString().startsWith("data-"))
                    .filter(path -> path.getFileName().toString().endsWith(".yml"))
                    .sorted(Comparator.comparing(this::lastModified).reversed())
                    .toList();

            for (Path old : backups.stream().skip(keep).toList()) {
                Files.deleteIfExists(old);
            }
        }
    }

    private long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            // An unreadable modification time sorts as the oldest, so such a file is among the
            // first pruned.
            return 0L;
        }
    }
}
