/*
 * Tests /dashboard and the live sync against a local web side that is started before each test and
 * stopped after it. The tests cover the snapshot upload, the page being served and its deletion
 * once expired, uploads that are refused or redirected, and the websocket sync. That sync carries
 * stats and chat out and runs the chat, command and max-player actions that come back. Each server
 * points its upload, delete, base and websocket URLs at that web side, with a TTL of zero hours.
 */
package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import stub.web.WebSide;

/** /dashboard and the live sync, against the stand-in web side. */
class DashboardTest {

    @TempDir
    Path dir;

    WebSide web;
    String site;

    @BeforeEach
    void startWebSide() throws Exception {
        web = new WebSide(0, 0, null);
        web.start();
        site = "http://127.0.0.1:" + web.httpPort() + "/";
    }

    @AfterEach
    void stopWebSide() {
        web.stop();
    }

    private TestServer server() throws Exception {
        // ttl-hours is 0, so the uploaded snapshot counts as expired when the cleanup looks at it.
        return TestServer.start(dir, Map.of("dashboard.upload-url", site + "upload.php", "dashboard.base-url", site,
                "dashboard.delete-url", site + "delete.php", "dashboard.ttl-hours", 0,
                "dashboard.ws-url", "ws://127.0.0.1:" + web.wsPort()));
    }

    private static String lastMessage(Player p) {
        // The polls below check the last line received, because the asynchronous command replies
        // after the dispatch has returned.
        return p.getReceived().get(p.getReceived().size() - 1);
    }

    @Test
    void snapshotUploadedServedThenDeletedOnceExpired() throws Exception {
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true);
            s.server.dispatchCommand(alice, "dashboard");
            // The URL arrives only once the asynchronous upload is done, so the test ticks until
            // some received line contains it.
            s.tickUntil("l'URL du snapshot", () -> alice.getReceived().stream().anyMatch(m -> m.contains(site + "dashboard-")));
            // The regex cuts out the link: the base URL, then dashboard-, then six lower-case
            // letters or digits, then .html.
            String url = alice.getReceived().stream().filter(m -> m.contains(site)).findFirst().orElseThrow()
                    .replaceAll(".*(" + site + "dashboard-[a-z0-9]{6}\\.html).*", "$1");
            String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
            // Fetching the link checks that the page is really served and contains the player name
            // and a row for the world.
            assertTrue(page.contains("Server Dashboard") && page.contains("Alice") && page.contains("<td>world</td>"), page);

            // The snapshot cleanup goes on after a reload, and deletes the expired snapshot.
            s.server.dispatchCommand(s.server.getConsoleSender(), "lag reload");
            // 12000 ticks are run before polling. The test then waits until the web side holds no
            // file and checks that exactly one deletion was made.
            s.ticks(12000);
            s.tickUntil("la suppression du snapshot expiré", () -> web.files().isEmpty());
            assertEquals(1, web.deleted().size());
        }
    }

    @Test
    void uploadRefusedOrRedirectedIsReported() throws Exception {
        // A second web side with another token rejects the upload, and the reply reports HTTP 403.
        WebSide strict = new WebSide(0, 0, "un-autre-token");
        strict.start();
        try (TestServer s = server()) {
            Player alice = s.server.join("Alice", true);
            s.plugin().getConfig().set("dashboard.upload-url", "http://127.0.0.1:" + strict.httpPort() + "/upload.php");
            s.server.dispatchCommand(alice, "dashboard");
            s.tickUntil("le refus", () -> lastMessage(alice).contains("HTTP 403"));

            // old-upload.php answers with a redirect that is reported as "Redirection 302".
            // Neither web side ends up with a file.
            s.plugin().getConfig().set("dashboard.upload-url", site + "old-upload.php");
            s.server.dispatchCommand(alice, "dashboard");
            s.tickUntil("la redirection", () -> lastMessage(alice).contains("Redirection 302"));
            assertTrue(web.files().isEmpty() && strict.files().isEmpty());
        } finally {
            strict.stop();
        }
    }

    @Test
    void liveSyncSendsStatsAndChatAndRunsActions() throws Exception {
        try (TestServer s = server()) {
            Player bob = s.server.join("Bob", false);
            // Waits until the web side has seen an authentication naming survival, and only then
            // sends chat.
            s.tickUntil("l'authentification", () -> web.auths().contains("survival"));
            s.server.chat(bob, "salut la compagnie");
            s.tickUntil("le chat dans un envoi", () -> web.payloads().stream().anyMatch(p -> p.toString().contains("salut la compagnie")));
            JsonObject stats = web.payloads().get(web.payloads().size() - 1).getAsJsonObject("stats");
            assertEquals(1, stats.get("players_online").getAsInt());
            int sent = web.payloads().size();
            s.tickUntil("deux envois de plus", () -> web.payloads().size() >= sent + 2);
            // After two more sends the chat line has still appeared only once, because
            // drainMessages empties the queue at the first send.
            assertEquals(1, web.payloads().stream().filter(p -> p.toString().contains("salut la compagnie")).count());

            // Actions typed on the web console: chat reaches players with an Admin prefix, cmd
            // runs a command (the dropped item dying shows that /lag clear ran), and max sets the
            // player limit.
            web.console("chat Bonjour à tous");
            s.tickUntil("le message admin", () -> bob.getReceived().contains("§8[§cAdmin§8] §fBonjour à tous"));
            Item item = s.world.dropItem(new Location(s.world, 3, 64, 3), new ItemStack(Material.DIRT));
            web.console("cmd lag clear");
            s.tickUntil("la commande", item::isDead);
            web.console("max 42");
            s.tickUntil("les slots", () -> s.server.getMaxPlayers() == 42);
            // The command action also produces a system line, and that line comes back in a later
            // payload.
            s.tickUntil("les lignes système", () -> web.payloads().stream().anyMatch(p -> p.toString().contains("Commande exécutée: /lag clear")));

            // Text that is not valid JSON must show up in the log as a parse error for the WS
            // message.
            web.console("{pas du json");
            s.tickUntil("l'erreur de message", () -> s.logged("Erreur parsing message WS"));
        }
    }
}
