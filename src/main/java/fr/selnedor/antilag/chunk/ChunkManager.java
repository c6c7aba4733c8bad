package fr.selnedor.antilag.chunk;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gère les chunks pour réduire la charge serveur.
 * - Déchargement automatique des chunks éloignés des joueurs
 * - Ajustement dynamique de la view distance selon le TPS
 * - Statistiques sur les chunks chargés
 */
public class ChunkManager {

    private final AntiLagPlugin plugin;
    private BukkitTask unloadTask;
    private BukkitTask dynamicTask;
    /**
     * These start at the configured distances, and adjustDynamic lowers or restores them.
     */
    private int currentViewDistance;
    private int currentSimDistance;
    private int chunksUnloaded = 0;
    private long totalChunksUnloaded = 0;

    public ChunkManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
        ConfigManager config = plugin.getConfigManager();
        this.currentViewDistance = config.getViewDistance();
        this.currentSimDistance = config.getSimulationDistance();
    }

    /**
     * Démarre les tâches de gestion des chunks.
     */
    public void start() {
        ConfigManager config = plugin.getConfigManager();

        // When chunk management is disabled no task is scheduled, and stop copes with the null
        // tasks.
        if (!config.isChunksEnabled()) return;

        // Appliquer les distances configurées
        applyDistances();

        // Tâche de déchargement automatique
        if (config.isUnloadEmptyChunks()) {
            // Seconds are converted to ticks at 20 per second, so 60 s gives 1200 ticks. The value
            // serves as both initial delay and period.
            long intervalTicks = config.getUnloadInterval() * 20L;
            unloadTask = Bukkit.getScheduler().runTaskTimer(plugin, this::unloadEmptyChunks, intervalTicks, intervalTicks);
        }

        // Tâche d'ajustement dynamique
        dynamicTask = Bukkit.getScheduler().runTaskTimer(plugin, this::adjustDynamic, 600L, 600L); // Toutes les 30s
    }

    /**
     * Arrête les tâches.
     */
    public void stop() {
        if (unloadTask != null) {
            unloadTask.cancel();
            unloadTask = null;
        }
        if (dynamicTask != null) {
            dynamicTask.cancel();
            dynamicTask = null;
        }
    }

    /**
     * Décharge les chunks qui ne sont pas à proximité des joueurs.
     */
    public void unloadEmptyChunks() {
        // The per-run count is reset on each call, while totalChunksUnloaded keeps the sum since
        // this manager was created.
        chunksUnloaded = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Ne pas décharger les chunks proches des joueurs
                if (isChunkNearPlayer(chunk, world)) continue;

                // Décharger les chunks éloignés
                if (chunk.unload(true)) {
                    // unload(true) saves the chunk, and only unloads it reports as successful are
                    // counted.
                    chunksUnloaded++;
                    totalChunksUnloaded++;
                }
            }
        }

        if (chunksUnloaded > 0 && plugin.getConfigManager().isLogActions()) {
            plugin.getLogger().info("Chunks déchargés: " + chunksUnloaded);
        }
    }

    /**
     * Vérifie si un chunk est proche d'un joueur (dans la simulation distance).
     */
    private boolean isChunkNearPlayer(Chunk chunk, World world) {
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        // One chunk beyond the simulation distance is kept as a margin, and the test is a square,
        // not a circle. With simulation distance 8, chunks up to 9 away on both axes, a 19 × 19
        // area around each player, stay loaded. In a world with no players, no chunk is protected.
        int simDist = currentSimDistance + 1;

        for (Player player : world.getPlayers()) {
            // Shifting by 4 divides by 16 rounding down, so block -1 lands in chunk -1, not 0.
            int playerChunkX = player.getLocation().getBlockX() >> 4;
            int playerChunkZ = player.getLocation().getBlockZ() >> 4;

            if (Math.abs(chunkX - playerChunkX) <= simDist &&
                Math.abs(chunkZ - playerChunkZ) <= simDist) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ajuste dynamiquement la view/simulation distance selon le TPS.
     */
    private void adjustDynamic() {
        ConfigManager config = plugin.getConfigManager();
        double tps = plugin.getTpsMonitor().getTPS();

        // Targets always start from the configured values, so reductions never stack across runs.
        // Distances return to the config once TPS is at or above the low threshold. The critical
        // branch is tested first and wins. With view 10 and simulation 8, critical gives 7 and 6,
        // and low gives 9 and 7, with floors of 3/2 and 4/3.
        int targetView = config.getViewDistance();
        int targetSim = config.getSimulationDistance();

        // Réduire progressivement si le TPS est bas
        if (tps < config.getCriticalTpsThreshold()) {
            targetView = Math.max(3, targetView - 3);
            targetSim = Math.max(2, targetSim - 2);
        } else if (tps < config.getLowTpsThreshold()) {
            targetView = Math.max(4, targetView - 1);
            targetSim = Math.max(3, targetSim - 1);
        }

        // Appliquer seulement si changement
        if (targetView != currentViewDistance || targetSim != currentSimDistance) {
            // Worlds are only touched when a target actually changed.
            currentViewDistance = targetView;
            currentSimDistance = targetSim;
            applyDistances();

            if (config.isVerbose()) {
                plugin.getLogger().info("Distances ajustées - View: " + currentViewDistance +
                        " | Simulation: " + currentSimDistance + " (TPS: " + tps + ")");
            }
        }
    }

    /**
     * Applique les distances à tous les mondes.
     */
    private void applyDistances() {
        for (World world : Bukkit.getWorlds()) {
            try {
                world.setViewDistance(currentViewDistance);
                world.setSimulationDistance(currentSimDistance);
            } catch (Exception e) {
                // Échec ignoré : le monde garde ses distances actuelles
            }
        }
    }

    /**
     * Retourne le nombre total de chunks chargés sur tous les mondes.
     */
    public int getTotalLoadedChunks() {
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            total += world.getLoadedChunks().length;
        }
        return total;
    }

    /**
     * Retourne les infos de chunks par monde.
     */
    public String getChunkInfo() {
        StringBuilder sb = new StringBuilder();
        for (World world : Bukkit.getWorlds()) {
            sb.append("\u00a77").append(world.getName()).append(": \u00a7e")
              .append(world.getLoadedChunks().length).append(" chunks\n");
        }
        return sb.toString();
    }

    public int getCurrentViewDistance() { return currentViewDistance; }
    public int getCurrentSimDistance() { return currentSimDistance; }
    public int getChunksUnloaded() { return chunksUnloaded; }
    public long getTotalChunksUnloaded() { return totalChunksUnloaded; }
}
