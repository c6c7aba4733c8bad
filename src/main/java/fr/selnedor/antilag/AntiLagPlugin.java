/*
 * Entry point of the plugin, which builds every manager, wires commands and listeners, and drives
 * the plugin's lifecycle. On enable it writes the default config, makes sure a dashboard token
 * exists, then builds the managers in dependency order, passing itself to each. Other classes
 * reach them through the static instance and the getters. Reload stops the scheduled tasks,
 * rereads the config and restarts them with the same manager objects. Disable stops the tasks,
 * cancels every task this plugin scheduled, stops the web sync and closes the database.
 */
package fr.selnedor.antilag;

import fr.selnedor.antilag.chunk.ChunkManager;
import fr.selnedor.antilag.command.AntiCheatCommand;
import fr.selnedor.antilag.command.DashboardCommand;
import fr.selnedor.antilag.command.LagCommand;
import fr.selnedor.antilag.command.LagTabCompleter;
import fr.selnedor.antilag.command.XrayCommand;
import fr.selnedor.antilag.config.ConfigManager;
import fr.selnedor.antilag.dashboard.DashboardManager;
import fr.selnedor.antilag.dashboard.WebSyncManager;
import fr.selnedor.antilag.database.MySQLManager;
import fr.selnedor.antilag.entity.EntityManager;
import fr.selnedor.antilag.entity.MobStackManager;
import fr.selnedor.antilag.monitor.AlertManager;
import fr.selnedor.antilag.monitor.DiscordManager;
import fr.selnedor.antilag.monitor.RAMOptimizer;
import fr.selnedor.antilag.monitor.TPSMonitor;
import fr.selnedor.antilag.players.PlayerProfileManager;
import fr.selnedor.antilag.players.StaffJoinListener;
import fr.selnedor.antilag.redstone.RedstoneController;
import fr.selnedor.antilag.scheduler.TaskScheduler;

import java.security.SecureRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AntiLag - Plugin d'optimisation serveur.
 */
public class AntiLagPlugin extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable and never cleared, so it is null only before the first enable.
     */
    private static AntiLagPlugin instance;

    private ConfigManager configManager;
    private TPSMonitor tpsMonitor;
    private AlertManager alertManager;
    private DiscordManager discordManager;
    private MySQLManager mysqlManager;
    private EntityManager entityManager;
    private MobStackManager mobStackManager;
    private ChunkManager chunkManager;
    private RedstoneController redstoneController;
    private RAMOptimizer ramOptimizer;
    private TaskScheduler taskScheduler;
    private PlayerProfileManager playerProfileManager;
    private WebSyncManager webSyncManager;
    private DashboardManager dashboardManager;
    
    /**
     * Read once in onEnable; reloadPlugin does not refresh it, so a changed server id needs a
     * restart.
     */
    private String serverId;
    /**
     * Either the configured token or one generated at first enable; like serverId, it is not
     * reread on reload.
     */
    private String dashboardToken;

    @Override
    public void onEnable() {
        // Assigned before any manager is built, so getInstance already returns this plugin while
        // their constructors run.
        instance = this;

        saveDefaultConfig();
        // Must exist before the managers below, for example ChunkManager's constructor reads the
        // view and simulation distances from it.
        configManager = new ConfigManager(this);

        this.serverId = getConfig().getString("dashboard.server-id", "survival");
        
        // A missing key yields "RANDOM", so a fresh config also gets a generated token.
        String currentToken = getConfig().getString("dashboard.secret-token", "RANDOM");
        if (currentToken.equals("RANDOM") || currentToken.isEmpty()) {
            currentToken = generateSecureToken(16);
            getConfig().set("dashboard.secret-token", currentToken);
            // Persisting the token keeps it the same across restarts instead of regenerating it
            // each time.
            saveConfig();
            getLogger().info("🔑 [SaaS] Nouveau Token généré (voir dashboard.secret-token dans config.yml)");
        }
        this.dashboardToken = currentToken;

        tpsMonitor = new TPSMonitor(this);
        // Built after tpsMonitor because it receives that instance.
        alertManager = new AlertManager(this, tpsMonitor);
        discordManager = new DiscordManager(this);
        mysqlManager = new MySQLManager(this);
        // The connection opened here is closed in onDisable.
        mysqlManager.connect();
        entityManager = new EntityManager(this);
        mobStackManager = new MobStackManager(this);
        chunkManager = new ChunkManager(this);
        redstoneController = new RedstoneController(this);
        ramOptimizer = new RAMOptimizer(this);
        taskScheduler = new TaskScheduler(this);
        playerProfileManager = new PlayerProfileManager(this);
        dashboardManager = new DashboardManager(this);

        LagCommand lagCommand = new LagCommand(this);
        // The lag, dashboard, anticheat and xray commands must be declared in plugin.yml, since
        // getCommand returns null for undeclared names.
        getCommand("lag").setExecutor(lagCommand);
        getCommand("lag").setTabCompleter(new LagTabCompleter());

        DashboardCommand dashboardCommand = new DashboardCommand(this);
        getCommand("dashboard").setExecutor(dashboardCommand);

        getCommand("anticheat").setExecutor(new AntiCheatCommand(this));
        getCommand("xray").setExecutor(new XrayCommand(this));

        // Created after every manager it receives, so none of its arguments is null.
        webSyncManager = new WebSyncManager(this, tpsMonitor, entityManager, configManager, playerProfileManager);
        
        getServer().getPluginManager().registerEvents(new StaffJoinListener(this), this);

        getLogger().info("[AntiLag] Live Web Dashboard Sync démarré.");

        // Enregistrement des événements (pour le message de bienvenue)
        getServer().getPluginManager().registerEvents(this, this);

        // Nombre de slots défini par la configuration
        try {
            // Server versions without this method throw NoSuchMethodError; enabling then continues
            // with the server's own slot count.
            getServer().setMaxPlayers(configManager.getMaxPlayers());
        } catch (NoSuchMethodError e) {
            getLogger().warning("Impossible de changer le nombre max de joueurs dynamiquement sur cette version.");
        }

        // Started last, once every manager exists.
        taskScheduler.startAll();

        // --- MESSAGES DE CONFIRMATION / ACTIFS ---
        getLogger().info("========================================");
        getLogger().info("  AntiLag v" + getDescription().getVersion() + " activé !");
        getLogger().info("  "); // Format vide
        getLogger().info("     ★ Plugin Automatisé ★");
        getLogger().info("     => Dev par Kovane <=");
        getLogger().info("  "); // Format vide
        getLogger().info("  Optimisation serveur ultra en cours...");
        getLogger().info("========================================");

        // Envoyer un message aux joueurs actuellement connectés (en cas de reload)
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players already online get no join event after a reload, so they are messaged here.
            p.sendMessage("§8[§6AntiLag§8] §ePlugin d'optimisation (V2) activé ! §bDev par Kovane");
        }
    }

    // Gestionnaire d'événement pour le message de bienvenue
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // An empty or blank welcome sends nothing. For example "&aHi %player%" for a player named
        // Steve becomes "§aHi Steve"; every ampersand is turned into a section sign, not only
        // those in color codes.
        Player player = event.getPlayer();
        
        // On lit le message de bienvenue configuré
        String welcome = configManager.getWelcomeMessage();

        // On n'affiche le message que s'il n'est pas vide
        if (welcome != null && !welcome.trim().isEmpty()) {

            // On remplace les variables
            welcome = welcome.replace("%player%", player.getName());

            // On applique les codes couleurs (&)
            player.sendMessage(welcome.replace("&", "§"));
        }
    }

    @Override
    public void onDisable() {
        // Fields may still be null if enabling stopped before they were set, hence the checks.
        if (taskScheduler != null) {
            taskScheduler.stopAll();
        }
        // Also cancels tasks that are not tracked, such as pending redstone unblock tasks. Only on
        // disable: a reload keeps the web sync and the snapshot cleanup running.
        Bukkit.getScheduler().cancelTasks(this);
        if (webSyncManager != null) {
            webSyncManager.stop();
        }
        if (mysqlManager != null) {
            mysqlManager.close();
        }
        getLogger().info("AntiLag désactivé.");
    }

    /**
     * Recharge la configuration et redémarre les tâches planifiées.
     */
    public void reloadPlugin() {
        // Tasks are stopped before the config is reread so none runs on settings changed halfway;
        // the managers themselves are kept, not rebuilt.
        taskScheduler.stopAll();
        reloadConfig();
        configManager.reload();

        // Nombre de slots défini par la configuration
        try {
            // Same fallback as in onEnable: an unsupported method leaves the slot count unchanged.
            getServer().setMaxPlayers(configManager.getMaxPlayers());
        } catch (NoSuchMethodError e) {
            getLogger().warning("Impossible de changer le nombre max de joueurs dynamiquement sur cette version.");
        }

        taskScheduler.startAll();
        getLogger().info("AntiLag rechargé avec succès !");
    }

    // --- Getters ---

    public static AntiLagPlugin getInstance() {
        // Returns null if called before the plugin has been enabled.
        return instance;
    }

    public String getServerId() {
        return serverId;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public TPSMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public MySQLManager getMySQLManager() {
        return mysqlManager;
    }

    public WebSyncManager getWebSyncManager() {
        return webSyncManager;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public MobStackManager getMobStackManager() {
        return mobStackManager;
    }

    public ChunkManager getChunkManager() {
        return chunkManager;
    }

    public RedstoneController getRedstoneController() {
        return redstoneController;
    }

    public RAMOptimizer getRamOptimizer() {
        return ramOptimizer;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public DashboardManager getDashboardManager() {
        return dashboardManager;
    }
    /**
     * Each character is drawn uniformly from the 62 letters and digits with SecureRandom, so a
     * length of 16 gives 62^16 possible tokens.
     */
    private String generateSecureToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }
    /**
     * Returns the value fixed during onEnable, which also matches dashboard.secret-token in
     * config.yml at that point.
     */
    public String getDashboardToken() {
        return dashboardToken;
    }
}
