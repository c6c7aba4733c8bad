/*
 * Lists every player tracked by the AntiCheatAdvanced plugin for lag.admin holders, with the
 * highest violation level first. After the permission check it looks the plugin up by name and
 * reads each player's data through reflective getter calls into Entry records. It then sorts the
 * records and sends one coloured line per player. Any failure while reading reflectively ends the
 * command with the exception text, and no partial list is sent.
 */
package fr.selnedor.antilag.command;

import static fr.selnedor.antilag.command.LagCommand.PREFIX;

import fr.selnedor.antilag.AntiLagPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class AntiCheatCommand implements CommandExecutor {

    private final AntiLagPlugin plugin;

    /**
     * One row of the listing: the player name, the total violation level and the clicks per
     * second, as read from the anticheat data.
     */
    private record Entry(String name, int vl, int cps) {}

    public AntiCheatCommand(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (LagCommand.refused(sender)) return true;

        Plugin ac = plugin.getServer().getPluginManager().getPlugin("AntiCheatAdvanced");
        // A plugin that is present but disabled is treated as absent, so the reflective calls
        // below only run against an enabled instance.
        if (ac == null || !ac.isEnabled()) {
            sender.sendMessage(PREFIX + "§cAntiCheatAdvanced non disponible.");
            return true;
        }

        // Reached by reflection, as in DashboardManager, so AntiLag builds without it.
        List<Entry> entries = new ArrayList<>();
        try {
            Object manager = ac.getClass().getMethod("getPlayerDataManager").invoke(ac);
            for (Object data : (Collection<?>) manager.getClass().getMethod("getAllData").invoke(manager)) {
                Class<?> type = data.getClass();
                Player player = (Player) type.getMethod("getPlayer").invoke(data);
                // The (int) casts unbox the Integer returned by invoke. A getter that returns
                // another type throws ClassCastException, which the catch below reports.
                entries.add(new Entry(player.getName(), (int) type.getMethod("getTotalVl").invoke(data),
                        (int) type.getMethod("getCps").invoke(data)));
            }
        } catch (Exception e) {
            sender.sendMessage(PREFIX + "§cErreur de lecture d'AntiCheatAdvanced : " + e);
            return true;
        }

        // Reached when the plugin is enabled but returns no player data, for example on an empty
        // server.
        if (entries.isEmpty()) {
            sender.sendMessage(PREFIX + "§7Aucun joueur suivi par AntiCheatAdvanced.");
            return true;
        }
        // Sorts in descending order because b is compared before a. List.sort is stable, so
        // players with equal VL keep the order in which the data was returned.
        entries.sort((a, b) -> Integer.compare(b.vl(), a.vl()));
        sender.sendMessage(PREFIX + "§eJoueurs suivis par AntiCheatAdvanced :");
        for (Entry entry : entries) {
            // Same labels as the dashboard: 0 CLEAN, 1-29 SUSPECT, 30+ DANGER.
            String status = entry.vl() == 0 ? "§aCLEAN" : entry.vl() < 30 ? "§eSUSPECT" : "§cDANGER";
            sender.sendMessage("§b" + entry.name() + " §8| " + status + " §7(" + entry.vl() + " VL) §8| §e"
                    + entry.cps() + " CPS");
        }
        return true;
    }
}
