/*
 * Watches server TPS and RAM on a repeating task, and when either crosses its configured threshold
 * it warns online players who hold lag.notify, in chat or on the action bar. It can also forward
 * the alert to the Discord manager and log it to the console. Nothing runs until start is called,
 * and stop cancels the task. One shared timestamp throttles all alert kinds, so a TPS alert and a
 * RAM alert share the same cooldown.
 */
package fr.selnedor.antilag.monitor;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * AlertManager — Sends alerts to online staff members when TPS is low or RAM is high.
 * Alert types: ACTIONBAR, otherwise chat.
 */
public class AlertManager {

    private final AntiLagPlugin plugin;
    private final TPSMonitor tpsMonitor;
    private BukkitTask task;
    /**
     * Epoch millis of the last check that sent an alert; starting at 0 lets the very first
     * qualifying check pass the cooldown.
     */
    private long lastAlertTime = 0;

    public AlertManager(AntiLagPlugin plugin, TPSMonitor tpsMonitor) {
        this.plugin = plugin;
        this.tpsMonitor = tpsMonitor;
    }

    /**
     * Start periodic checks for alert conditions.
     */
    public void start() {
        ConfigManager config = plugin.getConfigManager();
        // When alerts are disabled at start time no task is scheduled, so turning them on later
        // has no effect until start runs again.
        if (!config.isAlertsEnabled()) return;

        // 40-tick delay and period, about one check every two seconds at a full 20 TPS.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::checkAlerts, 40L, 40L);
    }

    public void stop() {
        // Clearing the field lets stop be called twice safely and lets start schedule a fresh
        // task.
        if (task != null) { task.cancel(); task = null; }
    }

    private void checkAlerts() {
        ConfigManager config = plugin.getConfigManager();
        // Checked again on every run, so turning alerts off in the config silences them without
        // cancelling the task.
        if (!config.isAlertsEnabled()) return;

        TPSMonitor tps = plugin.getTpsMonitor();
        long now = System.currentTimeMillis();
        // The interval is configured in seconds; for example 30 becomes 30000 ms, and any check
        // before lastAlertTime + 30000 returns early. The cooldown is tested once before both
        // branches, so a single run can send a TPS alert and a RAM alert together.
        long cooldownMs = config.getAlertInterval() * 1000L;

        // Anti-spam : délai minimum entre deux alertes
        if (now - lastAlertTime < cooldownMs) return;

        // 1. Alerte TPS
        if (config.isLowTpsAlert() && tps.isLowTPS()) {
            // Critical styling applies when TPS is also below the critical threshold; otherwise
            // the alert uses the warning label.
            String severity = tps.isCriticalTPS() ? "§c§lCRITIQUE" : "§e§lATTENTION";
            // Shows TPS to one decimal in the colour from getTpsColor, followed by the RAM
            // percentage; %% prints a literal percent sign.
            String message = String.format("§8[§6AntiLag§8] %s §7TPS: %s%.1f §7| RAM: §b%d%%",
                severity, tps.getTpsColor(), tps.getTPS(), tps.getRamUsagePercent());
            sendAlert(message);
            
            // Alerte Discord (Baisse de performance)
            if (plugin.getConfig().getBoolean("discord-alerts.notify-low-tps", true) && tps.getTPS() <= plugin.getConfig().getDouble("discord-alerts.tps-threshold", 18.0)) {
                // Reached only when Discord TPS notification is on (default true) and TPS is at or
                // below its own discord threshold (default 18.0), which is separate from the
                // in-game low-TPS threshold. The embed is red when critical and orange otherwise.
                plugin.getDiscordManager().sendAlert("Baisse de Performance (TPS)", 
                    "Le serveur subit des ralentissements.\n**TPS:** " + String.format("%.1f", tps.getTPS()) + "\n**RAM:** " + tps.getRamUsagePercent() + "%", 
                    tps.isCriticalTPS() ? 0xFF0000 : 0xFFA500);
            }
            // Stamped only when an alert actually went out, so the cooldown counts from the last
            // alert sent, not from the last check.
            lastAlertTime = now;
        }

        // 2. Alerte RAM
        if (config.isHighRamAlert() && tps.getRamUsagePercent() >= config.getRamThreshold()) {
            // Example output: 85% RAM with 3400MB used of 4000MB max.
            String message = String.format("§8[§6AntiLag§8] §c§lMÉMOIRE §7RAM: §c%d%% §7(%dMB / %dMB)",
                tps.getRamUsagePercent(), tps.getUsedRamMB(), tps.getMaxRamMB());
            sendAlert(message);

            // Alerte Discord (Mémoire)
            if (plugin.getConfig().getBoolean("discord-alerts.notify-high-ram", true) && tps.getRamUsagePercent() >= plugin.getConfig().getInt("discord-alerts.ram-threshold", 90)) {
                // Uses its own percentage threshold (default 90), checked with the same >=
                // comparison as the in-game RAM alert.
                plugin.getDiscordManager().sendAlert("Saturation Mémoire (RAM)", 
                    "L'utilisation de la RAM est critique.\n**Utilisation:** " + tps.getRamUsagePercent() + "%\n**Détail:** " + tps.getUsedRamMB() + "MB / " + tps.getMaxRamMB() + "MB", 
                    0xFF0000);
            }
            lastAlertTime = now;
        }
    }

    /**
     * Send a formatted alert message to all online staff members.
     * @param message the pre-formatted message with color codes
     */
    public void sendAlert(String message) {
        ConfigManager config = plugin.getConfigManager();
        // Compared case-insensitively below; any value other than ACTIONBAR falls back to chat.
        String type = config.getAlertType();

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players holding this permission get the alert; everyone else is skipped.
            if (!player.hasPermission("lag.notify")) continue;

            if ("ACTIONBAR".equalsIgnoreCase(type)) {
                // fromLegacy turns the § colour codes into components so that they display on the
                // action bar.
                player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacy(message)
                );
            } else {
                player.sendMessage(message);
            }
        }

        // Console log
        if (config.isLogActions()) {
            // The console copy has its colour codes stripped, and it is written only when action
            // logging is enabled.
            plugin.getLogger().warning(stripColor(message));
        }
    }

    /**
     * Send a chat message to a specific player.
     */
    public void sendMessage(Player player, String message) {
        // Sends directly, with no permission or alert-type check.
        player.sendMessage(message);
    }

    private String stripColor(String message) {
        // Removes § followed by one character from 0-9, a-f, k-o or r; for example "§c§lCRITIQUE"
        // becomes "CRITIQUE". Uppercase codes are not matched.
        return message.replaceAll("§[0-9a-fk-or]", "");
    }
}
