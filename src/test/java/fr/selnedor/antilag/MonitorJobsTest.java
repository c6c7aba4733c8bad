/*
 * Checks TPS measurement and the alerts built on it, slowing the server by adding delay to each
 * tick. The slowSecond helper makes one reading fall low; the tests then check the current,
 * average and lowest TPS values, staff alerts as action bar or chat with their repeat interval,
 * and the webhook post, which a local WebSide receives. A player joined with the flag set is the
 * one expected to get alerts, while the other player should get nothing.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.selnedor.antilag.monitor.TPSMonitor;
import stub.web.WebSide;

/** TPS measure, staff alerts and the Discord alert, through the tasks the plug-in schedules. */
class MonitorJobsTest {

    @TempDir
    Path dir;

    /** From just after a TPS reading (every 20 ticks): 15 ticks of ≥ 100 ms, so the next reading is ≤ 20 000 / 1500 ≈ 13.3. */
    private static void slowSecond(TestServer s) {
        s.server.setExtraTickMillis(100);
        s.ticks(15);
        s.server.setExtraTickMillis(0);
        // The 5 normal ticks bring the span to 20, so the reading falls right when the helper
        // returns.
        s.ticks(5);
    }

    @Test
    void slowTicksLowerTpsAverageAndLowest() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of())) {
            TPSMonitor tps = s.plugin().getTpsMonitor();
            s.ticks(20);
            // Reading taken at full speed, used as the baseline for the average.
            double first = tps.getTPS();
            slowSecond(s);
            double slow = tps.getTPS();
            assertTrue(slow < 13.4, "TPS " + slow);
            // The average covers both readings so far, for example 20 and 13 give 16.5.
            assertEquals((first + slow) / 2, tps.getAverageTPS(), 0.01);
            s.ticks(20);
            // A normal second raises the current TPS, while the lowest value keeps the slow
            // reading.
            assertTrue(tps.getTPS() > slow, "TPS " + tps.getTPS());
            assertEquals(slow, tps.getLowestTPS());
        }
    }

    @Test
    void lowTpsAlertReachesStaffOnlyThenWaitsForTheInterval() throws Exception {
        // A threshold of 21 makes a full-speed TPS of 20 low, but not critical.
        try (TestServer s = TestServer.start(dir, Map.of("tps-control.low-tps-threshold", 21,
                "alerts.alert-interval", 3600, "general.welcome-message", ""))) {
            Player alice = s.server.join("Alice", true), bob = s.server.join("Bob", false);
            // The empty welcome message leaves the alert as the only message received: an action
            // bar carrying ATTENTION but not CRITIQUE.
            s.ticks(40);
            assertEquals(1, alice.getReceived().size());
            assertTrue(alice.getReceived().get(0).startsWith("[ACTION_BAR] ") && alice.getReceived().get(0).contains("ATTENTION"),
                    alice.getReceived().get(0));
            assertFalse(alice.getReceived().get(0).contains("CRITIQUE"));
            // Four more low readings pass inside the 3600 interval without a second alert.
            s.ticks(80);
            assertEquals(1, alice.getReceived().size(), "pendant alert-interval");

            // Changed in memory and applied with the config manager's reload; the next alert then
            // goes to chat with the prefix, and the non-staff player still gets nothing.
            s.plugin().getConfig().set("alerts.alert-interval", 0);
            s.plugin().getConfig().set("alerts.alert-type", "CHAT");
            s.plugin().getConfigManager().reload();
            s.ticks(40);
            assertEquals(2, alice.getReceived().size());
            assertTrue(alice.getReceived().get(1).startsWith("§8[§6AntiLag§8] §e§lATTENTION §7TPS:"), alice.getReceived().get(1));
            assertTrue(bob.getReceived().isEmpty(), bob.getReceived().toString());
        }
    }

    @Test
    void criticalTpsAndHighRamAlertsGoOutTogether() throws Exception {
        // A RAM threshold of 0 makes any memory use count as high.
        try (TestServer s = TestServer.start(dir, Map.of("alerts.ram-threshold", 0))) {
            Player alice = s.server.join("Alice", true);
            s.ticks(20);
            slowSecond(s);
            // One slow reading sends both action bars in order: critical TPS first, then memory.
            List<String> bar = alice.getReceived().stream().filter(m -> m.startsWith("[ACTION_BAR] ")).toList();
            assertEquals(2, bar.size(), bar.toString());
            assertTrue(bar.get(0).contains("CRITIQUE") && bar.get(1).contains("MÉMOIRE"), bar.toString());
        }
    }

    @Test
    void lowTpsAlertPostsTheWebhookOnlyWithAnUrl() throws Exception {
        // A local WebSide records the webhook posts so their embeds can be inspected.
        WebSide web = new WebSide(0, 0, null);
        web.start();
        try (TestServer s = TestServer.start(dir, Map.of("tps-control.low-tps-threshold", 21,
                "discord-alerts.tps-threshold", 21, "alerts.alert-interval", 0))) {
            // The first alert fires while no URL is set.
            s.ticks(40);
            // The URL is set only in memory, without reload, and the next alert still posts, so
            // the URL is read each time an alert is sent.
            s.plugin().getConfig().set("discord-alerts.webhook-url", "http://127.0.0.1:" + web.httpPort() + "/webhook");
            s.ticks(40);
            // The post comes from another thread, so the test polls instead of counting ticks.
            s.tickUntil("l'embed", () -> !web.embeds().isEmpty());
            assertEquals("Baisse de Performance (TPS)", web.embeds().get(0).get("title").getAsString());
            assertTrue(web.embeds().get(0).get("description").getAsString().contains("**TPS:** 20"));
            // The alert at tick 40, without URL, neither posted nor failed.
            assertEquals(1, web.embeds().size());
            assertFalse(s.logged("[Discord]"));
        } finally {
            web.stop();
        }
    }
}
