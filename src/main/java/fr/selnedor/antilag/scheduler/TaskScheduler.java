/*
 * Starts the plugin's subsystems according to their configuration switches and stops all of them
 * on shutdown, reaching each one through the plugin's getters.
 */
package fr.selnedor.antilag.scheduler;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

public class TaskScheduler {

    private final AntiLagPlugin plugin;

    public TaskScheduler(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    public void startAll() {
        ConfigManager config = plugin.getConfigManager();

        // The TPS monitor runs when either TPS control or alerts are enabled, and it is started
        // before the alert manager.
        if (config.isTpsControlEnabled() || config.isAlertsEnabled()) {
            plugin.getTpsMonitor().start();
        }
        if (config.isAlertsEnabled()) {
            plugin.getAlertManager().start();
        }
        if (config.isAutoCleanEnabled()) {
            plugin.getEntityManager().startAutoClean();
        }
        if (config.isEntityLimitsEnabled()) {
            plugin.getEntityManager().startEntityLimits();
        }
        if (config.isMobStackingEnabled()) {
            plugin.getMobStackManager().start();
        }
        if (config.isChunksEnabled()) {
            plugin.getChunkManager().start();
        }
        // RedstoneController.start() repeats this check, so calling it directly does nothing when
        // redstone control is off.
        if (config.isRedstoneEnabled()) {
            plugin.getRedstoneController().start();
        }
        if (config.isRamOptimizationEnabled()) {
            plugin.getRamOptimizer().start();
        }
    }

    /**
     * Stops every subsystem regardless of configuration, so each stop method must accept being
     * called when its start never ran; RedstoneController.stop() does so through its null check.
     */
    public void stopAll() {
        plugin.getTpsMonitor().stop();
        plugin.getAlertManager().stop();
        plugin.getEntityManager().stopAutoClean();
        plugin.getEntityManager().stopEntityLimits();
        plugin.getMobStackManager().stop();
        plugin.getChunkManager().stop();
        plugin.getRedstoneController().stop();
        plugin.getRamOptimizer().stop();
    }
}
