/*
 * Builds an in-memory profile for each player as a string-keyed map (name, last_seen, first_join,
 * playtime, last_ip, inventory, chat, violations). The map is filled from join, quit, chat and
 * inventory-click events, and the constructor registers the listener and seeds players already
 * online. Each change adds the player's UUID to a dirty set, and getAndClearDirtyProfiles hands
 * those profiles to a caller, then drops the profiles of players who are offline. When
 * mysql.enabled is set, profiles are restored from and written to prefixed players and sanctions
 * tables on async tasks. calculateTrustScore derives a 0–100 score from first_join and playtime.
 */
package fr.selnedor.antilag.players;

import com.google.gson.Gson;

import fr.selnedor.antilag.AntiLagPlugin;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * PlayerProfileManager — Tracks a rich "Digital Identity" for every player,
 * including last IP, inventory, sanctions, chat history, and playtime.
 */
public class PlayerProfileManager implements Listener {

    private final AntiLagPlugin plugin;
    
    // Profiles kept in memory; modified ones are marked dirty for syncing
    private final Map<UUID, Map<String, Object>> activeProfiles = new ConcurrentHashMap<>();
    /**
     * A concurrent set, because the chat handler can run off the main thread while other events
     * mark players dirty.
     */
    private final Set<UUID> dirtyProfiles = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public PlayerProfileManager(AntiLagPlugin plugin) {
        // Registration happens before the loop, so every event after construction is handled.
        // Seeding players already online gives them profiles without a new join event.
        this.plugin = plugin;
        // Register Events
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        // Load currently online players if plugin reloaded
        for (Player p : Bukkit.getOnlinePlayers()) {
            initProfile(p);
        }
    }

    private void initProfile(Player player) {
        UUID uuid = player.getUniqueId();
        // An existing in-memory profile is reused, so a player who rejoins before being evicted
        // keeps first_join and playtime; each new profile map is individually synchronized.
        Map<String, Object> profile = activeProfiles.computeIfAbsent(uuid, k -> Collections.synchronizedMap(new HashMap<>()));
        
        // Basic data
        profile.put("name", player.getName());
        // Doubles as the session start: onPlayerQuit subtracts this value from the quit time to
        // get the session length.
        profile.put("last_seen", System.currentTimeMillis() / 1000L);
        // Keeps an earlier first_join if the profile already had one; otherwise the join time
        // becomes the first join.
        profile.put("first_join", profile.getOrDefault("first_join", System.currentTimeMillis() / 1000L));
        profile.put("playtime", profile.getOrDefault("playtime", 0L)); // in seconds

        // Last IP
        InetSocketAddress address = player.getAddress();
        if (address != null && address.getAddress() != null) {
            profile.put("last_ip", address.getAddress().getHostAddress());
        } else {
            // Placeholder used when the player's address or its InetAddress is null.
            profile.put("last_ip", "Inconnue");
        }

        // Snapshot initial inventory
        updateInventory(player);
        
        // Marks the profile as changed even when only the join defaults were set.
        dirtyProfiles.add(uuid);

        // If it's SQL mode, load the existing history asynchronously
        if (plugin.getConfig().getBoolean("mysql.enabled", false)) {
            // The join values above are usable at once; if a database row exists, the async load
            // overwrites first_join, playtime, chat and violations when it finishes.
            loadProfileFromSQL(player);
        }
    }

    private void loadProfileFromSQL(Player player) {
        // Runs on a scheduler worker thread, so it touches only the synchronized profile map and
        // reads the player's UUID and name.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getMySQLManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + plugin.getMySQLManager().getPrefix() + "players WHERE uuid = ?")) {
                
                ps.setString(1, player.getUniqueId().toString());
                ResultSet rs = ps.executeQuery();
                
                // With no matching row the profile keeps the values set at join.
                if (rs.next()) {
                    // The profile may already be gone, for example when it was evicted after the
                    // player left, in which case the row is ignored.
                    Map<String, Object> profile = activeProfiles.get(player.getUniqueId());
                    if (profile != null) {
                        // first_join and playtime come back from the row, so account age and
                        // playtime survive a restart.
                        if (rs.getLong("first_join") > 0) profile.put("first_join", rs.getLong("first_join"));
                        profile.put("playtime", rs.getLong("playtime"));
                        // Deserialize chat and other arrays
                        String chatJson = rs.getString("chat_logs");
                        if (chatJson != null && !chatJson.isEmpty()) {
                            // Chat and violations are restored from the row too. The other fields
                            // keep the values set at join.
                            profile.put("chat", new Gson().fromJson(chatJson, List.class));
                        }
                        String violationsJson = rs.getString("violations");
                        if (violationsJson != null && !violationsJson.isEmpty()) {
                            profile.put("violations", new Gson().fromJson(violationsJson, List.class));
                        }
                    }
                }
            } catch (SQLException e) {
                // On failure the profile keeps its join-time values and only a warning is logged.
                plugin.getLogger().warning("Erreur chargement SQL pour " + player.getName() + " : " + e.getMessage());
            }
        });
    }

    private void saveToSQL(UUID uuid, Map<String, Object> profile) {
        // Does nothing when MySQL is disabled, so profiles then live only in memory and in
        // whatever the dirty-profile consumer does with them.
        if (!plugin.getConfig().getBoolean("mysql.enabled", false)) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A key conflict updates the existing row instead of failing. Playtime and first_join
            // are saved by the second statement; first_join keeps its first value.
            String sql = "INSERT INTO " + plugin.getMySQLManager().getPrefix() + "players " +
                         "(uuid, name, last_ip, last_seen, inventory, violations, chat_logs) " +
                         "VALUES (?, ?, ?, ?, ?, ?, ?) " +
                         "ON DUPLICATE KEY UPDATE " +
                         "name = VALUES(name), last_ip = VALUES(last_ip), last_seen = VALUES(last_seen), " +
                         "inventory = VALUES(inventory), violations = VALUES(violations), chat_logs = VALUES(chat_logs)";

            try (Connection conn = plugin.getMySQLManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                
                // The UUID string is the row key used by ON DUPLICATE KEY UPDATE.
                ps.setString(1, uuid.toString());
                ps.setString(2, (String) profile.getOrDefault("name", "Unknown"));
                ps.setString(3, (String) profile.getOrDefault("last_ip", "Unknown"));
                // The cast requires last_seen to hold a long, which initProfile and onPlayerQuit
                // always store.
                ps.setLong(4, (long) profile.getOrDefault("last_seen", 0L));

                Gson gson = new Gson();
                // Lists are written as JSON arrays of strings; an absent key is serialized by Gson
                // as the text null.
                ps.setString(5, gson.toJson(profile.get("inventory")));
                ps.setString(6, gson.toJson(profile.get("violations"))); // Store recent violations only
                ps.setString(7, gson.toJson(profile.get("chat")));       // Store recent chat only

                ps.executeUpdate();
                // COALESCE writes first_join only when the column is null. For example, a stored
                // 1000 stays 1000 even if the profile says 2000. Playtime is overwritten with the
                // in-memory total.
                try (PreparedStatement times = conn.prepareStatement("UPDATE " + plugin.getMySQLManager().getPrefix()
                        + "players SET first_join = COALESCE(first_join, ?), playtime = ? WHERE uuid = ?")) {
                    times.setLong(1, (long) profile.getOrDefault("first_join", 0L));
                    times.setLong(2, (long) profile.getOrDefault("playtime", 0L));
                    times.setString(3, uuid.toString());
                    times.executeUpdate();
                }
            } catch (SQLException e) {
                // Errors are logged per UUID; the in-memory profile stays unchanged and is still
                // dirty-tracked.
                plugin.getLogger().warning("Erreur sauvegarde SQL pour " + uuid + " : " + e.getMessage());
            }
        });
    }

    /**
     * Replaces the profile's inventory key with a readable list of strings and marks the profile
     * dirty; it does nothing when no profile exists for the player.
     */
    public void updateInventory(Player player) {
        UUID uuid = player.getUniqueId();
        Map<String, Object> profile = activeProfiles.get(uuid);
        if (profile == null) return;

        List<String> invStr = new ArrayList<>();
        
        // Armor
        ItemStack[] armor = player.getInventory().getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            if (armor[i] != null && !armor[i].getType().isAir()) {
                // Maps Bukkit's armor order (boots, leggings, chestplate, helmet) to labels; index
                // 0 and any other index fall to Bottes.
                String slot = (i == 3) ? "Casque" : (i == 2) ? "Plastron" : (i == 1) ? "Jambières" : "Bottes";
                invStr.add("[" + slot + "] 1x " + armor[i].getType().name());
            }
        }

        // Contents
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) {
                // One entry per non-empty slot, for example "64x STONE".
                invStr.add(item.getAmount() + "x " + item.getType().name());
            }
        }

        profile.put("inventory", invStr);
        dirtyProfiles.add(uuid);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Also restores profile data from the database when MySQL is enabled.
        initProfile(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Map<String, Object> profile = activeProfiles.get(uuid);
        if (profile != null) {
            // Compute total playtime
            long loginTime = (long) profile.getOrDefault("last_seen", 0L); // Update uses old last_seen as login
            long sessionTime = (System.currentTimeMillis() / 1000L) - loginTime;
            long totalPlaytime = (long) profile.getOrDefault("playtime", 0L) + sessionTime;
            profile.put("playtime", totalPlaytime);
            // last_seen is overwritten only after the session length has been computed; reversing
            // these steps would make the session zero.
            profile.put("last_seen", System.currentTimeMillis() / 1000L);
            updateInventory(player); // Snapshot on quit
            // updateInventory already marks the profile dirty; this line keeps it marked even if
            // that call returned early.
            dirtyProfiles.add(uuid);

            // Flush profile directly to SQL to prevent data loss
            saveToSQL(uuid, profile);
        }
    }

    /**
     * MONITOR priority with ignoreCancelled records only messages that no other listener
     * cancelled, and the handler may run off the main thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Map<String, Object> profile = activeProfiles.get(uuid);
        if (profile != null) {
            // Reuses the list restored from SQL if one exists, or creates it on first message.
            List<String> chatHistory = (List<String>) profile.computeIfAbsent("chat", k -> new ArrayList<>());
            String timeStr = new SimpleDateFormat("dd/MM HH:mm").format(new Date());
            
            chatHistory.add("[" + timeStr + "] " + event.getMessage());
            // One removal per add caps the history at 50; the 51st message drops the oldest.
            if (chatHistory.size() > 50) {
                chatHistory.remove(0); // Keep last 50 messages
            }
            dirtyProfiles.add(uuid);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            Player p = (Player) event.getWhoClicked();
            
            // Wait 1 tick for the click to fully process before taking the snapshot
            Bukkit.getScheduler().runTaskLater(plugin, () -> updateInventory(p), 1L);
        }
    }

    /**
     * Records a sanction only for players with an in-memory profile; when there is none, nothing
     * is stored and no SQL row is written.
     */
    public void addSanction(UUID uuid, String sanctionText) {
        Map<String, Object> profile = activeProfiles.get(uuid);
        if (profile != null) {
            List<String> violations = (List<String>) profile.computeIfAbsent("violations", k -> new ArrayList<>());
            String timeStr = new SimpleDateFormat("dd/MM HH:mm").format(new Date());
            
            violations.add("[" + timeStr + "] " + sanctionText);
            // Capped at 30 entries, oldest first out.
            if (violations.size() > 30) {
                violations.remove(0); // Keep last 30 sanctions
            }
            dirtyProfiles.add(uuid);

            // Log exact sanction to sanctions table if SQL is enabled
            addSanctionToSQL(uuid, "ALERTE", sanctionText, "System");
        }
    }

    /**
     * Writes one sanctions row per call with an epoch-seconds timestamp; it returns early when
     * MySQL is disabled.
     */
    public void addSanctionToSQL(UUID uuid, String type, String reason, String staff) {
        if (!plugin.getConfig().getBoolean("mysql.enabled", false)) return;
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String sql = "INSERT INTO " + plugin.getMySQLManager().getPrefix() + "sanctions " +
                         "(player_uuid, type, reason, staff_name, timestamp) " +
                         "VALUES (?, ?, ?, ?, ?)";
            try (Connection conn = plugin.getMySQLManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, type);
                ps.setString(3, reason);
                ps.setString(4, staff);
                ps.setLong(5, System.currentTimeMillis() / 1000L);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Erreur log sanction SQL : " + e.getMessage());
            }
        });
    }

    /**
     * Starts at 20, adds 2 points per whole day since first_join (max 40) and 5 points per whole
     * hour of playtime (max 40). Example: 10 days and 5 hours give 20 + 20 + 25 = 65. A player
     * with no profile gets 50.
     */
    public int calculateTrustScore(UUID uuid) {
        Map<String, Object> profile = activeProfiles.get(uuid);
        if (profile == null) return 50; // Neutral score for unknown players

        long firstJoin = (long) profile.getOrDefault("first_join", 0L);
        long playtime = (long) profile.getOrDefault("playtime", 0L);
        // Integer division drops partial days, so an account younger than 24 hours adds nothing.
        long days = ((System.currentTimeMillis() / 1000L) - firstJoin) / 86400L;

        // Simple algorithm: 20 base + up to 40 for account age + up to 40 for playtime
        int score = 20;
        score += Math.min(40, (int) days * 2); // +2 pts per day
        score += Math.min(40, (int) (playtime / 3600L) * 5); // +5 pts per hour
        return Math.min(100, score);
    }

    /**
     * Returns null rather than an empty map when nothing is dirty, so callers must check for it.
     * The values are the live profile maps keyed by UUID string.
     */
    public Map<String, Object> getAndClearDirtyProfiles() {
        if (dirtyProfiles.isEmpty()) return null;
        
        Map<String, Object> out = new HashMap<>();
        List<UUID> toClear = new ArrayList<>();
        
        for (UUID uuid : dirtyProfiles) {
            Map<String, Object> profile = activeProfiles.get(uuid);
            // UUIDs whose profile is gone stay in the dirty set, since only collected ones are
            // cleared.
            if (profile != null) {
                out.put(uuid.toString(), profile);
                toClear.add(uuid);
            }
        }
        
        dirtyProfiles.removeAll(toClear);
        
        // Clean up memory for offline players
        for (UUID uuid : toClear) {
            // Profiles of offline players are evicted once handed out; a later join starts a new
            // profile, reloaded from SQL if enabled.
            if (Bukkit.getPlayer(uuid) == null) {
                activeProfiles.remove(uuid);
            }
        }
        
        return out;
    }
}
