/*
 * Runs the plugin's entity cleanup: a one-second countdown timer, shown on an optional boss bar,
 * calls performClean when it reaches zero, and a separate timer walks loaded chunks in batches to
 * trim entities over per-chunk limits. Both timers re-read the ConfigManager on each run.
 * startAutoClean and startEntityLimits return at once when their feature is disabled. The stop
 * methods cancel the tasks they find and null them out. performClean can also be called directly,
 * and it updates the last-run and lifetime counters read by the getters.
 */
package fr.selnedor.antilag.entity;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class EntityManager {

    private final AntiLagPlugin plugin;
    private BukkitTask autoCleanTask;
    private BukkitTask entityLimitTask;
    /**
     * Counts from the most recent performClean only; reset to zero at the start of each clean.
     */
    private int lastCleanedItems = 0;
    private int lastCleanedMobs = 0;
    /**
     * Lifetime sums, kept as long so repeated cleans add up without int overflow.
     */
    private long totalItemsCleaned = 0;
    private long totalMobsCleaned = 0;
    private int cleanCount = 0;
    private BossBar bossBar;
    /**
     * Seconds left before the next automatic clean; reset to the configured interval after each
     * clean.
     */
    private int remainingSeconds;
    private BukkitTask countdownTask;

    public EntityManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    public void startAutoClean() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isAutoCleanEnabled()) return;

        remainingSeconds = config.getAutoCleanInterval();

        if (config.isBossbarEnabled()) {
            bossBar = Bukkit.createBossBar("§8[§6AntiLag§8] §eNettoyage dans...", BarColor.RED, BarStyle.SOLID);
            for (Player player : Bukkit.getOnlinePlayers()) bossBar.addPlayer(player);
        }

        // Runs every 20 ticks, about one second at normal server speed, so each run takes one
        // second off the countdown.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Turning auto-clean off in the config stops this timer on its next run, and removes
            // the boss bar too.
            if (!config.isAutoCleanEnabled()) {
                stopAutoClean();
                return;
            }

            remainingSeconds--;

            if (bossBar != null) {
                int m = remainingSeconds / 60;
                int s = remainingSeconds % 60;
                bossBar.setTitle("§8[§6AntiLag§8] §eNettoyage dans §c" + m + "m " + s + "s");
                // Bar fill is the share of the interval left: with a 300-second interval and 150
                // seconds left it is 0.5. It is clamped to 0..1 because the boss bar accepts only
                // that range.
                double progress = (double) remainingSeconds / config.getAutoCleanInterval();
                bossBar.setProgress(Math.max(0, Math.min(1, progress)));

                // Players who joined after the bar was created are added here, so the list stays
                // current without a join listener.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!bossBar.getPlayers().contains(player)) bossBar.addPlayer(player);
                }
            }

            // An exact match fires the warning only once per cycle, in the second the countdown
            // reaches the configured value.
            if (remainingSeconds == config.getWarningBefore()) {
                Bukkit.broadcastMessage("§8[§6AntiLag§8] §eNettoyage automatique dans §c" + remainingSeconds + " secondes§e...");
            }

            if (remainingSeconds <= 0) {
                performClean(false);
                remainingSeconds = config.getAutoCleanInterval();
            }
        }, 20L, 20L);
    }

    public void startEntityLimits() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isEntityLimitsEnabled()) return;

        // The first run is after 40 ticks, then one runs every 20 ticks. The queue lives in this
        // Runnable, so it persists between runs.
        entityLimitTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private final Queue<Chunk> chunkQueue = new LinkedList<>();

            @Override
            public void run() {
                if (!config.isEntityLimitsEnabled()) return;

                // Refilled only after the previous pass is finished, so each pass works from a
                // snapshot of the chunks loaded at that moment.
                if (chunkQueue.isEmpty()) {
                    for (World world : Bukkit.getWorlds()) {
                        chunkQueue.addAll(Arrays.asList(world.getLoadedChunks()));
                    }
                }

                // Spread the work: at most 50 chunks per run
                int processed = 0;
                while (!chunkQueue.isEmpty() && processed < 50) {
                    Chunk chunk = chunkQueue.poll();
                    // A chunk can unload while it waits in the queue, so it is checked again
                    // before its entities are read.
                    if (chunk != null && chunk.isLoaded()) {
                        enforceEntityLimits(chunk);
                    }
                    // Skipped chunks still count toward the batch of 50, which caps the work done
                    // in each run.
                    processed++;
                }
            }
        }, 40L, 20L);
    }

    /**
     * When aggressive is true, the protected-item list is ignored and monsters are removed even if
     * mob removal is off in the config. Named-mob protection still applies. Example: 10 items, 3
     * monsters and 2 old arrows give a broadcast of Items 10, Mobs 3, Total 15, and a return value
     * of 15.
     */
    public int performClean(boolean aggressive) {
        ConfigManager config = plugin.getConfigManager();
        int totalRemoved = 0;
        lastCleanedItems = 0;
        lastCleanedMobs = 0;

        for (World world : Bukkit.getWorlds()) {
            if (config.isRemoveItems()) {
                for (Item item : world.getEntitiesByClass(Item.class)) {
                    if (!aggressive && config.getProtectedItems().contains(item.getItemStack().getType())) continue;
                    item.remove();
                    lastCleanedItems++;
                    totalRemoved++;
                }
            }

            if (config.isRemoveMobs() || aggressive) {
                for (Entity entity : world.getEntities()) {
                    // Players and armor stands are never candidates, and among the remaining
                    // living entities only Monsters are removed, so animals survive.
                    if (entity instanceof LivingEntity && !(entity instanceof Player) && !(entity instanceof ArmorStand)) {
                        LivingEntity living = (LivingEntity) entity;
                        if (config.isProtectNamedMobs() && living.getCustomName() != null) continue;
                        // Only Monsters are removed. Named mobs are skipped while name protection
                        // is on.
                        if (entity instanceof Monster) {
                            entity.remove();
                            lastCleanedMobs++;
                            totalRemoved++;
                        }
                    }
                }
            }

            // This pass runs whatever the config says. XP orbs and arrows older than 1200 ticks,
            // about one minute, are counted only in totalRemoved.
            for (Entity entity : world.getEntities()) {
                if ((entity instanceof ExperienceOrb || entity instanceof Arrow) && entity.getTicksLived() > 1200) {
                    entity.remove();
                    totalRemoved++;
                }
            }
        }

        totalItemsCleaned += lastCleanedItems;
        totalMobsCleaned += lastCleanedMobs;
        cleanCount++;

        Bukkit.broadcastMessage("§8[§6AntiLag§8] §aNettoyage terminé ! §7Items: §e" + lastCleanedItems +
                " §7| Mobs: §e" + lastCleanedMobs + " §7| Total: §e" + totalRemoved);

        if (config.isLogActions()) {
            plugin.getLogger().info("Nettoyage: " + lastCleanedItems + " items, " + lastCleanedMobs + " mobs supprimés (total: " + totalRemoved + ")");
        }

        return totalRemoved;
    }

    /**
     * Counts each category in the chunk's entity order. Once a category passes its limit, each
     * later entity of that category is marked, unless it is protected. Example: with a limit of 5
     * and 7 monsters, the 6th and 7th are removed. A protected entity still raises the count.
     * Marked entities are removed after the loop.
     */
    private void enforceEntityLimits(Chunk chunk) {
        ConfigManager config = plugin.getConfigManager();
        Entity[] entities = chunk.getEntities();
        int hostiles = 0, animals = 0, items = 0;
        List<Entity> excessEntities = new ArrayList<>();

        for (Entity entity : entities) {
            if (entity instanceof Player) continue;

            // Monster is tested before Animals, and the else-if chain puts each entity in at most
            // one category.
            if (entity instanceof org.bukkit.entity.Monster) {
                hostiles++;
                if (hostiles > config.getMaxHostilesPerChunk() && !isProtected(entity, config)) {
                    excessEntities.add(entity);
                }
            } else if (entity instanceof Animals) {
                animals++;
                if (animals > config.getMaxAnimalsPerChunk() && !isProtected(entity, config)) {
                    excessEntities.add(entity);
                }
            } else if (entity instanceof Item) {
                items++;
                // Items are never protected, so every item past the limit is removed.
                if (items > config.getMaxItemsPerChunk()) {
                    excessEntities.add(entity);
                }
            }
        }

        for (Entity excess : excessEntities) {
            excess.remove();
        }
    }

    /**
     * Only living entities can be protected: named ones (when name protection is on), ones
     * carrying passengers, and ones riding a vehicle.
     */
    private boolean isProtected(Entity entity, ConfigManager config) {
        if (entity instanceof LivingEntity living) {
            if (config.isProtectNamedMobs() && living.getCustomName() != null) return true;
            if (!entity.getPassengers().isEmpty()) return true;
            if (entity.isInsideVehicle()) return true;
        }
        return false;
    }

    /**
     * Each entity adds to total and to exactly one category. The first matching test wins, so
     * players are checked first, and anything unmatched counts as other.
     */
    public EntityStats getEntityStats() {
        EntityStats stats = new EntityStats();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                stats.total++;
                if (entity instanceof Player) stats.players++;
                else if (entity instanceof org.bukkit.entity.Monster) stats.hostiles++;
                else if (entity instanceof Animals) stats.animals++;
                else if (entity instanceof Item) stats.items++;
                else if (entity instanceof ExperienceOrb) stats.xpOrbs++;
                else stats.other++;
            }
        }
        return stats;
    }

    /**
     * The null checks make repeated calls harmless. Removing every viewer from the bar and
     * clearing the reference lets startAutoClean build a fresh bar.
     */
    public void stopAutoClean() {
        if (autoCleanTask != null) { autoCleanTask.cancel(); autoCleanTask = null; }
        if (countdownTask != null) { countdownTask.cancel(); countdownTask = null; }
        if (bossBar != null) { bossBar.removeAll(); bossBar = null; }
    }

    public void stopEntityLimits() {
        if (entityLimitTask != null) { entityLimitTask.cancel(); entityLimitTask = null; }
    }

    public int getLastCleanedItems() { return lastCleanedItems; }
    public int getLastCleanedMobs() { return lastCleanedMobs; }
    public long getTotalItemsCleaned() { return totalItemsCleaned; }
    public long getTotalMobsCleaned() { return totalMobsCleaned; }
    public int getCleanCount() { return cleanCount; }

    /**
     * Plain counters that getEntityStats fills in; the fields are public and mutable.
     */
    public static class EntityStats {
        public int total = 0, players = 0, hostiles = 0, animals = 0, items = 0, xpOrbs = 0, other = 0;
    }
}
