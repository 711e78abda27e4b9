// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.PlaceholderExpansion (PlaceholderAPI is not available here).
package me.clip.placeholderapi.expansion;

import com.selsator.standin.Placeholders;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    /** Enrols the expansion, so that %identifier_key% is resolved through it; false if it may not register or the identifier is taken. */
    public boolean register() { return canRegister() && Placeholders.register(this); }

    public String onRequest(OfflinePlayer player, String params) { return null; }
}
