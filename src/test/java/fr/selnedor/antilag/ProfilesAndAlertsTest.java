/*
 * Checks the MariaDB player-profile store and the webhook alerts, with a local WebSide acting as
 * dashboard API, websocket and webhook endpoint. The profile test uses a table prefix unique to
 * the run, reads rows directly over JDBC with the column helper, edits them, and checks they are
 * read back on the next join and reach the dashboard. The second test checks the staff-login embed
 * and the anticheat VL alerts with their repeat rule.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import stub.web.WebSide;

/** Player profiles in MariaDB (started by .ci/run), and the Discord webhook. */
class ProfilesAndAlertsTest {

    @TempDir
    Path dir;

    /**
     * Table and column names cannot be bound parameters, so they are joined into the SQL text, and
     * only the uuid is bound. Returns the first column of the first row, or null when there is no
     * row.
     */
    private static String column(String prefix, String table, String column, String where, String uuid) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/antilag", "antilag", "antilag");
             PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + prefix + table + " WHERE " + where + " = ?")) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void profileSavedToMariaDbAndReadBack() throws Exception {
        // The nanoTime prefix gives each run fresh tables in the shared database.
        String prefix = "t" + System.nanoTime() + "_";
        WebSide web = new WebSide(0, 0, null);
        web.start();
        Map<String, Object> settings = new HashMap<>(Map.of("mysql.enabled", true, "mysql.username", "antilag",
                "mysql.password", "antilag", "mysql.table-prefix", prefix,
                "dashboard.api-url", "http://127.0.0.1:" + web.httpPort() + "/api.php", "dashboard.ws-url", "ws://127.0.0.1:" + web.wsPort()));
        try (TestServer s = TestServer.start(dir, settings)) {
            AntiLagPlugin plugin = s.plugin();
            Player bob = s.server.join("Bob", false);
            String uuid = bob.getUniqueId().toString();
            bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            // This chat line later shows up in the profile history sent to the dashboard.
            s.server.chat(bob, "bonjour");
            s.server.quit(bob);
            // The row is written after the quit, not at once, so the test polls; query turns
            // errors, such as a table not created yet, into null so polling goes on.
            s.tickUntil("la ligne du joueur", () -> query(() -> column(prefix, "players", "first_join", "uuid", uuid)) != null);
            assertEquals("Bob", column(prefix, "players", "name", "uuid", uuid));
            assertEquals("127.0.0.1", column(prefix, "players", "last_ip", "uuid", uuid));
            assertTrue(column(prefix, "players", "inventory", "uuid", uuid).contains("3x DIAMOND"));

            // Read back on the next join (then sent to the dashboard with the next change); a VL rise is a sanction.
            // First join 10 days ago and 3 hours played give a trust score of 20 + 20 + 15.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/antilag", "antilag", "antilag");
                 PreparedStatement ps = c.prepareStatement("UPDATE " + prefix + "players SET first_join = ?, playtime = ?")) {
                // first_join and playtime are in seconds: now minus 10 days, and 3 hours.
                ps.setLong(1, System.currentTimeMillis() / 1000L - 10 * 86400L);
                ps.setLong(2, 3 * 3600L);
                ps.executeUpdate();
            }
            Player again = s.server.join("Bob", false);
            s.tickUntil("l'historique relu", () -> {
                // Each poll clicks the inventory, so a change is always pending for the next
                // dashboard send.
                s.server.clickInventory(again);
                return web.profiles().stream().anyMatch(p -> p.has(uuid) && p.get(uuid).toString().contains("bonjour"));
            });
            // Raising the VL to 12 must record a sanction whose reason mentions 12 VL.
            s.server.dispatchCommand(s.server.getConsoleSender(), "acvl Bob 12 7");
            s.tickUntil("la sanction", () -> query(() -> column(prefix, "sanctions", "reason", "player_uuid", uuid)) != null);
            assertTrue(column(prefix, "sanctions", "reason", "player_uuid", uuid).contains("12 VL"));
            s.tickUntil("l'ancienneté relue", () -> web.payloads().toString().contains("\"trust\":55"));
            // After shutdown, asking for a connection throws, so closing the server also closes
            // the database access.
            s.close();
            assertThrows(SQLException.class, () -> plugin.getMySQLManager().getConnection());
        } finally {
            web.stop();
        }
    }

    /**
     * Unlike Supplier, this interface may throw SQLException, which query catches.
     */
    private interface Query { String get() throws SQLException; }

    private static String query(Query q) {
        try {
            return q.get();
        } catch (SQLException e) {
            return null;
        }
    }

    @Test
    void staffLoginAndAnticheatVlPostTheWebhook() throws Exception {
        WebSide web = new WebSide(0, 0, null);
        web.start();
        String site = "http://127.0.0.1:" + web.httpPort() + "/";
        // Webhook and API share the one local server.
        try (TestServer s = TestServer.start(dir, Map.of("discord-alerts.webhook-url", site + "webhook", "dashboard.api-url", site + "api.php"))) {
            s.server.join("Bob", false);
            s.server.join("Alice", true);
            // Only the staff join produces a "Connexion Staff" embed; 40 more ticks confirm it is
            // not sent twice.
            s.tickUntil("l'embed", () -> web.embeds().toString().contains("Connexion Staff"));
            s.ticks(40);
            assertEquals(1, embeds(web, "Connexion Staff").size());
            assertTrue(embeds(web, "Connexion Staff").get(0).get("description").getAsString().contains("**Alice**"));

            // From vl-threshold (50) on, then again only 50 VL higher than the last alert.
            s.server.dispatchCommand(s.server.getConsoleSender(), "acvl Bob 60 9");
            s.tickUntil("l'alerte anticheat", () -> embeds(web, "Alerte Anti-Cheat").size() == 1);
            s.server.dispatchCommand(s.server.getConsoleSender(), "acvl Bob 80 9");
            s.tickUntil("la sanction à 80 VL", () -> web.profiles().toString().contains("80 VL"));
            s.server.dispatchCommand(s.server.getConsoleSender(), "acvl Bob 110 9");
            s.tickUntil("la deuxième alerte", () -> embeds(web, "Alerte Anti-Cheat").size() == 2);
            assertTrue(embeds(web, "Alerte Anti-Cheat").get(1).get("description").getAsString().contains("**Bob** a atteint **110 VL**"));
        } finally {
            web.stop();
        }
    }

    /**
     * Keeps only the embeds whose title matches exactly.
     */
    private static List<JsonObject> embeds(WebSide web, String title) {
        return web.embeds().stream().filter(e -> e.get("title").getAsString().equals(title)).toList();
    }
}
