package fr.selnedor.antilag.dashboard;

import fr.selnedor.antilag.AntiLagPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Garde les messages du chat, et les lignes système des actions du dashboard, jusqu'au prochain
 * envoi au dashboard.
 */
public class ChatListener implements Listener {

    private final Queue<Map<String, Object>> messages = new ConcurrentLinkedQueue<>();

    public ChatListener(AntiLagPlugin plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * MONITOR avec ignoreCancelled : seuls les messages réellement envoyés sont gardés. Appelé sur
     * le thread asynchrone du chat.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        add(event.getPlayer().getName(), event.getMessage());
    }

    public void addSystemMessage(String message) {
        add("Système", message);
    }

    /**
     * Les messages reçus depuis l'appel précédent, du plus ancien au plus récent.
     */
    public List<Map<String, Object>> drainMessages() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m; (m = messages.poll()) != null; ) {
            out.add(m);
        }
        return out;
    }

    private void add(String player, String message) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("player", player);
        entry.put("message", message);
        entry.put("time", System.currentTimeMillis() / 1000L);
        messages.add(entry);
    }
}
