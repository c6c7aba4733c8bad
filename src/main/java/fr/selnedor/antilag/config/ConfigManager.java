/*
 * Reads the plugin's Bukkit configuration into typed fields, one group per feature, using a
 * hard-coded default for each key that is absent. The constructor calls reload, so a new instance
 * is filled before any getter runs. Each later reload reads every key again and overwrites every
 * field. Getters return these cached values, so they show the config as of the last reload or
 * setter call. The seven enable setters change both the cached field and the stored config, and
 * write the file to disk right away.
 */
package fr.selnedor.antilag.config;

import fr.selnedor.antilag.AntiLagPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    /**
     * Source of both getConfig and saveConfig; reload reads through it and save writes through it,
     * so both work on the same in-memory configuration.
     */
    private final AntiLagPlugin plugin;

    // General
    private int maxPlayers;
    private String welcomeMessage;

    // Auto-clean
    private boolean autoCleanEnabled;
    private int autoCleanInterval;
    private boolean removeItems;
    private boolean removeMobs;
    private int warningBefore;
    private boolean bossbarEnabled;
    /**
     * Replaced by a new list on every reload, and only names that match a Material end up in it. A
     * name listed twice in the config is added twice.
     */
    private List<Material> protectedItems;

    // Entity limits
    private boolean entityLimitsEnabled;
    private int maxMobsPerChunk;
    private int maxAnimalsPerChunk;
    private int maxItemsPerChunk;
    private int maxHostilesPerChunk;
    private boolean protectNamedMobs;

    // TPS Control
    private boolean tpsControlEnabled;
    private double lowTpsThreshold;
    private double criticalTpsThreshold;
    private int tpsCheckInterval;

    // Chunks
    private boolean chunksEnabled;
    private int viewDistance;
    private int simulationDistance;
    private boolean unloadEmptyChunks;
    private int unloadInterval;

    // Redstone
    private boolean redstoneEnabled;
    private int maxRedstonePerTick;
    private boolean detectClocks;
    private int clockThreshold;

    // Mob Stacking
    private boolean mobStackingEnabled;
    private int maxStackSize;
    private double stackRadius;
    private int stackInterval;

    // RAM Optimization
    private boolean ramOptimizationEnabled;
    private int ramOptimizationInterval;
    private double ramGcThreshold;
    private boolean ramAggressiveUnload;

    // Alerts
    private boolean alertsEnabled;
    private boolean lowTpsAlert;
    private boolean highRamAlert;
    private int ramThreshold;
    private int alertInterval;
    private String alertType;

    // Monitoring
    private boolean monitoringEnabled;
    private boolean logActions;
    private boolean verbose;

    public ConfigManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
        // Runs once during construction, so plugin.getConfig() must already be usable when this
        // object is created.
        reload();
    }

    public void reload() {
        FileConfiguration cfg = plugin.getConfig();

        // The two-argument getters return the given default when the path is missing, so an empty
        // or partial file still gives a full set of values.
        maxPlayers = cfg.getInt("general.max-players", 100);
        // Stored exactly as written, with its & codes and %player% placeholder left as is; nothing
        // here converts or fills them in.
        welcomeMessage = cfg.getString("general.welcome-message", "&eBienvenue &b%player% &esur le serveur !");

        autoCleanEnabled = cfg.getBoolean("auto-clean.enabled", true);
        autoCleanInterval = cfg.getInt("auto-clean.interval", 540);
        removeItems = cfg.getBoolean("auto-clean.remove-items", true);
        removeMobs = cfg.getBoolean("auto-clean.remove-mobs", true);
        warningBefore = cfg.getInt("auto-clean.warning-before", 10);
        bossbarEnabled = cfg.getBoolean("auto-clean.bossbar-enabled", true);

        // A fresh list is built instead of clearing the old one, so entries removed from the
        // config disappear on reload. Any caller still holding the old list keeps the old
        // contents.
        protectedItems = new ArrayList<>();
        // A missing key gives an empty string list, which leaves no items protected.
        for (String item : cfg.getStringList("auto-clean.protected-items")) {
            try {
                // Upper-casing lets "diamond" match the constant DIAMOND. Material.valueOf throws
                // IllegalArgumentException for an unknown name. That one entry is logged and
                // skipped, and the loop goes on with the rest.
                protectedItems.add(Material.valueOf(item.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Item protégé inconnu: " + item);
            }
        }

        entityLimitsEnabled = cfg.getBoolean("entity-limits.enabled", true);
        maxMobsPerChunk = cfg.getInt("entity-limits.max-mobs-per-chunk", 50);
        maxAnimalsPerChunk = cfg.getInt("entity-limits.max-animals-per-chunk", 30);
        maxItemsPerChunk = cfg.getInt("entity-limits.max-items-per-chunk", 100);
        maxHostilesPerChunk = cfg.getInt("entity-limits.max-hostiles-per-chunk", 30);
        protectNamedMobs = cfg.getBoolean("entity-limits.protect-named-mobs", true);

        tpsControlEnabled = cfg.getBoolean("tps-control.enabled", true);
        // The low and critical TPS thresholds are read on their own, and nothing here checks their
        // order. With the defaults, low is 18.0 and critical is 16.0.
        lowTpsThreshold = cfg.getDouble("tps-control.low-tps-threshold", 18.0);
        criticalTpsThreshold = cfg.getDouble("tps-control.critical-tps-threshold", 16.0);
        tpsCheckInterval = cfg.getInt("tps-control.check-interval", 20);

        chunksEnabled = cfg.getBoolean("chunks.enabled", true);
        viewDistance = cfg.getInt("chunks.view-distance", 6);
        simulationDistance = cfg.getInt("chunks.simulation-distance", 4);
        unloadEmptyChunks = cfg.getBoolean("chunks.unload-empty-chunks", true);
        unloadInterval = cfg.getInt("chunks.unload-interval", 600);

        redstoneEnabled = cfg.getBoolean("redstone.enabled", true);
        maxRedstonePerTick = cfg.getInt("redstone.max-redstone-per-tick", 100);
        detectClocks = cfg.getBoolean("redstone.detect-clocks", true);
        clockThreshold = cfg.getInt("redstone.clock-threshold", 20);

        mobStackingEnabled = cfg.getBoolean("mob-stacking.enabled", true);
        maxStackSize = cfg.getInt("mob-stacking.max-stack-size", 64);
        stackRadius = cfg.getDouble("mob-stacking.stack-radius", 5.0);
        stackInterval = cfg.getInt("mob-stacking.stack-interval", 100);

        // RAM Optimization
        ramOptimizationEnabled = cfg.getBoolean("ram-optimization.enabled", true);
        ramOptimizationInterval = cfg.getInt("ram-optimization.interval", 300);
        // This threshold is a double, while alerts.ram-threshold below is read as an int. Both
        // default to 85, so they hold separate values that a maintainer may want to keep in line.
        ramGcThreshold = cfg.getDouble("ram-optimization.gc-threshold", 85.0);
        ramAggressiveUnload = cfg.getBoolean("ram-optimization.aggressive-unload", true);

        alertsEnabled = cfg.getBoolean("alerts.enabled", true);
        lowTpsAlert = cfg.getBoolean("alerts.low-tps-alert", true);
        highRamAlert = cfg.getBoolean("alerts.high-ram-alert", true);
        ramThreshold = cfg.getInt("alerts.ram-threshold", 85);
        alertInterval = cfg.getInt("alerts.alert-interval", 60);
        // Kept as free text. Any string, or the default ACTIONBAR, passes through unchecked to
        // whatever reads it.
        alertType = cfg.getString("alerts.alert-type", "ACTIONBAR");

        monitoringEnabled = cfg.getBoolean("monitoring.enabled", true);
        logActions = cfg.getBoolean("monitoring.log-actions", true);
        verbose = cfg.getBoolean("monitoring.verbose", false);
    }

    // Getters
    public int getMaxPlayers() { return maxPlayers; }
    public String getWelcomeMessage() { return welcomeMessage; }

    public boolean isAutoCleanEnabled() { return autoCleanEnabled; }
    public int getAutoCleanInterval() { return autoCleanInterval; }
    public boolean isRemoveItems() { return removeItems; }
    public boolean isRemoveMobs() { return removeMobs; }
    public int getWarningBefore() { return warningBefore; }
    public boolean isBossbarEnabled() { return bossbarEnabled; }
    /**
     * Returns the cached list itself. A caller that changes it changes what every other caller
     * sees until the next reload swaps in a new list.
     */
    public List<Material> getProtectedItems() { return protectedItems; }

    public boolean isEntityLimitsEnabled() { return entityLimitsEnabled; }
    public int getMaxMobsPerChunk() { return maxMobsPerChunk; }
    public int getMaxAnimalsPerChunk() { return maxAnimalsPerChunk; }
    public int getMaxItemsPerChunk() { return maxItemsPerChunk; }
    public int getMaxHostilesPerChunk() { return maxHostilesPerChunk; }
    public boolean isProtectNamedMobs() { return protectNamedMobs; }

    public boolean isTpsControlEnabled() { return tpsControlEnabled; }
    public double getLowTpsThreshold() { return lowTpsThreshold; }
    public double getCriticalTpsThreshold() { return criticalTpsThreshold; }
    public int getTpsCheckInterval() { return tpsCheckInterval; }

    public boolean isChunksEnabled() { return chunksEnabled; }
    public int getViewDistance() { return viewDistance; }
    public int getSimulationDistance() { return simulationDistance; }
    public boolean isUnloadEmptyChunks() { return unloadEmptyChunks; }
    public int getUnloadInterval() { return unloadInterval; }

    public boolean isRedstoneEnabled() { return redstoneEnabled; }
    public int getMaxRedstonePerTick() { return maxRedstonePerTick; }
    public boolean isDetectClocks() { return detectClocks; }
    public int getClockThreshold() { return clockThreshold; }

    public boolean isMobStackingEnabled() { return mobStackingEnabled; }
    public int getMaxStackSize() { return maxStackSize; }
    public double getStackRadius() { return stackRadius; }
    public int getStackInterval() { return stackInterval; }

    public boolean isAlertsEnabled() { return alertsEnabled; }
    public boolean isLowTpsAlert() { return lowTpsAlert; }
    public boolean isHighRamAlert() { return highRamAlert; }
    public int getRamThreshold() { return ramThreshold; }
    public int getAlertInterval() { return alertInterval; }
    public String getAlertType() { return alertType; }

    public boolean isMonitoringEnabled() { return monitoringEnabled; }
    public boolean isLogActions() { return logActions; }
    public boolean isVerbose() { return verbose; }

    public boolean isRamOptimizationEnabled() { return ramOptimizationEnabled; }
    public int getRamOptimizationInterval() { return ramOptimizationInterval; }
    public double getRamGcThreshold() { return ramGcThreshold; }
    public boolean isRamAggressiveUnload() { return ramAggressiveUnload; }

    // Setters
    public void setAutoCleanEnabled(boolean v) { autoCleanEnabled = v; save("auto-clean.enabled", v); }
    public void setEntityLimitsEnabled(boolean v) { entityLimitsEnabled = v; save("entity-limits.enabled", v); }
    public void setTpsControlEnabled(boolean v) { tpsControlEnabled = v; save("tps-control.enabled", v); }
    public void setChunksEnabled(boolean v) { chunksEnabled = v; save("chunks.enabled", v); }
    public void setRedstoneEnabled(boolean v) { redstoneEnabled = v; save("redstone.enabled", v); }
    public void setMobStackingEnabled(boolean v) { mobStackingEnabled = v; save("mob-stacking.enabled", v); }
    public void setAlertsEnabled(boolean v) { alertsEnabled = v; save("alerts.enabled", v); }

    /**
     * Writes the value into the in-memory configuration that reload also reads, so a later reload
     * keeps the change. saveConfig then writes the whole file, so every setter call costs one full
     * save.
     */
    private void save(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }
}
