/*
 * Offers completions for /lag to lag.admin holders. For the first argument it offers the
 * subcommands. For the second it offers the modules after toggle, force after clear, or clear
 * after redstone. In each case it keeps only the options that start with the typed text.
 */
package fr.selnedor.antilag.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class LagTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Nothing is offered for a third or later argument, nor to senders without the permission.
        if (!sender.hasPermission("lag.admin") || args.length == 0 || args.length > 2) return List.of();

        List<String> options = args.length == 1 ? LagCommand.SUB_COMMANDS : switch (args[0].toLowerCase()) {
            case "toggle" -> LagCommand.MODULES;
            case "clear" -> List.of("force");
            case "redstone" -> List.of("clear");
            default -> List.of();
        };
        // The typed text is lower-cased, so R matches reload, ram and redstone; every option is
        // already lower-case.
        String typed = args[args.length - 1].toLowerCase();
        return options.stream().filter(option -> option.startsWith(typed)).toList();
    }
}
