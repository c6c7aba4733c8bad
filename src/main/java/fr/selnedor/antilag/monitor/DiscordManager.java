/*
 * Posts alerts to a Discord webhook. Each call builds a JSON payload holding one embed with a
 * title, a description and a colour, then sends it as an HTTP POST on an asynchronous task. A
 * refused status or a failure is logged rather than thrown to the caller. The alert is skipped
 * when the configured URL is empty or absent, because the default is "".
 */
package fr.selnedor.antilag.monitor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.selnedor.antilag.AntiLagPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * DiscordManager — Envoie les alertes au webhook Discord (discord-alerts.webhook-url), un embed par alerte.
 */
public class DiscordManager {

    private final AntiLagPlugin plugin;

    public DiscordManager(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendAlert(String title, String description, int color) {
        // Read at each call, so a URL changed in the config applies to the next alert without
        // rebuilding this object.
        String webhookUrl = plugin.getConfig().getString("discord-alerts.webhook-url", "");
        // Sans URL, aucune alerte Discord.
        if (webhookUrl.isEmpty()) return;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject payload = new JsonObject();
        payload.add("embeds", embeds);
        // The payload is serialised on the calling thread before scheduling, so the task only
        // carries the finished bytes.
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

        // Hors du thread principal : la requête HTTP ne doit pas bloquer les ticks.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The 5000 ms connect and read timeouts limit how long the asynchronous worker can
                // wait on a webhook that does not answer.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                // getResponseCode waits for the response. Any code of 300 or more, such as 404,
                // 429 or a redirect, is logged as refused; a 2xx status passes silently.
                int code = conn.getResponseCode();
                if (code >= 300) {
                    plugin.getLogger().warning("[Discord] Webhook refusé : HTTP " + code);
                }
            } catch (Exception e) {
                // A malformed URL, a timeout or a network error all end here as one log line. The
                // alert is not retried.
                plugin.getLogger().warning("[Discord] Envoi du webhook impossible : " + e.getMessage());
            }
        });
    }
}
