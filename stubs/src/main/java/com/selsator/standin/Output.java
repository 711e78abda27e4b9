// Stand-in for the Bukkit server's console and chat output: prints what players and the console are shown, and the log (the real server is not available here).
package com.selsator.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;

/** Every printed line goes through here: to standard output when echoing, and into the list that run() returns from. */
public final class Output {
    private final List<String> lines = new ArrayList<>();
    private int read;
    private final boolean echo;

    Output(boolean echo) { this.echo = echo; }

    public synchronized void line(String text) {
        lines.add(text);
        if (echo) System.out.println(text);
    }

    /** Prints a message to the named receiver, one line per message line, colour codes stripped. */
    public void message(String receiver, String text) {
        for (String part : String.valueOf(text).split("\n", -1)) line("[" + receiver + "] " + plain(part));
    }

    /** The lines printed since the last call, so that what background tasks print between two console lines is not lost. */
    synchronized String unread() {
        String text = since(read);
        read = lines.size();
        return text;
    }

    synchronized String since(int mark) { return String.join("\n", lines.subList(Math.min(mark, lines.size()), lines.size())); }

    static String plain(String text) { return ChatColor.stripColor(text == null ? "" : text); }

    /** Plain text of the components; each part with a click action is followed by it in braces, e.g. "Open {run:/stats}". */
    public static String render(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        List<Object[]> segments = new ArrayList<>();
        for (BaseComponent component : components) flatten(component, null, segments);
        ClickEvent open = null;
        for (Object[] segment : segments) {
            ClickEvent click = (ClickEvent) segment[1];
            if (open != null && !sameClick(open, click)) {
                out.append(' ').append(action(open));
                open = null;
            }
            out.append(plain((String) segment[0]));
            if (click != null) open = click;
        }
        if (open != null) out.append(' ').append(action(open));
        return out.toString();
    }

    private static void flatten(BaseComponent component, ClickEvent inherited, List<Object[]> segments) {
        if (component == null) return;
        ClickEvent click = component.getClickEvent() != null ? component.getClickEvent() : inherited;
        String text;
        if (component instanceof TextComponent t) {
            text = t.getText();
        } else {
            BaseComponent alone = component.duplicate();
            alone.setExtra(new ArrayList<>());
            text = alone.toPlainText();
        }
        if (!text.isEmpty()) segments.add(new Object[]{text, click});
        if (component.getExtra() != null) for (BaseComponent extra : component.getExtra()) flatten(extra, click, segments);
    }

    private static boolean sameClick(ClickEvent a, ClickEvent b) {
        return b != null && a.getAction() == b.getAction() && Objects.equals(a.getValue(), b.getValue());
    }

    private static String action(ClickEvent click) {
        String kind = switch (click.getAction()) {
            case RUN_COMMAND -> "run";
            case OPEN_URL -> "url";
            case SUGGEST_COMMAND -> "suggest";
            case COPY_TO_CLIPBOARD -> "copy";
            default -> click.getAction().name().toLowerCase();
        };
        return "{" + kind + ":" + click.getValue() + "}";
    }

    /** A logger that prints "[prefix] LEVEL: message" lines, with the exception (and its causes) if any. */
    Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) { return formatMessage(record); }
        };
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String head = "[" + prefix + "] " + record.getLevel().getName() + ": ";
                for (String part : String.valueOf(formatter.format(record)).split("\n")) line(head + part);
                for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                    line(head + "  " + (t == record.getThrown() ? "" : "caused by ") + t);
                    if (t.getStackTrace().length > 0) line(head + "    at " + t.getStackTrace()[0]);
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }
}
