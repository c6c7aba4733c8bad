/*
 * Checks the plug-in's entity jobs on a server driven tick by tick: the timed auto-clean with its
 * boss bar countdown and one-time warning, per-chunk entity caps with their exemptions, and the
 * merging of nearby mobs into named stacks. Each test starts a server in its own temporary folder
 * with a few config keys overridden. It then places entities through the small helpers, advances
 * ticks, and checks which entities died, what they are named, how many scheduler tasks the plug-in
 * owns, or what players received.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-clean, entity limits and mob stacking. */
class EntityJobsTest {

    /**
     * JUnit gives each test a new empty directory, so every server writes its own plugins folder
     * and config.
     */
    @TempDir
    Path dir;

    /**
     * Coordinates are block positions, and the chunk is the floor of each divided by 16: x 20 to
     * 23 with z 20 all fall in chunk (1, 1).
     */
    private static Entity spawn(TestServer s, double x, double z, EntityType type) {
        return s.world.spawnEntity(new Location(s.world, x, 64, z), type);
    }

    /**
     * Counting matches, instead of only checking that one exists, lets a test require that a
     * message came exactly once.
     */
    private static long count(Player p, String text) {
        return p.getReceived().stream().filter(m -> m.contains(text)).count();
    }

    /**
     * Flags come back in argument order, so the expected list lines up with the entities position
     * by position.
     */
    private static List<Boolean> dead(Entity... entities) {
        return Stream.of(entities).map(Entity::isDead).toList();
    }

    @Test
    void autoCleanCountsDownWarnsOnceThenCleansAndStartsAgain() throws Exception {
        // With a 5-second interval the whole cycle is 100 ticks. DIAMOND is protected, so that
        // drop must survive the clean.
        try (TestServer s = TestServer.start(dir, Map.of("auto-clean.interval", 5, "auto-clean.warning-before", 2,
                "auto-clean.protected-items", List.of("DIAMOND")))) {
            Player alice = s.server.join("Alice", false);
            // The bar is fetched right after the first player joins; the second player joins
            // mid-countdown and must be added to it as well.
            BossBar bar = s.server.getBossBars().get(0);
            Location l = new Location(s.world, 3, 64, 3);
            Entity dirt = s.world.dropItem(l, new ItemStack(Material.DIRT));
            Entity diamond = s.world.dropItem(l, new ItemStack(Material.DIAMOND));
            // The orbs and arrows come in pairs so that age alone decides: the ones set to 1200
            // ticks lived are removed and the fresh ones stay.
            Entity oldOrb = spawn(s, 4, 4, EntityType.EXPERIENCE_ORB), oldArrow = spawn(s, 4, 4, EntityType.ARROW);
            Entity newOrb = spawn(s, 4, 4, EntityType.EXPERIENCE_ORB), newArrow = spawn(s, 4, 4, EntityType.ARROW);
            oldOrb.setTicksLived(1200);
            oldArrow.setTicksLived(1200);
            // One hostile, one animal and one named hostile show which mobs the clean takes: only
            // the unnamed zombie.
            Entity zombie = spawn(s, 5, 5, EntityType.ZOMBIE), cow = spawn(s, 5, 5, EntityType.COW), named = spawn(s, 5, 5, EntityType.ZOMBIE);
            named.setCustomName("Gérard");

            // After 20 of 100 ticks, 4 seconds remain and the progress is 4 / 5 = 0.8.
            s.ticks(20);
            assertEquals("§8[§6AntiLag§8] §eNettoyage dans §c0m 4s", bar.getTitle());
            assertEquals(0.8, bar.getProgress(), 1e-9);
            Player bob = s.server.join("Bob", false);
            // At tick 60, 2 seconds remain (progress 2 / 5 = 0.4), which matches warning-before,
            // so the warning goes out here.
            s.ticks(40);
            assertEquals(List.of(alice, bob), bar.getPlayers());
            assertEquals(0.4, bar.getProgress(), 1e-9);
            assertEquals(1, count(bob, "§eNettoyage automatique dans §c2 secondes"));

            // Tick 100 runs the clean. The summary counts Items 1 (the dirt), Mobs 1 (the zombie)
            // and Total 4 (dirt, old orb, old arrow and zombie).
            s.ticks(40);
            assertEquals(List.of(true, false, true, true, false, false), dead(dirt, diamond, oldOrb, oldArrow, newOrb, newArrow));
            assertEquals(List.of(true, false, false), dead(zombie, cow, named));
            assertTrue(alice.getReceived().contains("§8[§6AntiLag§8] §aNettoyage terminé ! §7Items: §e1 §7| Mobs: §e1 §7| Total: §e4"));
            // Only one warning despite 40 ticks passing inside the last 2 seconds, so it is sent
            // once per cycle, not on every tick.
            assertEquals(1, count(alice, "Nettoyage automatique"));
            assertEquals(1, s.plugin().getEntityManager().getTotalItemsCleaned());
            assertEquals(1, s.plugin().getEntityManager().getCleanCount());
            // Twenty ticks after the clean the title again reads 4 seconds left, so the countdown
            // restarts from the full interval.
            s.ticks(20);
            assertEquals("§8[§6AntiLag§8] §eNettoyage dans §c0m 4s", bar.getTitle());
        }
    }

    @Test
    void entityLimitsBringAChunkDownToTheLimits() throws Exception {
        // Each of the three categories is capped at 2 per chunk.
        try (TestServer s = TestServer.start(dir, Map.of("entity-limits.max-hostiles-per-chunk", 2,
                "entity-limits.max-animals-per-chunk", 2, "entity-limits.max-items-per-chunk", 2))) {
            // Four of each kind, all inside chunk (1, 1), since x 20 to 23 and z 20, 22 and 24 all
            // divide down to 1.
            for (int i = 0; i < 4; i++) {
                spawn(s, 20 + i, 20, EntityType.ZOMBIE);
                spawn(s, 20 + i, 22, EntityType.COW);
                s.world.dropItem(new Location(s.world, 20 + i, 64, 24), new ItemStack(Material.DIRT));
            }
            // Exactly two of each type remain, so the job removes only the excess down to the cap,
            // not everything in an over-full chunk.
            s.ticks(40);
            assertEquals(Map.of(EntityType.ZOMBIE, 2L, EntityType.COW, 2L, EntityType.ITEM, 2L), Arrays.stream(s.world.getChunkAt(1, 1)
                    .getEntities()).collect(Collectors.groupingBy(Entity::getType, Collectors.counting())));
        }
    }

    @Test
    void namedCarryingAndRidingMobsAreKeptOverTheLimit() throws Exception {
        // A cap of one hostile with five zombies in the same chunk tests which mobs are exempt.
        try (TestServer s = TestServer.start(dir, Map.of("entity-limits.max-hostiles-per-chunk", 1))) {
            // The first zombie is the one the cap allows; the named one, the one carrying a
            // chicken and the one riding a pig are exempt; only the extra one is removed.
            Entity first = spawn(s, 20, 20, EntityType.ZOMBIE), named = spawn(s, 20, 20, EntityType.ZOMBIE);
            Entity carrier = spawn(s, 20, 20, EntityType.ZOMBIE), rider = spawn(s, 20, 20, EntityType.ZOMBIE);
            Entity extra = spawn(s, 20, 20, EntityType.ZOMBIE);
            named.setCustomName("Bob");
            carrier.addPassenger(spawn(s, 20, 20, EntityType.CHICKEN));
            spawn(s, 20, 20, EntityType.PIG).addPassenger(rider);
            s.ticks(40);
            assertEquals(List.of(false, false, false, false, true), dead(first, named, carrier, rider, extra));

            // With named-mob protection turned off and the plug-in reloaded, the named zombie
            // goes, while the carrier and rider stay protected regardless of that key.
            s.plugin().getConfig().set("entity-limits.protect-named-mobs", false);
            s.plugin().saveConfig();
            s.plugin().reloadPlugin();
            s.ticks(40);
            assertEquals(List.of(false, true, false, false), dead(first, named, carrier, rider));
        }
    }

    @Test
    void nearbyMobsOfOneTypeStackUpToTheMaxAndAKillLeavesOneLess() throws Exception {
        // A stacking pass every 20 ticks, with at most 3 mobs per stack.
        try (TestServer s = TestServer.start(dir, Map.of("mob-stacking.stack-interval", 20, "mob-stacking.max-stack-size", 3))) {
            // Four zombies one block apart are close enough to merge; with a maximum of 3 they
            // cannot all end up in one stack.
            for (int i = 0; i < 4; i++) spawn(s, 20 + i, 20, EntityType.ZOMBIE);
            // The distant zombie stays alone and unnamed, and the cow is of another type, so
            // neither joins the stack.
            Entity far = spawn(s, 30, 30, EntityType.ZOMBIE), cow = spawn(s, 21, 21, EntityType.COW);
            Entity bob = spawn(s, 22, 21, EntityType.ZOMBIE);
            bob.setCustomName("Bob");
            // After six passes, every zombie left in the group is either unnamed or a 3x stack, so
            // the maximum is never exceeded.
            s.ticks(120);
            List<Entity> zombies = s.world.getEntities().stream()
                    .filter(e -> e.getType() == EntityType.ZOMBIE && e != far && e != bob).toList();
            assertTrue(zombies.stream().allMatch(e -> e.getCustomName() == null || e.getCustomName().equals("§e3x §fZombie")), zombies::toString);
            LivingEntity stack = (LivingEntity) zombies.stream().filter(e -> e.getCustomName() != null).findFirst().orElseThrow();
            assertEquals(List.of(false, false, false), dead(far, cow, bob));
            assertEquals("Bob", bob.getCustomName());
            assertNull(far.getCustomName());

            // Killing the stack leaves a single 2x zombie in the same spot: a kill takes one mob
            // from the stack, not the whole stack.
            s.server.kill(stack);
            List<Entity> left = s.world.getEntities().stream().filter(e -> "§e2x §fZombie".equals(e.getCustomName())).toList();
            assertEquals(1, left.size());
            // Locations are compared through their text form; both positions should be identical.
            assertEquals(stack.getLocation().toString(), left.get(0).getLocation().toString());
        }
    }

    @Test
    void mobStackingKeepsOneScannerAcrossIntervalsAndToggles() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of("mob-stacking.stack-interval", 20))) {
            AntiLagPlugin plugin = s.plugin();
            // Counts the pending scheduler tasks owned by the plug-in, so extra scanners would
            // show up as a higher count.
            IntSupplier tasks = () -> (int) Bukkit.getScheduler().getPendingTasks().stream().filter(t -> t.getOwner() == plugin).count();
            // After 30 ticks the first stacking pass (tick 20) has run; that task count becomes
            // the baseline.
            s.ticks(30);
            int before = tasks.getAsInt();
            // Five more intervals add no task, so a pass does not schedule a new scanner each time
            // it runs.
            s.ticks(100);
            assertEquals(before, tasks.getAsInt());
            // Toggling the feature off and on again leaves the same count, so turning it back on
            // does not leave a second scanner running.
            s.server.dispatchCommand(s.server.getConsoleSender(), "lag toggle mob-stacking");
            s.server.dispatchCommand(s.server.getConsoleSender(), "lag toggle mob-stacking");
            s.ticks(30);
            assertEquals(before, tasks.getAsInt());
        }
    }
}
