/*
 * Builds a self-contained HTML status page and uploads it as a multipart POST to a configured
 * endpoint, returning the public link. The page draws on the plugin's monitors, the online
 * players, the worlds and, through reflection, another plugin's per-player violation data. The
 * constructor immediately starts an asynchronous repeating sweep. generateAndUpload records each
 * successful upload's random id and creation time in a concurrent in-memory map. The sweep asks a
 * configured delete endpoint to remove entries older than the TTL. HTML building is handed to the
 * main server thread, while the network calls run on the caller's thread or in the async timer;
 * stop cancels the timer.
 */
package fr.selnedor.antilag.dashboard;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.entity.EntityManager;
import fr.selnedor.antilag.monitor.TPSMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gère la génération des snapshots HTML et la politique de stockage 24h.
 *
 * ══════════════════════════════════════════════════════════════════════
 * POLITIQUE DE SÉCURITÉ & INTIMITÉ :
 * - Chaque snapshot a un ID aléatoire (6 chars) dans le nom de fichier
 * - Le lien expire automatiquement après 24h (TTL configurable)
 * - Une tâche de nettoyage tourne toutes les 10 minutes et supprime les
 * anciens fichiers en ligne via l'API PHP
 * - Aucun nom de serveur en clair dans le nom de fichier
 * ══════════════════════════════════════════════════════════════════════
 */
public class DashboardManager {

    /**
     * Source of the configuration, the monitors and managers read by buildHtml, the logger, and
     * the owner passed to every scheduler call.
     */
    private final AntiLagPlugin plugin;

    /**
     * Map des snapshots actifs : id → timestamp de création (ms)
     */
    private final Map<String, Long> activeSnapshots = new ConcurrentHashMap<>();

    /**
     * Handle of the repeating cleanup timer, kept so stop can cancel it; it is null again after
     * stop.
     */
    private BukkitTask cleanupTask;

    /**
     * The cleanup timer is scheduled as soon as the object exists, so stop must be called to end
     * it when the plugin shuts down.
     */
    public DashboardManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
        startCleanupTask();
    }

    /**
     * Génère le HTML et l'uploade via le script PHP.
     *
     * @return l'URL publique du snapshot
     */
    public String generateAndUpload() throws Exception {
        // The fallback keeps the value non-null, so the isEmpty check below only rejects a key
        // explicitly set to an empty string.
        String uploadUrl = plugin.getConfig().getString("dashboard.upload-url",
                "https://dashboard.example/upload.php");
        // The same token is sent twice, as the X-Dashboard-Token header and as the "token" form
        // field.
        String secretToken = plugin.getDashboardToken();
        String baseUrl = plugin.getConfig().getString("dashboard.base-url",
                "https://dashboard.example/");
        // The server id travels only as a form field; the uploaded file name carries just the
        // random id.
        String serverId = plugin.getServerId();

        // Only empty values are caught here; a value that is not a valid URL fails later at new
        // URL with a MalformedURLException.
        if (uploadUrl.isEmpty() || baseUrl.isEmpty())
            throw new IllegalStateException(
                    "dashboard.upload-url et dashboard.base-url ne sont pas configurés !");

        // ── ID aléatoire 6 caractères ──────────────────────────────────
        String snapshotId = generateShortId();
        // For an id of "k3x9q2" this gives "dashboard-k3x9q2.html"; deleteSnapshot rebuilds the
        // same pattern from the id, so both must change together.
        String filename = "dashboard-" + snapshotId + ".html";

        // ── Générer le HTML sur le thread principal ──
        String html;
        try {
            // callSyncMethod queues buildHtml on the main server thread and get blocks until it
            // finishes. This method must therefore run on an asynchronous thread, because on the
            // main thread get would wait for a task that only that same thread can run.
            html = plugin.getServer().getScheduler().callSyncMethod(plugin, () -> buildHtml(snapshotId)).get();
        } catch (Exception e) {
            // Interruption and any exception thrown inside buildHtml (wrapped by the Future) end
            // up here; only the message is kept and the cause is not attached.
            throw new IllegalStateException("Erreur lors de la génération du HTML: " + e.getMessage());
        }

        // Guards the upload below against a null result from the scheduled call.
        if (html == null) {
            throw new IllegalStateException("Erreur lors de la génération du HTML.");
        }

        // ── Upload multipart ───────────────────────────────────────────
        String boundary = "----DashboardBoundary" + System.currentTimeMillis();
        URL url = new URL(uploadUrl);
        // openConnection does not connect yet, so the method, timeouts and headers set next take
        // effect when getOutputStream is first called.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Connect and read each wait at most 8 s; a timeout surfaces as an exception from
        // getOutputStream or getResponseCode and propagates to the caller.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        // The boundary declared here must match the delimiter lines written into the body, which
        // all use the same variable.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("X-Dashboard-Token", secretToken);

        // The writer auto-flushes and wraps os; closing both at the end of this block finishes the
        // request body before getResponseCode is read.
        try (OutputStream os = conn.getOutputStream();
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {

            // Each text part follows the same layout: "--" plus the boundary, CRLF, one
            // Content-Disposition header, an empty line, the value and a final CRLF.
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"token\"").append("\r\n");
            writer.append("\r\n");
            writer.append(secretToken).append("\r\n");

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"server\"").append("\r\n");
            writer.append("\r\n");
            writer.append(serverId).append("\r\n");

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"filename\"").append("\r\n");
            writer.append("\r\n");
            writer.append(filename).append("\r\n");

            writer.append("--").append(boundary).append("\r\n");
            // The file part names the same filename as the "filename" field and declares UTF-8
            // HTML so the receiver can store it as a page.
            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(filename).append("\"").append("\r\n");
            writer.append("Content-Type: text/html; charset=UTF-8").append("\r\n");
            writer.append("\r\n");
            // The writer buffers text, so it must be flushed before raw bytes go to os; otherwise
            // the part headers above would reach the stream after the HTML.
            writer.flush();
            // The page is written as UTF-8 bytes straight to the socket stream, bypassing the
            // writer.
            os.write(html.getBytes(StandardCharsets.UTF_8));
            os.flush();

            // The CRLF closes the file part; the final delimiter is the boundary followed by "--",
            // which marks the end of the multipart body.
            writer.append("\r\n");
            writer.append("--").append(boundary).append("--").append("\r\n");
            writer.flush();
        }

        // getResponseCode waits for the server's reply and returns its status. For statuses of 400
        // and above, HttpURLConnection exposes the body only through getErrorStream.
        int responseCode = conn.getResponseCode();
        String responseBody = "";
        // getErrorStream returns null when there is no error body; InputStreamReader then throws,
        // and the empty catch leaves responseBody as "".
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream(),
                StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, so a multi-line error body appears as one line
            // in the exception message.
            while ((line = br.readLine()) != null)
                sb.append(line);
            responseBody = sb.toString();
        } catch (Exception ignored) {
        }

        // For a redirect status the upload is not retried. The exception carries the Location
        // header so the configured upload-url can be updated by hand.
        if (responseCode == 301 || responseCode == 302 || responseCode == 307 || responseCode == 308) {
            String newUrl = conn.getHeaderField("Location");
            throw new IOException(
                    "Redirection " + responseCode + " → Changez upload-url par : " + newUrl);
        } else if (responseCode != 200) {
            throw new IOException("HTTP " + responseCode + " : " + responseBody);
        }

        // ── Enregistrer le snapshot dans la map pour le cleanup ────────
        activeSnapshots.put(snapshotId, System.currentTimeMillis());
        // Reached only after a 200 response, so the id is tracked only for files the endpoint
        // accepted.
        plugin.getLogger().info("[Dashboard] Snapshot " + filename + " uploadé avec succès !");

        // A base of ".../dash" becomes ".../dash/", so the link reads
        // ".../dash/dashboard-k3x9q2.html"; a base already ending in "/" is used as is.
        String finalBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return finalBaseUrl + filename;
    }

    // ══════════════════════════════════════════════════════════════════
    // AUTO-CLEANUP — supprime les snapshots > TTL en ligne
    // ══════════════════════════════════════════════════════════════════
    private void startCleanupTask() {
        // Vérifie toutes les 10 minutes (12000 ticks)
        long interval = 12000L;
        // The first run comes one interval after scheduling, then one follows every interval. Each
        // run happens off the main thread, so it touches only the concurrent map, the
        // configuration and the network. The map's iterator supports remove and may or may not see
        // ids added by an upload during a sweep.
        cleanupTask = org.bukkit.Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The TTL is re-read at each run, so a changed ttl-hours applies from the next sweep.
            // The default 24 gives 86,400,000 ms, and 0 expires every entry older than 0 ms at the
            // next sweep.
            long ttlMs = plugin.getConfig().getLong("dashboard.ttl-hours", 24) * 3600_000L;
            long now = System.currentTimeMillis();

            Iterator<Map.Entry<String, Long>> it = activeSnapshots.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                // The comparison is strict, and sweeps are 10 minutes apart. A file therefore
                // stays online between ttl and roughly ttl plus 10 minutes; with 24 h, a snapshot
                // made just after a sweep is removed at the first sweep past 24 h.
                if (now - entry.getValue() > ttlMs) {
                    String id = entry.getKey();
                    try {
                        // Deletions run one after another inside the sweep, and each can block for
                        // up to 5 s to connect plus 5 s to read.
                        deleteSnapshot(id);
                        // The entry is dropped once deleteSnapshot succeeded or returned early; a
                        // failed deletion is tried again at the next check.
                        it.remove();
                    } catch (Exception e) {
                        // The failed entry stays in the map, so this warning repeats at every
                        // sweep until a deletion succeeds.
                        plugin.getLogger().warning(
                                "[Dashboard] Erreur suppression snapshot " + id + " : " + e.getMessage());
                    }
                }
            }
        }, interval, interval);
    }

    /**
     * Demande au serveur PHP de supprimer le fichier correspondant à l'ID.
     */
    private void deleteSnapshot(String snapshotId) throws Exception {
        // When delete-url is unset or empty, deleteSnapshot returns without any request and the
        // sweep still drops the entry, leaving the remote file in place.
        String deleteUrl = plugin.getConfig().getString("dashboard.delete-url", "");
        // This token is read directly from the dashboard.secret-token key with an empty default,
        // not through the plugin accessor used for uploads.
        String secretToken = plugin.getConfig().getString("dashboard.secret-token", "");
        // Must produce exactly the name generateAndUpload uploaded for the same id.
        String filename = "dashboard-" + snapshotId + ".html";

        if (deleteUrl.isEmpty())
            return;

        URL url = new URL(deleteUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // The body is sent as a form rather than multipart, and the token again goes in both the
        // header and the body.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("X-Dashboard-Token", secretToken);

        // The values are joined without percent-encoding; the filename holds only lowercase
        // letters, digits, '-' and '.'.
        String body = "token=" + secretToken + "&filename=" + filename;
        // Closing the stream ends the request body; the status below is read after it.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status code sends the request. Any status but 200 is an error, and the
        // deletion is tried again.
        int responseCode = conn.getResponseCode();
        // Any status other than 200 throws, so the sweep keeps the id and tries again at the next
        // check.
        if (responseCode != 200)
            throw new IOException("HTTP " + responseCode);
        plugin.getLogger().info("[Dashboard] Snapshot " + snapshotId + " supprimé (TTL expiré).");
    }

    /**
     * Only the timer is stopped; ids still in the map are neither deleted online nor saved, so
     * those files stay online.
     */
    public void stop() {
        // After the first call the field is null, so calling stop again does nothing.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // CONSTRUCTION DU HTML
    // ══════════════════════════════════════════════════════════════════
    private String buildHtml(String snapshotId) {
        // buildHtml reaches this point only through callSyncMethod, so it runs on the main thread,
        // where the Bukkit world, entity and player state read below may be accessed.
        TPSMonitor tps = plugin.getTpsMonitor();
        EntityManager.EntityStats entityStats = plugin.getEntityManager().getEntityStats();

        double currentTps = tps.getTPS();
        double avgTps = tps.getAverageTPS();
        double lowestTps = tps.getLowestTPS();
        int ramPercent = tps.getRamUsagePercent();
        long ramUsed = tps.getUsedRamMB();
        long ramMax = tps.getMaxRamMB();
        int chunks = plugin.getChunkManager().getTotalLoadedChunks();
        long redstoneBlocked = plugin.getRedstoneController().getTotalBlocked();
        long itemsCleaned = plugin.getEntityManager().getTotalItemsCleaned();
        long mobsCleaned = plugin.getEntityManager().getTotalMobsCleaned();
        int cleanCount = plugin.getEntityManager().getCleanCount();

        // Cutoffs at 18 and 15 TPS, shared with tpsStatus on the line after next, so both must
        // change together. For example, 19.5 gives green STABLE with a gauge of round(19.5 / 20 ×
        // 100) = 98 %, 16.2 gives yellow DÉGRADÉ, and 14.9 gives red CRITIQUE.
        String tpsColor = currentTps >= 18 ? "#4ade80" : currentTps >= 15 ? "#facc15" : "#f87171";
        // RAM colours run the other way: up to 60 % green, 61–80 % yellow, above 80 % red; the
        // same percentage also sets the gauge width.
        String ramColor = ramPercent <= 60 ? "#4ade80" : ramPercent <= 80 ? "#facc15" : "#f87171";
        String tpsStatus = currentTps >= 18 ? "STABLE" : currentTps >= 15 ? "DÉGRADÉ" : "CRITIQUE";
        // Formatted in the JVM's default time zone; a new SimpleDateFormat is built for each page.
        String generatedAt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        // The date, the badge and the footer all follow ttl-hours.
        long ttlHours = plugin.getConfig().getLong("dashboard.ttl-hours", 24);
        // Computed from the build time, slightly before the upload is recorded. The file is
        // actually removed at the first sweep after the TTL has passed, which can be up to 10
        // minutes later than shown.
        String expiresAt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis()
                        + ttlHours * 3600_000L));

        // AntiCheatAdvanced
        StringBuilder acRows = new StringBuilder();
        // The flag is set before the reflective calls. A failure after that point keeps any rows
        // already appended and skips the fallback row below.
        boolean acAvailable = false;
        try {
            // The other plugin is looked up by name and used only through reflection, so this
            // class compiles and runs without it.
            org.bukkit.plugin.Plugin acPlugin = org.bukkit.Bukkit.getPluginManager()
                    .getPlugin("AntiCheatAdvanced");
            if (acPlugin != null && acPlugin.isEnabled()) {
                acAvailable = true;
                // Method names are resolved at runtime; if one is missing, the
                // NoSuchMethodException lands in the empty catch at the end of this block.
                Object playerDataManager = acPlugin.getClass().getMethod("getPlayerDataManager").invoke(acPlugin);
                java.util.Collection<?> allData = (java.util.Collection<?>) playerDataManager
                        .getClass().getMethod("getAllData").invoke(playerDataManager);

                // Copying into a new list allows sorting without modifying the collection returned
                // by the other plugin.
                List<Object> sorted = new ArrayList<>(allData);
                // Sorts by total VL, highest first; for VLs 5, 40 and 0 the rows come out as 40,
                // 5, 0. A reflection failure makes the comparator report the pair as equal.
                sorted.sort((a, b) -> {
                    try {
                        int vlA = (int) a.getClass().getMethod("getTotalVl").invoke(a);
                        int vlB = (int) b.getClass().getMethod("getTotalVl").invoke(b);
                        return Integer.compare(vlB, vlA);
                    } catch (Exception e) {
                        return 0;
                    }
                });

                // With the other plugin present but no player data, a single full-width
                // placeholder row keeps the table from being empty.
                if (sorted.isEmpty()) {
                    acRows.append(
                            "<tr><td colspan='3' style='text-align:center;color:#6b7280;padding:20px;'>Aucun joueur en ligne</td></tr>");
                } else {
                    for (Object pd : sorted) {
                        int vl = (int) pd.getClass().getMethod("getTotalVl").invoke(pd);
                        // 0 VL is CLEAN in green, 1–29 SUSPECT in yellow, and 30 or more DANGER in
                        // red; a negative value would fall in the SUSPECT band.
                        String vlColor = vl == 0 ? "#4ade80" : vl < 30 ? "#facc15" : "#f87171";
                        String vlLabel = vl == 0 ? "CLEAN" : vl < 30 ? "SUSPECT" : "DANGER";
                        int cps = (int) pd.getClass().getMethod("getCps").invoke(pd);
                        org.bukkit.entity.Player p = (org.bukkit.entity.Player) pd.getClass().getMethod("getPlayer")
                                .invoke(pd);
                        // Appending "22" to the hex colour adds an alpha byte, so "#f87171"
                        // becomes the translucent background "#f8717122". Only the player name is
                        // escaped, because the other values are numbers or fixed labels.
                        acRows.append("<tr>")
                                .append("<td class='td-player'>").append(htmlEscape(p.getName())).append("</td>")
                                .append("<td><span class='badge' style='background:").append(vlColor)
                                .append("22;color:").append(vlColor).append(";border:1px solid ")
                                .append(vlColor).append(";'>").append(vlLabel).append(" (")
                                .append(vl).append(" VL)</span></td>")
                                .append("<td>").append(cps).append(" CPS</td>")
                                .append("</tr>");
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Covers both a missing or disabled plugin and an exception thrown before the flag was
        // set.
        if (!acAvailable)
            acRows.append(
                    "<tr><td colspan='3' style='text-align:center;color:#6b7280;padding:20px;'>AntiCheatAdvanced non disponible</td></tr>");

        // Joueurs en ligne
        StringBuilder playersHtml = new StringBuilder();
        // The same collection supplies both the badges below and the online count shown in the
        // section title.
        java.util.Collection<? extends org.bukkit.entity.Player> online = org.bukkit.Bukkit.getOnlinePlayers();
        if (online.isEmpty()) {
            playersHtml.append("<span style='color:#6b7280;'>Aucun joueur en ligne</span>");
        } else {
            for (org.bukkit.entity.Player p : online) {
                // ping stays 0 when getPing throws, which places the player in the green band.
                int ping = 0;
                try {
                    ping = p.getPing();
                } catch (Exception ignored) {
                }
                // Below 80 ms is green, 80–149 ms yellow, and 150 ms or more red.
                String pingColor = ping < 80 ? "#4ade80" : ping < 150 ? "#facc15" : "#f87171";
                playersHtml.append("<div class='player-badge'>")
                        .append("<span class='dot' style='background:").append(pingColor).append(";'></span>")
                        .append("<b>").append(htmlEscape(p.getName())).append("</b>")
                        .append(" <span style='color:#9ca3af;font-size:11px;'>").append(ping).append("ms</span>")
                        .append("</div>");
            }
        }

        // Mondes
        StringBuilder worldsHtml = new StringBuilder();
        // One row per loaded world, counting the length of the loaded-chunk array and the size of
        // the entity list at build time.
        for (World w : org.bukkit.Bukkit.getWorlds()) {
            // World names come from outside this class and are escaped like player names before
            // being placed in cell text.
            worldsHtml.append("<tr>")
                    .append("<td>").append(htmlEscape(w.getName())).append("</td>")
                    .append("<td>").append(w.getLoadedChunks().length).append(" chunks</td>")
                    .append("<td>").append(w.getEntities().size()).append(" entités</td>")
                    .append("</tr>");
        }

        // ══════════════════════════════════════════════════════════════════
        // HTML COMPLET
        // ══════════════════════════════════════════════════════════════════
        return "<!DOCTYPE html><html lang='fr'><head>"
                + "<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>"
                + "<title>Dashboard Serveur — Snapshot " + snapshotId + "</title>"
                + "<link href='https://fonts.googleapis.com/css2?family=Inter:wght@300;400;500;600;700&display=swap' rel='stylesheet'>"
                + "<style>"
                + "*{margin:0;padding:0;box-sizing:border-box;}"
                + "body{font-family:'Inter',sans-serif;background:#0a0a0f;color:#e2e8f0;min-height:100vh;}"
                + ".bg-glow{position:fixed;top:0;left:0;right:0;bottom:0;background:radial-gradient(ellipse at 20% 20%,rgba(99,102,241,.08) 0%,transparent 60%),radial-gradient(ellipse at 80% 80%,rgba(16,185,129,.06) 0%,transparent 60%);pointer-events:none;z-index:0;}"
                + ".container{max-width:1200px;margin:0 auto;padding:32px 16px;position:relative;z-index:1;}"
                + ".header{display:flex;align-items:center;justify-content:space-between;margin-bottom:32px;flex-wrap:wrap;gap:16px;}"
                + ".logo{display:flex;align-items:center;gap:12px;}"
                + ".logo-icon{width:42px;height:42px;background:linear-gradient(135deg,#6366f1,#22d3ee);border-radius:10px;display:flex;align-items:center;justify-content:center;font-size:20px;}"
                + ".logo h1{font-size:22px;font-weight:700;background:linear-gradient(135deg,#a5b4fc,#67e8f9);-webkit-background-clip:text;-webkit-text-fill-color:transparent;}"
                + ".logo p{font-size:12px;color:#6b7280;margin-top:2px;}"
                + ".meta-info{text-align:right;font-size:12px;color:#6b7280;line-height:1.8;}"
                + ".meta-info span{color:#a5b4fc;font-weight:500;}"
                + ".ttl-badge{display:inline-flex;align-items:center;gap:6px;background:#dc262622;border:1px solid #dc2626;color:#f87171;padding:4px 12px;border-radius:20px;font-size:11px;font-weight:600;}"
                + ".grid-4{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:16px;margin-bottom:24px;}"
                + ".grid-2{display:grid;grid-template-columns:repeat(auto-fit,minmax(340px,1fr));gap:16px;margin-bottom:24px;}"
                + ".card{background:#111118;border:1px solid #1f2937;border-radius:16px;padding:24px;transition:border-color .2s;}"
                + ".card:hover{border-color:#374151;}"
                + ".card-header{display:flex;align-items:center;justify-content:space-between;margin-bottom:16px;}"
                + ".card-title{font-size:12px;font-weight:600;text-transform:uppercase;letter-spacing:.08em;color:#6b7280;}"
                + ".stat-value{font-size:36px;font-weight:700;line-height:1;}"
                + ".stat-sub{font-size:12px;color:#6b7280;margin-top:6px;}"
                + ".gauge-bar{height:6px;border-radius:3px;background:#1f2937;margin-top:12px;overflow:hidden;}"
                + ".gauge-fill{height:100%;border-radius:3px;transition:width .6s ease;}"
                + ".status-badge{display:inline-flex;align-items:center;gap:6px;padding:3px 10px;border-radius:20px;font-size:11px;font-weight:700;}"
                + ".section-title{font-size:16px;font-weight:700;color:#e2e8f0;margin-bottom:16px;display:flex;align-items:center;gap:8px;}"
                + ".section-title::before{content:'';width:3px;height:18px;background:linear-gradient(135deg,#6366f1,#22d3ee);border-radius:2px;display:block;}"
                + "table{width:100%;border-collapse:collapse;}"
                + "th{font-size:11px;font-weight:600;text-transform:uppercase;color:#6b7280;padding:10px 12px;border-bottom:1px solid #1f2937;text-align:left;}"
                + "td{padding:10px 12px;border-bottom:1px solid #0d1117;font-size:13px;color:#d1d5db;}"
                + "tr:last-child td{border-bottom:none;}"
                + "tr:hover td{background:#ffffff05;}"
                + ".td-player{font-weight:600;color:#a5b4fc;}"
                + ".badge{display:inline-flex;align-items:center;padding:2px 8px;border-radius:20px;font-size:11px;font-weight:700;}"
                + ".player-badge{display:inline-flex;align-items:center;gap:8px;background:#1a1a2e;border:1px solid #2d2d4e;border-radius:8px;padding:6px 12px;margin:4px;font-size:13px;}"
                + ".dot{width:8px;height:8px;border-radius:50%;}"
                + ".players-wrap{display:flex;flex-wrap:wrap;}"
                + ".footer{text-align:center;margin-top:32px;font-size:11px;color:#374151;}"
                + ".icon{font-size:16px;}"
                + "</style></head><body>"
                + "<div class='bg-glow'></div>"
                + "<div class='container'>"

                // ── En-tête ────────────────────────────────────────────────────
                + "<div class='header'>"
                + "<div class='logo'>"
                + "<div class='logo-icon'>⚡</div>"
                + "<div><h1>Server Dashboard</h1><p>AntiLag + AntiCheat — Snapshot Live</p></div>"
                + "</div>"
                + "<div class='meta-info'>"
                + "<div>Généré le <span>" + generatedAt + "</span></div>"
                + "<div>Expire le <span>" + expiresAt + "</span></div>"
                + "<div style='margin-top:6px;'><span class='ttl-badge'>⏱ Expire dans " + ttlHours + "h</span></div>"
                + "</div></div>"

                // ── Stats principales ──────────────────────────────────────────
                + "<div class='grid-4'>"

                + "<div class='card'>"
                + "<div class='card-header'><span class='card-title'>🎯 TPS Actuel</span>"
                + "<span class='status-badge' style='background:" + tpsColor + "22;color:" + tpsColor + ";border:1px solid "
                + tpsColor + ";'>" + tpsStatus + "</span></div>"
                + "<div class='stat-value' style='color:" + tpsColor + ";'>" + currentTps + "</div>"
                + "<div class='stat-sub'>Moy: " + avgTps + " | Min: " + lowestTps + "</div>"
                + "<div class='gauge-bar'><div class='gauge-fill' style='width:" + Math.round((currentTps / 20.0) * 100)
                + "%;background:" + tpsColor + ";'></div></div></div>"

                + "<div class='card'>"
                + "<div class='card-header'><span class='card-title'>💾 Mémoire RAM</span></div>"
                + "<div class='stat-value' style='color:" + ramColor + ";'>" + ramPercent + "<span style='font-size:18px;font-weight:400;'>%</span></div>"
                + "<div class='stat-sub'>" + ramUsed + " MB / " + ramMax + " MB</div>"
                + "<div class='gauge-bar'><div class='gauge-fill' style='width:" + ramPercent + "%;background:" + ramColor + ";'></div></div></div>"

                + "<div class='card'>"
                + "<div class='card-header'><span class='card-title'>🐾 Entités</span></div>"
                + "<div class='stat-value' style='color:#a5b4fc;'>" + entityStats.total + "</div>"
                + "<div class='stat-sub'>👹 " + entityStats.hostiles + " mobs · 🐄 " + entityStats.animals + " animaux · 📦 "
                + entityStats.items + " items</div></div>"

                + "<div class='card'>"
                + "<div class='card-header'><span class='card-title'>🗺 Chunks Chargés</span></div>"
                + "<div class='stat-value' style='color:#67e8f9;'>" + chunks + "</div>"
                + "<div class='stat-sub'>Redstone bloquée : " + redstoneBlocked + " signaux</div></div>"

                + "</div>"

                // ── AntiCheat + Joueurs ────────────────────────────────────────
                + "<div class='grid-2'>"

                + "<div class='card'>"
                + "<div class='section-title'>🛡 AntiCheat — Violations joueurs</div>"
                + "<table><thead><tr><th>Joueur</th><th>Statut</th><th>CPS</th></tr></thead>"
                + "<tbody>" + acRows.toString() + "</tbody></table>"
                + "</div>"

                + "<div class='card'>"
                + "<div class='section-title'>👥 Joueurs en ligne (" + online.size() + "/"
                + org.bukkit.Bukkit.getMaxPlayers() + ")</div>"
                + "<div class='players-wrap'>" + playersHtml.toString() + "</div>"
                + "</div>"

                + "</div>"

                // ── Auto-Clean stats ───────────────────────────────────────────
                + "<div class='card' style='margin-bottom:24px;'>"
                + "<div class='section-title'>🧹 Auto-Clean — Historique total</div>"
                + "<div style='display:grid;grid-template-columns:repeat(auto-fit,minmax(160px,1fr));gap:16px;'>"
                + "<div><div style='font-size:24px;font-weight:700;color:#4ade80;'>" + itemsCleaned + "</div>"
                + "<div class='stat-sub'>Items supprimés</div></div>"
                + "<div><div style='font-size:24px;font-weight:700;color:#f87171;'>" + mobsCleaned + "</div>"
                + "<div class='stat-sub'>Mobs supprimés</div></div>"
                + "<div><div style='font-size:24px;font-weight:700;color:#a5b4fc;'>" + cleanCount + "</div>"
                + "<div class='stat-sub'>Cycles effectués</div></div>"
                + "</div></div>"

                // ── Mondes ─────────────────────────────────────────────────────
                + "<div class='card' style='margin-bottom:24px;'>"
                + "<div class='section-title'>🌍 Mondes</div>"
                + "<table><thead><tr><th>Monde</th><th>Chunks</th><th>Entités</th></tr></thead>"
                + "<tbody>" + worldsHtml.toString() + "</tbody></table>"
                + "</div>"

                + "<div class='footer'>Généré automatiquement par AntiLag v" + plugin.getDescription().getVersion()
                + " · Snapshot ID: " + snapshotId + " · Ce lien expire dans " + ttlHours + "h</div>"
                + "</div></body></html>";
    }

    // ══════════════════════════════════════════════════════════════════
    // UTILITAIRES
    // ══════════════════════════════════════════════════════════════════

    /** Génère un ID aléatoire de 6 caractères alphanumériques */
    private String generateShortId() {
        // 36 symbols over 6 positions give 36^6 = 2,176,782,336 possible ids.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        // A new SecureRandom is created for each id.
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(6);
        // nextInt(36) returns an index from 0 to 35, so each position is picked uniformly from the
        // alphabet.
        for (int i = 0; i < 6; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Replace '&' first, otherwise the '&' of "&lt;" would become "&amp;lt;". Single quotes are
     * left unchanged; here the escaped values are only placed in element text. A null value
     * becomes an empty string.
     */
    private String htmlEscape(String s) {
        if (s == null)
            return "";
        // For example, "a<b & c" becomes "a&lt;b &amp; c", and a double quote becomes "&quot;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
