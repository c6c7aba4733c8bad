/*
 * Starts a dashboard snapshot for a lag.admin sender. It answers at once, then builds and uploads
 * the dashboard on an asynchronous task and sends back either the resulting URL with its expiry in
 * hours or the error message.
 */
package fr.selnedor.antilag.command;

import static fr.selnedor.antilag.command.LagCommand.PREFIX;

import fr.selnedor.antilag.AntiLagPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DashboardCommand implements CommandExecutor {

    private final AntiLagPlugin plugin;

    public DashboardCommand(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (LagCommand.refused(sender)) return true;

        sender.sendMessage(PREFIX + "§eGénération du dashboard en cours...");
        // generateAndUpload waits on the main thread, so it must run off it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String url = plugin.getDashboardManager().generateAndUpload();
                sender.sendMessage(PREFIX + "§aDashboard disponible : §b" + url);
                // The expiry shown is read from dashboard.ttl-hours when the reply is sent, with
                // 24 when the key is absent.
                sender.sendMessage(PREFIX + "§7Ce lien expire dans §e"
                        + plugin.getConfig().getLong("dashboard.ttl-hours", 24) + "h§7.");
            } catch (Exception e) {
                // Only the exception's message reaches the sender. onCommand has already returned
                // true by then.
                sender.sendMessage(PREFIX + "§cErreur : " + e.getMessage());
            }
        });
        return true;
    }
}
