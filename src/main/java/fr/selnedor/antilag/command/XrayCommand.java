/*
 * Lists the ores an online player carries, for lag.admin holders. It looks up the exact name given
 * and totals every inventory stack whose material name ends in _ORE or is ANCIENT_DEBRIS. It then
 * prints one line per material, or a single line when there are none.
 */
package fr.selnedor.antilag.command;

import static fr.selnedor.antilag.command.LagCommand.PREFIX;

import fr.selnedor.antilag.AntiLagPlugin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class XrayCommand implements CommandExecutor {

    private final AntiLagPlugin plugin;

    public XrayCommand(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (LagCommand.refused(sender)) return true;
        if (args.length == 0) {
            sender.sendMessage(PREFIX + "§cUsage: /xray <joueur>");
            return true;
        }
        // getPlayerExact ignores case, so "xray bob" finds Bob, but a partial name such as "Bo"
        // finds nobody and gets the not-found reply.
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(PREFIX + "§cJoueur §e" + args[0] + " §cintrouvable ou hors ligne.");
            return true;
        }

        // EnumMap iterates in Material's declaration order, not in inventory order. merge sums the
        // stacks of one material, so DIAMOND_ORE stacks of 3 and 2 give x5.
        Map<Material, Integer> ores = new EnumMap<>(Material.class);
        for (ItemStack item : target.getInventory().getContents()) {
            // getContents returns null for empty slots, hence the check. Smelted items such as
            // DIAMOND do not end in _ORE and are left out.
            if (item != null && (item.getType().name().endsWith("_ORE") || item.getType() == Material.ANCIENT_DEBRIS)) {
                ores.merge(item.getType(), item.getAmount(), Integer::sum);
            }
        }

        if (ores.isEmpty()) {
            sender.sendMessage(PREFIX + "§b" + target.getName() + " §7ne porte aucun minerai.");
            return true;
        }
        sender.sendMessage(PREFIX + "§eMinerais portés par §b" + target.getName() + " §e:");
        ores.forEach((material, amount) -> sender.sendMessage("§7- §f" + material.name() + " §7x§e" + amount));
        return true;
    }
}
