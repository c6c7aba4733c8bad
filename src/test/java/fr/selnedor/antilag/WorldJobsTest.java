/*
 * Checks the world jobs. It covers view and simulation distances set from config and lowered or
 * restored as TPS changes, and chunks far from every player unloaded on a timer. It also covers
 * redstone pulses capped per chunk and per tick, with clocks blocked for a while, and the RAM
 * optimiser unloading far chunks. Each test sets config keys, drives ticks or redstone pulses, and
 * checks distances, loaded chunks, counters or the console log.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.selnedor.antilag.redstone.RedstoneController;

/** Chunks and distances, redstone, RAM. */
class WorldJobsTest {

    @TempDir
    Path dir;

    /**
     * Returned as view then simulation distance.
     */
    private static List<Integer> distances(World w) {
        return List.of(w.getViewDistance(), w.getSimulationDistance());
    }

    /**
     * Saving before reloadPlugin makes the change go through the plug-in's own reload path, which
     * reads the file.
     */
    private static void set(TestServer s, String key, Object value) {
        s.plugin().getConfig().set(key, value);
        s.plugin().saveConfig();
        s.plugin().reloadPlugin();
    }

    @Test
    void distancesSetAtEnableAndChunksFarFromEveryPlayerUnloadEachInterval() throws Exception {
        // unload-interval 2 gives an unload run every 40 ticks.
        try (TestServer s = TestServer.start(dir, Map.of("chunks.view-distance", 5, "chunks.simulation-distance", 3,
                "chunks.unload-interval", 2))) {
            World w = s.world;
            assertEquals(List.of(5, 3), distances(w));
            s.server.join("Alice", false);
            // Block (200, -190) is in chunk (12, -12), since 200 / 16 rounds down to 12 and -190 /
            // 16 rounds down to -12; chunk (20, -12) is near no one.
            s.server.join("Bob", false).teleport(new Location(w, 200, 64, -190));
            w.getChunkAt(12, -12);
            w.getChunkAt(20, -12);
            // At tick 39 no unload has run yet, so 123 chunks are loaded.
            s.ticks(39);
            assertEquals(123, w.getLoadedChunks().length);
            // The run at tick 40 keeps chunks within 4 of a player on each axis, such as (4, -4),
            // and drops those 5 away, such as (5, 0), leaving 82.
            s.ticks(1);
            assertTrue(w.isChunkLoaded(4, -4) && w.isChunkLoaded(-4, 4) && w.isChunkLoaded(12, -12));
            assertFalse(w.isChunkLoaded(5, 0) || w.isChunkLoaded(-3, -5) || w.isChunkLoaded(20, -12));
            assertEquals(82, w.getLoadedChunks().length);
            // Loaded again, the far chunk is dropped by the next run 40 ticks later, so the job
            // repeats.
            w.getChunkAt(20, -12);
            s.ticks(40);
            assertFalse(w.isChunkLoaded(20, -12));
        }
    }

    @Test
    void distancesGoDownAtLowTpsMoreWhenCriticalAndComeBack() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of())) {
            // Only the reading at tick 600 is slow; the distances drop to 3 and 2, then come back
            // to 6 and 4 by tick 1200.
            s.ticks(580);
            s.server.setExtraTickMillis(100);
            s.ticks(20);
            s.server.setExtraTickMillis(0);
            assertEquals(List.of(3, 2), distances(s.world));
            s.ticks(600);
            assertEquals(List.of(6, 4), distances(s.world));

            // 20 TPS counts as low, not critical.
            set(s, "tps-control.low-tps-threshold", 21);
            // The change shows at tick 1800 and not at 1799, so the distance check runs on
            // multiples of 600 ticks here.
            s.ticks(599);
            assertEquals(List.of(6, 4), distances(s.world));
            s.ticks(1);
            assertEquals(List.of(5, 3), distances(s.world));
        }
    }

    @Test
    void redstoneOverTheChunkLimitIsHeldAndClocksAreBlockedForFiveSeconds() throws Exception {
        // Five pulses per chunk per tick; a block pulsing more than 3 times counts as a clock.
        try (TestServer s = TestServer.start(dir, Map.of("redstone.max-redstone-per-tick", 5, "redstone.clock-threshold", 3))) {
            RedstoneController redstone = s.plugin().getRedstoneController();
            // a and b are in chunk (0, 0), c at x 17 is in chunk (1, 0) and the clock at x 33 is
            // in chunk (2, 0).
            Block a = s.world.getBlockAt(1, 64, 1), b = s.world.getBlockAt(2, 64, 1), c = s.world.getBlockAt(17, 64, 1);
            Block clock = s.world.getBlockAt(33, 64, 1);
            s.ticks(1);
            // In one tick, a uses 3 of its chunk's 5, so b gets only 2, while c in another chunk
            // gets all 3.
            assertEquals(List.of(3, 2, 3), List.of(s.server.pulseRedstone(a, 3), s.server.pulseRedstone(b, 3), s.server.pulseRedstone(c, 3)));
            // A new tick restores the budget, and b passes all 3 pulses.
            s.ticks(1);
            assertEquals(3, s.server.pulseRedstone(b, 3));
            assertEquals(0, redstone.getClocksDetected());

            // Five pulses in one tick: 3 pass, then the block is flagged as a clock and counted
            // once.
            assertEquals(3, s.server.pulseRedstone(clock, 5));
            assertEquals(1, redstone.getClocksDetected());
            assertTrue(s.logged("Clock redstone détectée et bloquée à [world] 33, 64, 1"));
            // The same coordinates in another world still pass, so the block depends on the world
            // as well.
            assertEquals(1, s.server.pulseRedstone(new World("world_nether").getBlockAt(33, 64, 1), 1));
            // Still blocked 99 ticks later and free at tick 100, five seconds on; the counter
            // stays at 1.
            s.ticks(99);
            assertEquals(0, s.server.pulseRedstone(clock, 1));
            s.ticks(1);
            assertEquals(1, s.server.pulseRedstone(clock, 1));
            assertEquals(1, redstone.getClocksDetected());
        }
    }

    @Test
    void ramOverThresholdUnloadsFarChunksEachInterval() throws Exception {
        // A threshold of 0 means memory always counts as high; interval 1 means a run every 20
        // ticks.
        try (TestServer s = TestServer.start(dir, Map.of("ram-optimization.gc-threshold", 0, "ram-optimization.interval", 1))) {
            s.server.join("Alice", false);
            s.world.getChunkAt(20, 20);
            // Nothing is unloaded before tick 20; that run drops (20, 20) and (6, 0) but keeps (5,
            // -5), near the player.
            s.ticks(19);
            assertTrue(s.world.isChunkLoaded(20, 20));
            s.ticks(1);
            assertFalse(s.world.isChunkLoaded(20, 20) || s.world.isChunkLoaded(6, 0));
            assertTrue(s.world.isChunkLoaded(5, -5));
            s.world.getChunkAt(20, 20);
            s.ticks(20);
            assertFalse(s.world.isChunkLoaded(20, 20));
        }
    }

    @Test
    void ramOptimizerKeepsChunksWithoutAggressiveUnloadOrBelowThreshold() throws Exception {
        // Verbose mode makes each run log a line, so the runs can be observed.
        try (TestServer s = TestServer.start(dir, Map.of("ram-optimization.gc-threshold", 0, "ram-optimization.interval", 1,
                "ram-optimization.aggressive-unload", false, "monitoring.verbose", true))) {
            s.world.getChunkAt(20, 20);
            s.ticks(40);
            // The optimiser ran and logged, but without aggressive unload the far chunk stays
            // loaded.
            assertTrue(s.logged("Optimisation RAM terminée") && s.world.isChunkLoaded(20, 20));

            // Set in memory only; the set helper's save below writes it together with the new
            // threshold.
            s.plugin().getConfig().set("ram-optimization.aggressive-unload", true);
            set(s, "ram-optimization.gc-threshold", 101);
            // A threshold of 101 cannot be exceeded, so the number of high-RAM lines stays the
            // same and the chunk is kept.
            long runs = s.server.getConsoleLog().stream().filter(l -> l.contains("Usage RAM élevé")).count();
            s.ticks(40);
            assertEquals(runs, s.server.getConsoleLog().stream().filter(l -> l.contains("Usage RAM élevé")).count());
            assertTrue(s.world.isChunkLoaded(20, 20));
        }
    }
}
