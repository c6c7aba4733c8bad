package fr.selnedor.antilag.monitor;

import fr.selnedor.antilag.AntiLagPlugin;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * TPSMonitor — Tracks server TPS using a repeating task and provides access to
 * current TPS, RAM usage, and historical TPS data.
 */
public class TPSMonitor {

    private final AntiLagPlugin plugin;

    // TPS tracking
    private double tps = 20.0;
    private long lastPoll;
    private int tickCount;
    private BukkitTask task;

    // Historical TPS (last 60 readings, one per second)
    private final double[] tpsHistory = new double[60];
    private int historyIndex = 0;
    private long totalTicksMonitored = 0;
    private double lowestTps = 20.0;

    public TPSMonitor(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the TPS monitoring task. Polls every 5 ticks (0.25s) for accuracy.
     */
    public void start() {
        lastPoll = System.currentTimeMillis();
        tickCount = 0;

        // Runs every 5 ticks. Four runs add up to 20 ticks, and TPS is worked out from the real
        // time those 20 ticks took.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tickCount += 5;
            totalTicksMonitored += 5;

            // Every 20 ticks (1 second), calculate TPS
            if (tickCount >= 20) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastPoll;

                if (elapsed > 0) {
                    // For example, 20 ticks in 1250 ms gives 16.0. It is capped at 20 when the
                    // ticks arrive early, and left unchanged if no time has passed.
                    tps = Math.min(20.0, (tickCount * 1000.0) / elapsed);
                    // Round to 2 decimal places
                    tps = Math.round(tps * 100.0) / 100.0;
                }

                // Store in history
                tpsHistory[historyIndex] = tps;
                // A ring of 60 slots: the oldest reading is overwritten once the array is full.
                historyIndex = (historyIndex + 1) % tpsHistory.length;

                // Update lowest
                if (tps < lowestTps) {
                    lowestTps = tps;
                }

                // Reset only after a full one-second window, so the 5-tick runs in between add up.
                lastPoll = now;
                tickCount = 0;
            }
        }, 5L, 5L);
    }

    /**
     * Stop the monitoring task.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    // ─── TPS Getters ──────────────────────────────────────────────────

    public double getTPS() {
        return tps;
    }

    public boolean isLowTPS() {
        return tps < plugin.getConfigManager().getLowTpsThreshold();
    }

    public boolean isCriticalTPS() {
        return tps < plugin.getConfigManager().getCriticalTpsThreshold();
    }

    public double getAverageTPS() {
        double sum = 0;
        int count = 0;
        for (double t : tpsHistory) {
            // Slots that are still zero have never been filled and are skipped. With none filled,
            // the result is 20.0.
            if (t > 0) { sum += t; count++; }
        }
        return count > 0 ? Math.round((sum / count) * 100.0) / 100.0 : 20.0;
    }

    public double getLowestTPS() {
        return lowestTps;
    }

    /**
     * Get TPS color code for display.
     */
    public String getTpsColor() {
        if (tps >= 18.0) return "§a";
        if (tps >= 16.0) return "§e";
        if (tps >= 14.0) return "§6";
        return "§c";
    }

    // ─── RAM Getters ──────────────────────────────────────────────────

    public int getRamUsagePercent() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        // Integer division truncates, e.g. 3000 MB used of 4096 MB gives 73.
        return (int) ((used * 100) / max);
    }

    public long getUsedRamMB() {
        Runtime rt = Runtime.getRuntime();
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    }

    public long getMaxRamMB() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    // ─── Stats ────────────────────────────────────────────────────────

    public long getTotalTicksMonitored() {
        return totalTicksMonitored;
    }

    /**
     * Reset the lowest TPS tracker.
     */
    public void resetLowestTps() {
        lowestTps = 20.0;
    }
}
