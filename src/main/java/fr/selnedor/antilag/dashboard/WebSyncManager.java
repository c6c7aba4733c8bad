/*
 * Bridges the server to a web dashboard. A repeating asynchronous task gathers server stats,
 * config flags, anti-cheat violation data and chat into one JSON payload and pushes it over a
 * WebSocket. The same task also posts changed player profiles to an HTTP endpoint. Each tick
 * reopens the socket when it is neither open nor mid-handshake, and the socket authenticates with
 * the dashboard token and server id as soon as it opens. Actions the dashboard sends back
 * (broadcast chat, console commands, max-player changes) are moved onto the main server thread
 * before they run, and stop() cancels the task and closes the socket.
 */
package fr.selnedor.antilag.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.config.ConfigManager;
import fr.selnedor.antilag.entity.EntityManager;
import fr.selnedor.antilag.libs.websocket.client.WebSocketClient;
import fr.selnedor.antilag.libs.websocket.handshake.ServerHandshake;
import fr.selnedor.antilag.monitor.TPSMonitor;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Owns the sync task and the socket for its whole lifetime; constructing it starts syncing at
 * once, so the caller must keep the instance to be able to call stop().
 */
public class WebSyncManager {

    private final AntiLagPlugin plugin;
    private final ChatListener chatListener;
    private final TPSMonitor tpsMonitor;
    private final EntityManager entityManager;
    private final ConfigManager configManager;
    private final fr.selnedor.antilag.players.PlayerProfileManager profileManager;
    private final Gson gson = new Gson();
    /**
     * Last total VL seen per player name; a rise above this value is what records a sanction, and
     * the entry is dropped once the player's VL is zero or below.
     */
    private final java.util.Map<String, Integer> lastVlMap = new java.util.HashMap<>();
    /**
     * VL each player had when the last Discord alert was sent; it is written only when an alert
     * goes out, and it spaces out repeat alerts.
     */
    private final java.util.Map<String, Integer> lastDiscordVlMap = new java.util.HashMap<>();

    /**
     * Null after stop(); the timer is scheduled only once, from the constructor.
     */
    private BukkitRunnable syncTask;
    private WebSocketClient webSocketClient;
    /**
     * True while a handshake is pending, so the next tick does not build a second client; every
     * socket callback and a failed setup clear it.
     */
    private boolean isConnecting = false;

    public WebSyncManager(AntiLagPlugin plugin, TPSMonitor tpsMonitor,
            EntityManager entityManager, ConfigManager configManager, fr.selnedor.antilag.players.PlayerProfileManager profileManager) {
        this.plugin = plugin;
        this.tpsMonitor = tpsMonitor;
        this.entityManager = entityManager;
        this.configManager = configManager;
        this.profileManager = profileManager;

        this.chatListener = new ChatListener(plugin);

        // All dependencies are assigned before this, since the task's runs read them.
        startSyncTask();
    }

    /**
     * Cancels the timer first so no later tick can reopen the socket; closeBlocking waits for the
     * close on the calling thread.
     */
    public void stop() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        if (webSocketClient != null) {
            try {
                webSocketClient.closeBlocking();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void checkAndConnectWebSocket() {
        // Skips while a live or pending connection exists; after a close or error both checks
        // fail, so the next sync tick retries, giving reconnection at the task's interval.
        if (webSocketClient != null && (webSocketClient.isOpen() || isConnecting)) {
            return;
        }

        // Read on every connection attempt rather than cached.
        String wsUrl = plugin.getConfig().getString("dashboard.ws-url", "ws://localhost:8080");
        final String secretToken = plugin.getDashboardToken();
        final String serverId = plugin.getServerId();

        isConnecting = true;
        try {
            webSocketClient = new WebSocketClient(new URI(wsUrl)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    isConnecting = false;
                    plugin.getLogger().info("[Dashboard] Connecté au serveur WebSocket en direct.");
                    // Authentifier le canal immédiatement
                    JsonObject authPayload = new JsonObject();
                    authPayload.addProperty("type", "auth");
                    authPayload.addProperty("token", secretToken);
                    authPayload.addProperty("server", serverId);
                    send(authPayload.toString());
                }

                @Override
                public void onMessage(String message) {
                    try {
                        // Expects a JSON object; only an "actions" array is acted on and other
                        // fields are ignored. Text that is malformed or not an object throws and
                        // is logged with the raw message.
                        JsonObject response = JsonParser.parseString(message).getAsJsonObject();
                        if (response.has("actions") && response.get("actions").isJsonArray()) {
                            handleActions(response.getAsJsonArray("actions"));
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Dashboard] Erreur parsing message WS: " + message);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // No reconnect happens here; clearing the flag lets checkAndConnectWebSocket
                    // build a fresh client on the next tick.
                    isConnecting = false;
                    plugin.getLogger().warning("[Dashboard] Connexion WebSocket perdue (" + reason + "). Reconnexion auto...");
                }

                @Override
                public void onError(Exception ex) {
                    isConnecting = false;
                    plugin.getLogger().warning("[Dashboard] Erreur WebSocket: " + ex.getMessage());
                }
            };
            // Success or failure is reported through onOpen, onError or onClose, which reset
            // isConnecting.
            webSocketClient.connect();
        } catch (Exception e) {
            // Covers a malformed URI and any failure while starting to connect, so the flag does
            // not stay true.
            isConnecting = false;
            plugin.getLogger().warning("[Dashboard] URI WebSocket invalide: " + wsUrl);
        }
    }

    private void startSyncTask() {
        // Token and id are captured once for the stats payload, while the profile request below
        // reads the token again on each tick.
        final String secretToken = plugin.getDashboardToken();
        final String serverId = plugin.getServerId();

        syncTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("token", secretToken);
                    payload.put("server", serverId);

                    Map<String, Object> stats = new HashMap<>();
                    stats.put("tps", tpsMonitor.getTPS());
                    stats.put("ram_percent", tpsMonitor.getRamUsagePercent());
                    stats.put("total_entities", entityManager.getEntityStats().total);
                    stats.put("players_online", Bukkit.getOnlinePlayers().size());
                    stats.put("max_players", Bukkit.getMaxPlayers());

                    stats.put("cfg_autoclean", configManager.isAutoCleanEnabled());
                    stats.put("cfg_redstone", configManager.isRedstoneEnabled());
                    stats.put("cfg_limits", configManager.isEntityLimitsEnabled());
                    stats.put("cfg_mobs_limit", plugin.getConfig().getInt("entity-limits.max-mobs-per-chunk", 25));
                    stats.put("cfg_clean_interval", plugin.getConfig().getInt("auto-clean.interval", 540));

                    java.util.List<Map<String, Object>> acDataList = new java.util.ArrayList<>();
                    // The anti-cheat plugin is reached only by reflection (getPlayerDataManager,
                    // getAllData, getTotalVl, getPlayer, getCps). Any reflection failure lands in
                    // the empty catch below and leaves acDataList with whatever entries were added
                    // before it.
                    if (plugin.getConfig().getBoolean("anticheat.enabled", true)) {
                        try {
                            org.bukkit.plugin.Plugin acPlugin = Bukkit.getPluginManager()
                                    .getPlugin("AntiCheatAdvanced");
                            if (acPlugin != null && acPlugin.isEnabled()) {
                                Object playerDataManager = acPlugin.getClass().getMethod("getPlayerDataManager")
                                        .invoke(acPlugin);
                                java.util.Collection<?> allData = (java.util.Collection<?>) playerDataManager
                                        .getClass().getMethod("getAllData").invoke(playerDataManager);

                                // Trier par VL
                                java.util.List<Object> sorted = new java.util.ArrayList<>(allData);
                                // Highest VL first; if either lookup fails the pair compares
                                // equal, so those entries keep no defined order.
                                sorted.sort((a, b) -> {
                                    try {
                                        int vlA = (int) a.getClass().getMethod("getTotalVl").invoke(a);
                                        int vlB = (int) b.getClass().getMethod("getTotalVl").invoke(b);
                                        return Integer.compare(vlB, vlA);
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                });

                                for (Object pd : sorted) {
                                    int vl = (int) pd.getClass().getMethod("getTotalVl").invoke(pd);
                                    Player p = (Player) pd.getClass().getMethod("getPlayer").invoke(pd);
                                    if (p == null)
                                        continue; // Joueur déconnecté
                                    // Only a positive VL is reported; zero or below goes to the
                                    // else branch and forgets the stored VL.
                                    if (vl > 0) {
                                        int cps = (int) pd.getClass().getMethod("getCps").invoke(pd);

                                        // Vérifier le mode bypass (Op ou Créatif)
                                        if (plugin.getConfig().getBoolean("anticheat.bypass-ops", true)
                                                && (p.isOp() || p.getGameMode() == org.bukkit.GameMode.CREATIVE)) {
                                            // Bypassed players skip both reporting and the
                                            // lastVlMap update, so their stored VL stays at its
                                            // earlier value.
                                            continue;
                                        }

                                        Map<String, Object> pData = new HashMap<>();
                                        pData.put("name", p.getName());
                                        pData.put("vl", vl);
                                        pData.put("cps", cps);
                                        pData.put("trust",
                                                profileManager.calculateTrustScore(p.getUniqueId()));
                                        acDataList.add(pData);

                                        // Enregistrer la sanction si le VL a augmenté
                                        int lastVl = lastVlMap.getOrDefault(p.getName(), 0);
                                        // Example: stored 10, now 15 gives a sanction and stores
                                        // 15; a drop to 8 stores 8, so a later 12 counts as a new
                                        // rise and is sanctioned again.
                                        if (vl > lastVl) {
                                            profileManager.addSanction(p.getUniqueId(),
                                                    "Alerte AntiCheat : " + vl + " VL (CPS: " + cps + ")");

                                            // Envoi d'alerte Discord si activé
                                            if (plugin.getConfig().getBoolean("discord-alerts.notify-anticheat",
                                                    true)) {
                                                int threshold = plugin.getConfig().getInt("discord-alerts.vl-threshold",
                                                        50);
                                                int lastDiscordVl = lastDiscordVlMap.getOrDefault(p.getName(), 0);
                                                // Alerts when VL first reaches the threshold, or
                                                // climbs another 50 past the last alerted value.
                                                // With threshold 50 and no alert yet, 60 alerts and
                                                // stores 60; 80 is skipped (only 20 more); 110
                                                // alerts again.
                                                if (vl >= threshold && (lastDiscordVl < threshold || vl - lastDiscordVl >= 50)) {
                                                    plugin.getDiscordManager().sendAlert("Alerte Anti-Cheat",
                                                            "Le joueur **" + p.getName() + "** a atteint **" + vl
                                                            + " VL**.\n**Type:** Détection Suspecte\n**CPS:** "
                                                            + cps,
                                                            16711680); // Rouge
                                                    lastDiscordVlMap.put(p.getName(), vl);
                                                }
                                            }
                                        }
                                        // Le VL courant est gardé même s'il a baissé : la hausse suivante est une sanction.
                                        lastVlMap.put(p.getName(), vl);
                                    } else {
                                        lastVlMap.remove(p.getName()); // VL remis à zéro
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Always set, so the dashboard gets an empty list when anti-cheat is disabled,
                    // its plugin is absent or reflection failed at once.
                    stats.put("ac_data", acDataList);
                    payload.put("stats", stats);

                    payload.put("chat", chatListener.drainMessages());

                    // ── Envoi primaire UNIQUEMENT via WebSocket ──
                    checkAndConnectWebSocket();
                    if (webSocketClient != null && webSocketClient.isOpen()) {
                        String jsonPayload = gson.toJson(payload);
                        webSocketClient.send(jsonPayload);
                    }

                    // ── Synchronisation périodique des profils via API HTTP ──
                    String apiUrl = plugin.getConfig().getString("dashboard.api-url", "https://dashboard.example/api.php");
                    // Profiles go over HTTP whatever the socket state; nothing is posted when the
                    // manager returns null or an empty map.
                    java.util.Map<String, Object> dirtyProfiles = profileManager.getAndClearDirtyProfiles();
                    if (dirtyProfiles != null && !dirtyProfiles.isEmpty()) {
                        java.util.Map<String, Object> profilePayload = new java.util.HashMap<>();
                        profilePayload.put("token", plugin.getDashboardToken());
                        profilePayload.put("profiles", dirtyProfiles);

                        String finalApiUrl = apiUrl;
                        // A URL containing api.php without an action parameter gets
                        // ?action=update_profiles appended; a URL that already names an action is
                        // used unchanged.
                        if (apiUrl.contains("api.php") && !apiUrl.contains("?action=")) {
                            finalApiUrl += "?action=update_profiles";
                        }

                        String jsonProfiles = gson.toJson(profilePayload);
                        java.net.URL urlProfiles = new java.net.URL(finalApiUrl);
                        java.net.HttpURLConnection cp = (java.net.HttpURLConnection) urlProfiles.openConnection();
                        cp.setRequestMethod("POST");
                        cp.setDoOutput(true);
                        cp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        // Three-second timeouts bound how long this asynchronous tick can block on
                        // the dashboard.
                        cp.setConnectTimeout(3000);
                        cp.setReadTimeout(3000);
                        try (java.io.OutputStream osProfile = cp.getOutputStream()) {
                            byte[] inputProfile = jsonProfiles.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                            osProfile.write(inputProfile, 0, inputProfile.length);
                        }
                        // Reading the response code makes the request complete; the status is not
                        // checked, so a rejected upload is not retried.
                        cp.getResponseCode();
                        cp.disconnect();
                    }
                } catch (Exception e) {
                    // One catch for the whole tick: a failure skips only the rest of that tick,
                    // and the timer keeps running.
                    plugin.getLogger().warning("[Dashboard] Sync background error: " + e.getMessage());
                }
            }
        };

        // Runs off the main thread, first after 100 ticks and then every 40 ticks, which is 5 s
        // and then every 2 s at 20 TPS.
        syncTask.runTaskTimerAsynchronously(plugin, 100L, 40L);
    }

    private void handleActions(JsonArray actions) {
        // An empty array returns early so no main-thread task is scheduled.
        if (actions.isEmpty())
            return;

        // Socket messages arrive on the WebSocket's own thread, so broadcasts, commands and slot
        // changes are deferred to the main server thread, where the Bukkit API expects them.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (JsonElement elt : actions) {
                if (!elt.isJsonObject())
                    continue;
                JsonObject action = elt.getAsJsonObject();
                // A missing type or value becomes an empty string; an empty or unknown type
                // matches no case and that action is skipped without a message.
                String type = action.has("type") ? action.get("type").getAsString() : "";
                String value = action.has("value") ? action.get("value").getAsString() : "";

                try {
                    switch (type) {
                        case "chat":
                            Bukkit.broadcastMessage("§8[§cAdmin§8] §f" + value);
                            chatListener.addSystemMessage("Message envoyé: " + value);
                            break;
                        case "cmd":
                            // Runs with console permissions; the value is passed as the command
                            // line without a leading slash.
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), value);
                            chatListener.addSystemMessage("Commande exécutée: /" + value);
                            break;
                        case "set_max_players":
                            // A non-numeric value throws NumberFormatException, which the outer
                            // catch turns into an error system message.
                            int max = Integer.parseInt(value);
                            try {
                                Bukkit.getServer().setMaxPlayers(max);
                                chatListener.addSystemMessage("Slots max configurés à " + max);
                            } catch (NoSuchMethodError e) {
                                // Fallback when setMaxPlayers is unavailable: write to server.properties
                                java.util.Properties props = new java.util.Properties();
                                // Resolved against the process working directory.
                                java.io.File propsFile = new java.io.File("server.properties");
                                if (propsFile.exists()) {
                                    try (java.io.FileInputStream in = new java.io.FileInputStream(propsFile)) {
                                        props.load(in);
                                    }
                                    props.setProperty("max-players", String.valueOf(max));
                                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(propsFile)) {
                                        // store rewrites the whole file from the loaded
                                        // properties; the new limit applies only after a restart.
                                        props.store(out, null);
                                    }
                                    chatListener.addSystemMessage("Slots max. définis à " + max + " dans server.properties (Redémarrage requis).");
                                } else {
                                    chatListener.addSystemMessage("Erreur: Impossible de modifier les slots en direct.");
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Per-action catch: a failing action reports its type, and the loop goes on
                    // with the next one.
                    chatListener.addSystemMessage("§cErreur: Action échouée (" + type + ")");
                }
            }
        });
    }
}
