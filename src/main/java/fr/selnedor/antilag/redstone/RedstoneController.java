/*
 * Throttles redstone changes reported by BlockRedstoneEvent. A timer empties the per-chunk and
 * per-position counters every tick, and the handler counts each change against them. A change over
 * a limit is undone by restoring the old current. A position whose count passes the clock
 * threshold is held for 100 ticks, and two running totals record the outcomes.
 */
package fr.selnedor.antilag.redstone;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitTask;

public class RedstoneController implements Listener {

    private final AntiLagPlugin plugin;
    private BukkitTask resetTask;
    /**
     * Keys are the world name plus the packed chunk coordinates, and values are the activations
     * seen in the current tick.
     */
    private final ConcurrentHashMap<String, Integer> chunkActivations = new ConcurrentHashMap<>();
    /**
     * Per-position counts are also reset each tick, so the clock threshold applies to changes at
     * one block within a single tick.
     */
    private final ConcurrentHashMap<String, Integer> clockDetection = new ConcurrentHashMap<>();
    /**
     * Only the presence of a key matters here. Entries leave through the delayed removal task,
     * clearBlocked or stop.
     */
    private final ConcurrentHashMap<String, Boolean> blockedPositions = new ConcurrentHashMap<>();
    /**
     * Counts every suppressed change, whether it comes from a held position, the chunk limit or a
     * new clock detection.
     */
    private int totalBlocked = 0;
    private int clocksDetected = 0;

    public RedstoneController(AntiLagPlugin plugin) {
        this.plugin = plugin;
        // Registering here means events arrive before start() runs, and the handler's own enabled
        // check makes them return early when redstone control is off.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isRedstoneEnabled()) return;

        // Runs every tick, starting one tick from now, which makes both counters per-tick budgets;
        // without it the counts would keep growing until every chunk and position exceeded its
        // limit.
        resetTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            chunkActivations.clear();
            clockDetection.clear();
        }, 1L, 1L);
    }

    public void stop() {
        if (resetTask != null) {
            resetTask.cancel();
            // Nulling the handle lets stop() be called again, or before start(), without
            // cancelling a task twice.
            resetTask = null;
        }
        chunkActivations.clear();
        clockDetection.clear();
        // Clearing here also lifts every active hold at once.
        blockedPositions.clear();
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onRedstone(BlockRedstoneEvent event) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isRedstoneEnabled()) return;

        Block block = event.getBlock();
        // Les clés portent le nom du monde : les mêmes coordonnées dans deux mondes ne se mélangent pas.
        String chunkKey = block.getWorld().getName() + ":" + getChunkKey(block);
        String posKey = block.getWorld().getName() + ":" + getPositionKey(block);

        // Vérifier si la position est bloquée
        if (blockedPositions.containsKey(posKey)) {
            // Restoring the previous current cancels the change, and returning before the counters
            // are touched keeps a held position from using up its chunk's budget.
            event.setNewCurrent(event.getOldCurrent());
            totalBlocked++;
            return;
        }

        // Limiter l'activation par chunk
        int chunkCount = chunkActivations.merge(chunkKey, 1, Integer::sum);
        // merge returns the updated count, so with a limit of 10 the eleventh change in one chunk
        // during one tick is the first rejected.
        if (chunkCount > config.getMaxRedstonePerTick()) {
            event.setNewCurrent(event.getOldCurrent());
            totalBlocked++;
            return;
        }

        // Détection des horloges
        if (config.isDetectClocks()) {
            // Only changes that passed the chunk limit reach this counter.
            int posCount = clockDetection.merge(posKey, 1, Integer::sum);
            if (posCount > config.getClockThreshold()) {
                // While this key is present, later changes at this block take the early return
                // above until the delayed task removes it.
                blockedPositions.put(posKey, true);
                clocksDetected++;
                event.setNewCurrent(event.getOldCurrent());
                totalBlocked++;

                if (config.isLogActions()) {
                    Location loc = block.getLocation();
                    plugin.getLogger().warning(String.format(
                            "Clock redstone détectée et bloquée à [%s] %d, %d, %d",
                            loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()
                    ));
                }

                // Retirer le blocage après 5 secondes
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The task captures posKey, so it frees only this block.
                    blockedPositions.remove(posKey);
                }, 100L);
            }
        }
    }

    private long getChunkKey(Block block) {
        // The arithmetic shift floors toward negative infinity, so block x = -1 lands in chunk -1,
        // not 0.
        int chunkX = block.getX() >> 4;
        int chunkZ = block.getZ() >> 4;
        // Masking z keeps its sign bits from overwriting x in the high half; chunkX = 1 and chunkZ
        // = -1 pack to 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private long getPositionKey(Block block) {
        long x = block.getX() & 0x3FFFFFF;
        long y = block.getY() & 0xFFF;
        long z = block.getZ() & 0x3FFFFFF;
        // Packs x into 26 bits, y into 12 and z into 26, 64 in all, with negatives masked to their
        // two's-complement low bits; x = 1, y = 64, z = 2 gives (1 << 38) | (64 << 26) | 2.
        return (x << 38) | (y << 26) | z;
    }

    public int getTotalBlocked() {
        return totalBlocked;
    }

    public int getClocksDetected() {
        return clocksDetected;
    }

    /**
     * Lifts every hold but keeps the counters and totals, and pending removal tasks then find
     * nothing to remove.
     */
    public void clearBlocked() {
        blockedPositions.clear();
    }
}
