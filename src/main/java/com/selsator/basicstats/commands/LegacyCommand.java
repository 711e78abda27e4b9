/*
 * Binds a standalone command to one fixed subcommand of the main command handler. The sender and
 * arguments are passed through unchanged, and the typed label is ignored, so aliases behave
 * identically.
 */
package com.selsator.basicstats.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class LegacyCommand implements CommandExecutor {
    private final BasicStatsCommand delegate;
    private final String subcommand;

    public LegacyCommand(BasicStatsCommand delegate, String subcommand) {
        this.delegate = delegate;
        this.subcommand = subcommand;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return this.delegate.execute(sender, this.subcommand, args);
    }
}
