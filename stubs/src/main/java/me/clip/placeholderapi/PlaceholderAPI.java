// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.PlaceholderAPI (PlaceholderAPI is not available here).
package me.clip.placeholderapi;

import com.selsator.standin.Placeholders;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) { return Placeholders.resolve(player, text); }
}
