/*
 * Tests the admin commands end to end on a test server. Each test starts a fresh server in its own
 * temporary directory, joins players and dispatches commands as they would be typed. It then
 * compares the exact lines received, colour codes included. Alice, joined with true, may run the
 * commands, while Bob, joined with false, is refused. The tests cover the /lag subcommands, tab
 * completion, /anticheat, /xray, the refusals and the usage messages.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /lag, its completion, /anticheat and /xray, dispatched as players do. */
class CommandsTest {

    @TempDir
    Path dir;

    /**
     * The setup shared by most tests: a server in the per-test directory whose only override sets
     * general.welcome-message to an empty string.
     */
    private TestServer server() throws Exception {
        return TestServer.start(dir, Map.of("general.welcome-message", ""));
    }

    /** What the player is sent by this command. */
    private static List<String> run(TestServer s, Player p, String command) {
        // Returns only the lines added by this dispatch. The size before the call marks where they
        // start, and the copy stops later messages from changing the result.
        int before = p.getReceived().size();
        s.server.dispatchCommand(p, command);
        return List.copyOf(p.getReceived().subList(before, p.getReceived().size()));
    }

    private static List<String> tab(TestServer s, CommandSender sender, String... args) {
        // Goes through the registered lag command, so the completions come from LagTabCompleter as
        // registered, permission check included.
        return s.server.findCommand("lag").tabComplete(sender, "lag", args);
    }

    private Item drop(TestServer s) {
        return s.world.dropItem(new Location(s.world, 3, 64, 3), new ItemStack(Material.DIRT));
    }

    private Entity spawn(TestServer s, EntityType type) {
        return s.world.spawnEntity(new Location(s.world, 5, 64, 5), type);
    }

    @Test
    void statusCountsTheLiveServer() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true);
            spawn(s, EntityType.ZOMBIE);
            spawn(s, EntityType.CREEPER);
            spawn(s, EntityType.COW);
            drop(s);
            String status = String.join("\n", run(s, alice, "lag status"));
            // The total of 5 includes Alice herself: 2 hostiles, 1 cow and 1 dropped item make 4.
            assertTrue(status.contains("Entités: §e5 §7(hostiles §c2§7, animaux §a1§7, items §e1§7)"), status);
            assertTrue(status.contains("Chunks chargés: §e" + s.world.getLoadedChunks().length + " "), status);
        }
    }

    @Test
    void clearRemovesItemsAndForceRemovesMonsters() throws Exception {
        // auto-clean.remove-mobs is off, so a plain clear leaves the zombie and only clear force
        // removes it.
        try (TestServer s = TestServer.start(dir, Map.of("auto-clean.remove-mobs", false))) {
            Player alice = s.server.join("Alice", true);
            Item item = drop(s);
            Entity zombie = spawn(s, EntityType.ZOMBIE);
            // The clean broadcasts its result, and that broadcast is the first line Alice
            // receives, with 1 item and 0 mobs.
            assertTrue(run(s, alice, "lag clear").get(0).contains("Items: §e1 §7| Mobs: §e0"));
            assertTrue(item.isDead());
            assertFalse(zombie.isDead());
            assertTrue(run(s, alice, "lag clear force").get(0).contains("Mobs: §e1"));
            assertTrue(zombie.isDead());
        }
    }

    @Test
    void toggleSavesTheModuleAndRestartsItsTasks() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true);
            s.ticks(20);
            // A boss bar is shown to Alice after 20 ticks, and none are left after auto-clean is
            // switched off. Together these show that the toggle stopped and restarted the tasks.
            assertTrue(s.server.getBossBars().stream().anyMatch(b -> b.getPlayers().contains(alice)));
            // The mixed-case module name is accepted and echoed lower-cased. Auto-clean was on, so
            // the toggle turns it off.
            assertEquals(List.of("§8[§6AntiLag§8] §7Module §eauto-clean §cdésactivé§7."), run(s, alice, "lag toggle Auto-Clean"));
            assertTrue(s.server.getBossBars().stream().allMatch(b -> b.getPlayers().isEmpty()));
            // Reading config.yml back from disk checks that the setter saved the value to the file
            // and did not only change it in memory.
            FileConfiguration saved = new FileConfiguration();
            saved.load(dir.resolve("plugins/AntiLag/config.yml").toFile());
            assertFalse(saved.getBoolean("auto-clean.enabled", true));
        }
    }

    @Test
    void chunksRamAndRedstoneAnswer() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true);
            int loaded = s.world.getLoadedChunks().length;
            assertTrue(run(s, alice, "lag chunks").contains("§7world: §e" + loaded + " chunks"));
            // /lag ram unloads the chunks away from players before the GC.
            assertTrue(run(s, alice, "lag ram").get(0).startsWith("§8[§6AntiLag§8] §aOptimisation RAM terminée"));
            int left = s.world.getLoadedChunks().length;
            // /lag ram must leave fewer chunks loaded. The next listing's unloaded counter must
            // equal loaded - left.
            assertTrue(left < loaded);
            assertEquals(List.of("§8[§6AntiLag§8] §eChunks chargés :", "§7world: §e" + left + " chunks",
                    "§7View: §e6 §7| Simulation: §e4 §7| Déchargés: §e" + (loaded - left)), run(s, alice, "lag chunks"));

            // Clock threshold 20: the 21st change in a tick blocks the position, the next 4 are blocked too.
            Block block = s.world.getBlockAt(1, 64, 1);
            assertEquals(20, s.server.pulseRedstone(block, 25));
            assertEquals(List.of("§8[§6AntiLag§8] §7Redstone: §e5 §7signaux bloqués, §e1 §7horloges détectées"), run(s, alice, "lag redstone"));
            // One tick later the position is still blocked: a single pulse lets 0 changes through.
            // After lag redstone clear, the same pulse lets 1 through.
            s.ticks(1);
            assertEquals(0, s.server.pulseRedstone(block, 1));
            assertEquals(List.of("§8[§6AntiLag§8] §aPositions redstone débloquées."), run(s, alice, "lag redstone clear"));
            assertEquals(1, s.server.pulseRedstone(block, 1));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true), bob = s.server.join("Bob", false);
            // An empty prefix returns every subcommand, in SUB_COMMANDS order.
            assertEquals(List.of("help", "status", "clear", "reload", "toggle", "chunks", "ram", "redstone"), tab(s, alice, ""));
            // An upper-case R still matches, because the typed text is lower-cased before
            // comparing.
            assertEquals(List.of("reload", "ram", "redstone"), tab(s, alice, "R"));
            assertEquals(List.of("auto-clean", "entity-limits", "tps-control", "chunks", "redstone", "mob-stacking", "alerts"),
                    tab(s, alice, "toggle", ""));
            assertEquals(List.of("mob-stacking"), tab(s, alice, "toggle", "m"));
            assertEquals(List.of("force"), tab(s, alice, "clear", ""));
            assertEquals(List.of("clear"), tab(s, alice, "redstone", "c"));
            assertEquals(List.of(), tab(s, alice, "status", ""));
            // A third argument gets nothing, even after a valid module.
            assertEquals(List.of(), tab(s, alice, "toggle", "alerts", ""));
            // Bob lacks the permission and gets no completions at all.
            assertEquals(List.of(), tab(s, bob, ""));
        }
    }

    @Test
    void anticheatListsPlayersByVlUntilTheAntiCheatIsGone() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true);
            s.server.join("Bob", false);
            s.server.join("Carl", false);
            // acvl sets the VL and CPS that /anticheat later reads: Carl 5 VL and 12 CPS, Bob 30
            // VL and 9 CPS.
            s.server.dispatchCommand(s.server.getConsoleSender(), "acvl Carl 5 12");
            s.server.dispatchCommand(s.server.getConsoleSender(), "acvl Bob 30 9");
            // Sorted by VL: Bob at 30 is DANGER because 30 is the lowest DANGER value, Carl at 5
            // is SUSPECT, and Alice, left at 0, is CLEAN and last.
            assertEquals(List.of("§8[§6AntiLag§8] §eJoueurs suivis par AntiCheatAdvanced :",
                    "§bBob §8| §cDANGER §7(30 VL) §8| §e9 CPS",
                    "§bCarl §8| §eSUSPECT §7(5 VL) §8| §e12 CPS",
                    "§bAlice §8| §aCLEAN §7(0 VL) §8| §e0 CPS"), run(s, alice, "anticheat"));

            // The disabled plugin is still found by name, so this reaches the isEnabled branch of
            // the check.
            s.server.getPluginManager().disablePlugin(s.server.getPluginManager().getPlugin("AntiCheatAdvanced"));
            assertEquals(List.of("§8[§6AntiLag§8] §cAntiCheatAdvanced non disponible."), run(s, alice, "anticheat"));
        }
    }

    @Test
    void xrayListsOresWithAmounts() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true), bob = s.server.join("Bob", false);
            bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 4), new ItemStack(Material.COBBLESTONE, 10));
            // DIAMOND and COBBLESTONE are not ores, so Bob counts as carrying none.
            assertEquals(List.of("§8[§6AntiLag§8] §bBob §7ne porte aucun minerai."), run(s, alice, "xray Bob"));
            bob.getInventory().addItem(new ItemStack(Material.ANCIENT_DEBRIS, 1), new ItemStack(Material.DIAMOND_ORE, 3),
                    new ItemStack(Material.IRON_ORE, 7), new ItemStack(Material.DIAMOND_ORE, 2));
            // The two DIAMOND_ORE stacks add up to 5. The lines follow Material's declaration
            // order, not the order in which the stacks were added, and the lower-case name bob
            // still finds Bob.
            assertEquals(List.of("§8[§6AntiLag§8] §eMinerais portés par §bBob §e:", "§7- §fIRON_ORE §7x§e7",
                    "§7- §fDIAMOND_ORE §7x§e5", "§7- §fANCIENT_DEBRIS §7x§e1"), run(s, alice, "xray bob"));
        }
    }

    @Test
    void refusalsAndUsage() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true), bob = s.server.join("Bob", false);
            // Every admin command refuses Bob with the same single line from LagCommand.refused,
            // even /xray with a valid target.
            for (String command : List.of("lag status", "dashboard", "anticheat", "xray Alice")) {
                assertEquals(List.of("§8[§6AntiLag§8] §cVous n'avez pas la permission d'utiliser cette commande."), run(s, bob, command));
            }
            for (String command : List.of("lag", "lag nimporte")) {
                List<String> help = run(s, alice, command);
                // Eight lines, the header and seven usage lines, both for no argument and for an
                // unknown one.
                assertEquals(8, help.size());
                assertEquals("§8[§6AntiLag§8] §eCommandes disponibles :", help.get(0));
            }
            String usage = "§8[§6AntiLag§8] §cUsage: /lag toggle <auto-clean|entity-limits|tps-control|chunks|redstone|mob-stacking|alerts>";
            // A missing module and an unknown one both get the usage line listing all seven
            // modules.
            assertEquals(List.of(usage), run(s, alice, "lag toggle"));
            assertEquals(List.of(usage), run(s, alice, "lag toggle lumiere"));
            assertEquals(List.of("§8[§6AntiLag§8] §cUsage: /xray <joueur>"), run(s, alice, "xray"));
            assertEquals(List.of("§8[§6AntiLag§8] §cJoueur §eNobody §cintrouvable ou hors ligne."), run(s, alice, "xray Nobody"));
        }
    }
}
