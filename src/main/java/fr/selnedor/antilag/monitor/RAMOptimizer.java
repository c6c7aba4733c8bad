package fr.selnedor.antilag.monitor;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * RAMOptimizer — Gère la libération de mémoire RAM lorsque celle-ci est surchargée.
 * Cela inclut le déchargement agressif des chunks et l'appel au GC (Garbage Collector) de Java.
 */
public class RAMOptimizer {

    private final AntiLagPlugin plugin;
    private BukkitTask optimizationTask;

    public RAMOptimizer(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the periodic RAM expulsion monitor.
     */
    public void start() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isRamOptimizationEnabled()) return;

        // The interval is in seconds and is converted to ticks, e.g. 60 becomes 1200 ticks.
        long interval = config.getRamOptimizationInterval() * 20L;
        optimizationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkAndOptimize, interval, interval);
    }

    public void stop() {
        if (optimizationTask != null) { optimizationTask.cancel(); optimizationTask = null; }
    }

    /**
     * Check RAM usage and trigger optimization if above threshold.
     */
    private void checkAndOptimize() {
        ConfigManager config = plugin.getConfigManager();
        TPSMonitor monitor = plugin.getTpsMonitor();

        // Compared as whole percents, because the monitor truncates the usage.
        if (monitor.getRamUsagePercent() >= config.getRamGcThreshold()) {
            if (config.isVerbose()) {
                plugin.getLogger().info("Usage RAM élevé (" + monitor.getRamUsagePercent() + "%). Lancement de l'optimisation...");
            }
            performDeepClean();
        }
    }

    /**
     * Deep cleaning : unload chunks and suggest GC.
     */
    public void performDeepClean() {
        ConfigManager config = plugin.getConfigManager();

        // 1. Déchargement agressif (si configuré)
        if (config.isRamAggressiveUnload()) {
            // Chunks are unloaded before the GC call so their memory can be reclaimed in the same
            // collection.
            plugin.getChunkManager().unloadEmptyChunks();
        }

        // 2. Suggestion de GC à la JVM
        System.gc();

        if (config.isVerbose()) {
            // This reading is taken after System.gc(), which the JVM may ignore, so the figure can
            // be unchanged.
            plugin.getLogger().info("Optimisation RAM terminée. Nouvel usage : " + plugin.getTpsMonitor().getRamUsagePercent() + "%");
        }
    }
}
