/*
 * Merges nearby living mobs of the same type within a chunk into one survivor. The survivor keeps
 * the merged count as metadata and as a custom name, and when it dies a replacement carrying one
 * less is spawned. The constructor registers the death listener. start schedules stackMobs every
 * stack interval, and stackMobs launches a single chunk scanner that handles up to 20 loaded
 * chunks per second. stop cancels both timers, which also allows a new scanner on the next start.
 */
package fr.selnedor.antilag.entity;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

public class MobStackManager implements Listener {

    private final AntiLagPlugin plugin;
    private BukkitTask stackTask;
    private BukkitTask scanTask;
    private static final String STACK_KEY = "antilag_stack";

    public MobStackManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isMobStackingEnabled()) return;

        // The configured stack interval serves as both the first delay and the period, in ticks.
        stackTask = Bukkit.getScheduler().runTaskTimer(plugin, this::stackMobs,
                config.getStackInterval(), config.getStackInterval());
    }

    public void stop() {
        if (stackTask != null) {
            stackTask.cancel();
            stackTask = null;
        }
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
    }

    private void stackMobs() {
        ConfigManager config = plugin.getConfigManager();
        // A scanner already running keeps going, so only one runs at a time until stop().
        if (!config.isMobStackingEnabled() || scanTask != null) return;

        // The scanner first runs after 100 ticks and then every 20. It refills its own queue with
        // all loaded chunks whenever it is empty.
        scanTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private final Queue<Chunk> chunkQueue = new LinkedList<>();

            @Override
            public void run() {
                if (!config.isMobStackingEnabled()) return;

                if (chunkQueue.isEmpty()) {
                    for (World world : Bukkit.getWorlds()) {
                        chunkQueue.addAll(Arrays.asList(world.getLoadedChunks()));
                    }
                }

                // Spread the work: at most 20 chunks per run
                int processed = 0;
                while (!chunkQueue.isEmpty() && processed < 20) {
                    Chunk chunk = chunkQueue.poll();
                    if (chunk != null && chunk.isLoaded()) {
                        processChunkStacking(chunk, config);
                    }
                    processed++;
                }
            }
        }, 100L, 20L);
    }

    /**
     * Example: with a radius of 5 and a max of 50, mob A (stack 1) and mob B (stack 3) of the same
     * type 4 blocks apart give 16 <= 25 squared distance. B is removed and A is relabelled 4x.
     * Merged totals are capped at the max stack size.
     */
    private void processChunkStacking(Chunk chunk, ConfigManager config) {
        Map<EntityType, List<LivingEntity>> mobsByType = new HashMap<>();

        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity && !(entity instanceof Player) && !(entity instanceof ArmorStand) && !entity.isDead()) {
                LivingEntity living = (LivingEntity) entity;
                // Mobs with a custom name but no stack metadata are left alone, so only unnamed
                // mobs and existing stacks merge.
                if (living.getCustomName() != null && !living.hasMetadata(STACK_KEY)) continue;
                mobsByType.computeIfAbsent(living.getType(), k -> new ArrayList<>()).add(living);
            }
        }

        for (List<LivingEntity> mobs : mobsByType.values()) {
            Set<LivingEntity> processed = new HashSet<>();

            for (LivingEntity mob : mobs) {
                // Absorbed mobs go into processed, so a mob removed earlier in this pass can
                // neither absorb others nor be absorbed again.
                if (processed.contains(mob) || mob.isDead()) continue;

                int currentStack = getStackSize(mob);
                // A mob already at the cap is not a merge target, though it can still be absorbed
                // by an earlier mob in the list.
                if (currentStack >= config.getMaxStackSize()) continue;

                for (LivingEntity nearby : mobs) {
                    if (nearby == mob || processed.contains(nearby) || nearby.isDead()) continue;

                    if (mob.getLocation().distanceSquared(nearby.getLocation()) <= config.getStackRadius() * config.getStackRadius()) {
                        int nearbyStack = getStackSize(nearby);
                        int newStack = Math.min(config.getMaxStackSize(), currentStack + nearbyStack);

                        currentStack = newStack;
                        processed.add(nearby);
                        nearby.remove();

                        if (currentStack >= config.getMaxStackSize()) break;
                    }
                }

                // Written even when nothing was absorbed. For a count of 1 this clears the name
                // and metadata.
                setStackSize(mob, currentStack);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.hasMetadata(STACK_KEY)) return;

        int stackSize = getStackSize(entity);
        // A plain mob or a stack of one dies normally. Example: when a 5x stack dies, a new mob
        // labelled 4x spawns at its location.
        if (stackSize <= 1) return;

        int newStack = stackSize - 1;

        LivingEntity newMob = (LivingEntity) entity.getWorld().spawnEntity(entity.getLocation(), entity.getType());
        setStackSize(newMob, newStack);
    }

    public int getStackSize(LivingEntity entity) {
        // Only the first stored metadata value is read; a mob without the key counts as 1.
        if (entity.hasMetadata(STACK_KEY)) return entity.getMetadata(STACK_KEY).get(0).asInt();
        return 1;
    }

    public void setStackSize(LivingEntity entity, int size) {
        entity.setMetadata(STACK_KEY, new FixedMetadataValue(plugin, size));
        // Counts above 1 get a label such as "3x Zombie". A count of 1 or less removes the label
        // and the metadata, so the mob counts as a plain mob again.
        if (size > 1) {
            entity.setCustomName("§e" + size + "x §f" + formatEntityName(entity.getType()));
            entity.setCustomNameVisible(false);
        } else {
            entity.setCustomName(null);
            entity.setCustomNameVisible(false);
            entity.removeMetadata(STACK_KEY, plugin);
        }
    }

    private String formatEntityName(EntityType type) {
        // Turns the enum constant into readable words with a capital first letter, for example
        // ZOMBIE_VILLAGER becomes "Zombie villager".
        String name = type.name().toLowerCase().replace("_", " ");
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
