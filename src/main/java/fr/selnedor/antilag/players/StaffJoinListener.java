/*
 * On each player join, if discord-alerts.notify-staff-login is on (default true) and the player
 * holds lag.admin, sends a blue Discord alert naming that player. It acts only after being
 * registered as a listener.
 */
package fr.selnedor.antilag.players;

import fr.selnedor.antilag.AntiLagPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class StaffJoinListener implements Listener {

    private final AntiLagPlugin plugin;

    public StaffJoinListener(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onStaffJoin(PlayerJoinEvent event) {
        // Vérifier si l'alerte est activée dans la config
        if (!plugin.getConfig().getBoolean("discord-alerts.notify-staff-login", true)) {
            return;
        }

        // The check is on lag.admin only; players with other staff permissions trigger nothing.
        if (event.getPlayer().hasPermission("lag.admin")) {
            plugin.getDiscordManager().sendAlert("Connexion Staff", 
                "L'administrateur **" + event.getPlayer().getName() + "** vient de se connecter au serveur.", 
                0x3498DB);
        }
    }
}
