/*
 * Checks the plug-in's life cycle: the default config written on first enable, with a random
 * dashboard token kept across restarts, removal of every task it owns when the server shuts down,
 * the welcome message, and reload keeping the websocket link to a local WebSide working in both
 * directions.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.web.WebSide;

class PluginLifecycleTest {

    @TempDir
    Path dir;

    @Test
    void enableWritesDefaultConfigWithTokenKeptOnNextStart() throws Exception {
        // The token is read from the file written in the first run and compared in a second run on
        // the same folder, so it is kept rather than generated again.
        String token;
        try (TestServer s = TestServer.start(dir, Map.of())) {
            assertTrue(s.plugin().isEnabled());
            assertTrue(s.logged("AntiLag v2.0.0 activé !"));
            assertEquals(100, s.server.getMaxPlayers());
            FileConfiguration saved = new FileConfiguration();
            saved.load(dir.resolve("plugins/AntiLag/config.yml").toFile());
            token = saved.getString("dashboard.secret-token");
            // Sixteen letters or digits, read straight from the saved config file.
            assertTrue(token.matches("[A-Za-z0-9]{16}"), token);
            assertEquals(token, s.plugin().getDashboardToken());
        }
        try (TestServer s = TestServer.start(dir, Map.of())) {
            assertEquals(token, s.plugin().getDashboardToken());
        }
    }

    @Test
    void disableEndsEveryTaskAndSaysSo() throws Exception {
        // No try-with-resources here, because the checks must run after close.
        TestServer s = TestServer.start(dir, Map.of());
        AntiLagPlugin plugin = s.plugin();
        s.ticks(5);
        s.close();
        assertTrue(s.logged("AntiLag désactivé."));
        assertTrue(Bukkit.getScheduler().getPendingTasks().stream().noneMatch(t -> t.getOwner() == plugin));
    }

    @Test
    void welcomeMessageOnJoinAndNoneWhenEmpty() throws Exception {
        // The & codes turn into § colour codes and %player% becomes the joining player's name.
        try (TestServer s = TestServer.start(dir, Map.of("general.welcome-message", "&aSalut %player% !"))) {
            assertEquals("§aSalut Bob !", s.server.join("Bob", false).getReceived().get(0));
            // An empty message, saved and reloaded, means no message at all, not an empty line.
            s.plugin().getConfig().set("general.welcome-message", "");
            s.plugin().saveConfig();
            s.plugin().reloadPlugin();
            assertTrue(s.server.join("Eve", false).getReceived().isEmpty());
        }
    }

    @Test
    void reloadTellsPlayersAndKeepsTheWebSyncGoing() throws Exception {
        WebSide web = new WebSide(0, 0, null);
        web.start();
        try (TestServer s = TestServer.start(dir, Map.of("dashboard.ws-url", "ws://127.0.0.1:" + web.wsPort()))) {
            Player op = s.server.join("Alice", true);
            s.tickUntil("un premier envoi", () -> !web.payloads().isEmpty());
            s.server.dispatchCommand(s.server.getConsoleSender(), "lag reload");
            // Cleared after the reload, so the next payload proves the sync restarted.
            web.payloads().clear();
            s.tickUntil("un envoi après /lag reload", () -> !web.payloads().isEmpty());
            // An action sent from the web side changes the max players, so messages in the other
            // direction also still arrive after the reload.
            web.console("max 42");
            s.tickUntil("l'action reçue après /lag reload", () -> s.server.getMaxPlayers() == 42);

            // A full server reload tells the joined operator that the plug-in was enabled again.
            s.server.reload();
            assertTrue(op.getReceived().stream().anyMatch(m -> m.contains("Plugin d'optimisation (V2) activé")));
        } finally {
            web.stop();
        }
    }
}
