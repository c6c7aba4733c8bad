// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: one world in memory, its players, the plug-ins of plugins/ (and of the class path),
 * and a main thread that ticks. The console (stub.server.Main) ticks it 20 times a second; tests call tick().
 * The host methods at the end do what players and the world would do.
 */
public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final List<String> consoleLog = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private volatile long extraTickMillis;
    private int maxPlayers = 20;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { log(message); }

        public String getName() { return "CONSOLE"; }

        public boolean isOp() { return true; }

        public boolean hasPermission(String name) { return true; }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    /** Prints a console line and keeps it in getConsoleLog(). */
    public void log(String line) {
        consoleLog.add(line);
        System.out.println("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + line);
    }

    public List<String> getConsoleLog() { return consoleLog; }

    /** Loads the plug-ins and enables them. */
    public void start() throws Exception {
        pluginManager.loadPlugins(getPluginsFolder());
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
    }

    /** Like /reload: every plug-in is disabled, then loaded anew and enabled; players stay online. */
    public void reload() throws Exception {
        pluginManager.disablePlugins();
        start();
    }

    public void shutdown() {
        pluginManager.disablePlugins();
        log("INFO: Server stopped");
    }

    /** One tick of the main thread; slowed by setExtraTickMillis to lower the TPS. */
    public void tick() {
        for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
        scheduler.tick();
        world.getEntities().forEach(e -> e.setTicksLived(e.getTicksLived() + 1));
        if (extraTickMillis > 0) {
            try {
                Thread.sleep(extraTickMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setExtraTickMillis(long millis) { extraTickMillis = millis; }

    /** Runs on the main thread at the start of the next tick. */
    public void runOnMain(Runnable r) { mainQueue.add(r); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public List<World> getWorlds() { return List.of(world); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public Player getPlayer(UUID id) { return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    public Player getPlayerExact(String name) { return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    public int getMaxPlayers() { return maxPlayers; }

    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public int broadcastMessage(String message) {
        players.forEach(p -> p.sendMessage(message));
        log(message);
        return players.size();
    }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            t.printStackTrace();
            return false;
        }
    }

    public PluginCommand findCommand(String name) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(name.toLowerCase());
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars() { return bossBars; }

    // ─── Host: what players and the world do ───

    /** A player joins at the spawn; the chunks within the view distance load around it. */
    public Player join(String name, boolean op) {
        Player player = world.addEntity(new Player(name, op, new Location(world, 0.5, 64, 0.5)));
        players.add(player);
        int r = world.getViewDistance();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) world.getChunkAt(x, z);
        }
        log(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        bossBars.forEach(b -> b.removePlayer(player));
        player.remove();
        log(player.getName() + " left the game");
    }

    /** Chat is fired off the main thread, as a real server does; what no listener cancelled is broadcast. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) broadcastMessage("<" + player.getName() + "> " + message);
    }

    public void clickInventory(Player player) { pluginManager.callEvent(new InventoryClickEvent(player)); }

    public void kill(LivingEntity entity) {
        pluginManager.callEvent(new EntityDeathEvent(entity));
        entity.remove();
    }

    public Entity getEntity(int id) { return world.getEntities().stream().filter(e -> e.getEntityId() == id).findFirst().orElse(null); }

    /** Switches the block's current on and off the given number of times in this tick; returns the changes that went through. */
    public int pulseRedstone(Block block, int times) {
        int current = 0, passed = 0;
        for (int i = 0; i < times; i++) {
            BlockRedstoneEvent event = new BlockRedstoneEvent(block, current, current == 0 ? 15 : 0);
            pluginManager.callEvent(event);
            if (event.getNewCurrent() != current) {
                passed++;
                current = event.getNewCurrent();
            }
        }
        return passed;
    }
}
