/*
 * Handles /lag, the main admin command. After the shared lag.admin check it dispatches on the
 * lower-cased first argument to status, clear, reload, toggle, chunks, ram or redstone; anything
 * else, including no argument, prints the help. Each subcommand fetches its manager from the
 * plugin at the time of the call rather than keeping it in a field. The class also holds the reply
 * prefix, the subcommand list and the module list that the other commands and the tab completer
 * reuse.
 */
package fr.selnedor.antilag.command;

import fr.selnedor.antilag.AntiLagPlugin;
import fr.selnedor.antilag.chunk.ChunkManager;
import fr.selnedor.antilag.config.ConfigManager;
import fr.selnedor.antilag.entity.EntityManager;
import fr.selnedor.antilag.monitor.TPSMonitor;
import fr.selnedor.antilag.redstone.RedstoneController;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LagCommand implements CommandExecutor {

    /**
     * Placed before the first line of each reply. Continuation lines, as in the help and status
     * listings, are sent without it.
     */
    static final String PREFIX = "§8[§6AntiLag§8] ";

    // Shared with LagTabCompleter. The modules are the config sections of ConfigManager's setters.
    static final List<String> SUB_COMMANDS = List.of("help", "status", "clear", "reload", "toggle", "chunks", "ram", "redstone");
    /**
     * The order matters: the tab completer offers the modules in this order, and toggle's usage
     * message joins them with | in the same order.
     */
    static final List<String> MODULES = List.of("auto-clean", "entity-limits", "tps-control", "chunks", "redstone", "mob-stacking", "alerts");

    private final AntiLagPlugin plugin;

    public LagCommand(AntiLagPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (refused(sender)) return true;

        // With no arguments the switch uses "help". That word has no case of its own, so it
        // reaches default just like an unknown word such as "nimporte".
        switch (args.length == 0 ? "help" : args[0].toLowerCase()) {
            case "status" -> status(sender);
            // The clean broadcasts its own result.
            case "clear" -> plugin.getEntityManager().performClean(args.length > 1 && args[1].equalsIgnoreCase("force"));
            case "reload" -> {
                plugin.reloadPlugin();
                sender.sendMessage(PREFIX + "§aConfiguration rechargée.");
            }
            case "toggle" -> toggle(sender, args);
            case "chunks" -> chunks(sender);
            case "ram" -> {
                // The reading is taken before the deep clean so that the reply can show both
                // percentages, before → after.
                int before = plugin.getTpsMonitor().getRamUsagePercent();
                plugin.getRamOptimizer().performDeepClean();
                sender.sendMessage(PREFIX + "§aOptimisation RAM terminée : §e" + before + "% §7→ §e"
                        + plugin.getTpsMonitor().getRamUsagePercent() + "%");
            }
            case "redstone" -> redstone(sender, args);
            default -> {
                sender.sendMessage(PREFIX + "§eCommandes disponibles :");
                sender.sendMessage("§e/lag status §7- État du serveur");
                sender.sendMessage("§e/lag clear [force] §7- Nettoyer les entités");
                sender.sendMessage("§e/lag reload §7- Recharger la configuration");
                sender.sendMessage("§e/lag toggle <module> §7- Activer/désactiver un module");
                sender.sendMessage("§e/lag chunks §7- Chunks chargés et distances");
                sender.sendMessage("§e/lag ram §7- Libérer de la mémoire");
                sender.sendMessage("§e/lag redstone [clear] §7- Redstone bloquée / débloquer");
            }
        }
        return true;
    }

    /**
     * Every AntiLag command needs lag.admin; a sender without it is told so.
     */
    static boolean refused(CommandSender sender) {
        // Returning true means refused, so callers write if (refused(sender)) return true. Bukkit
        // then treats the command as handled and prints no usage text.
        if (sender.hasPermission("lag.admin")) return false;
        sender.sendMessage(PREFIX + "§cVous n'avez pas la permission d'utiliser cette commande.");
        return true;
    }

    /**
     * Sends a header and then six lines: TPS (current, average and lowest), RAM in percent and in
     * MB, entity counts by kind, loaded chunks with view and simulation distance, the redstone
     * blocking counters and the auto-clean totals.
     */
    private void status(CommandSender sender) {
        TPSMonitor tps = plugin.getTpsMonitor();
        EntityManager entities = plugin.getEntityManager();
        EntityManager.EntityStats stats = entities.getEntityStats();
        ChunkManager chunks = plugin.getChunkManager();
        RedstoneController redstone = plugin.getRedstoneController();

        sender.sendMessage(PREFIX + "§eÉtat du serveur :");
        sender.sendMessage("§7TPS: " + tps.getTpsColor() + tps.getTPS() + " §7(moyenne §e" + tps.getAverageTPS()
                + "§7, min §e" + tps.getLowestTPS() + "§7)");
        sender.sendMessage("§7RAM: §b" + tps.getRamUsagePercent() + "% §7(" + tps.getUsedRamMB() + "MB / "
                + tps.getMaxRamMB() + "MB)");
        sender.sendMessage("§7Entités: §e" + stats.total + " §7(hostiles §c" + stats.hostiles + "§7, animaux §a"
                + stats.animals + "§7, items §e" + stats.items + "§7)");
        sender.sendMessage("§7Chunks chargés: §e" + chunks.getTotalLoadedChunks() + " §7| View: §e"
                + chunks.getCurrentViewDistance() + " §7| Simulation: §e" + chunks.getCurrentSimDistance());
        sender.sendMessage("§7Redstone: §e" + redstone.getTotalBlocked() + " §7signaux bloqués, §e"
                + redstone.getClocksDetected() + " §7horloges détectées");
        sender.sendMessage("§7Auto-clean: §e" + entities.getCleanCount() + " §7cycles, §e"
                + entities.getTotalItemsCleaned() + " §7items et §e" + entities.getTotalMobsCleaned() + " §7mobs supprimés");
    }

    private void toggle(CommandSender sender, String[] args) {
        ConfigManager config = plugin.getConfigManager();
        // enabled is assigned inside each case's setter argument. The default case returns, so the
        // variable is definitely assigned on every path that reaches the reply.
        boolean enabled;
        // Each setter also saves config.yml.
        switch (args.length > 1 ? args[1].toLowerCase() : "") {
            case "auto-clean" -> config.setAutoCleanEnabled(enabled = !config.isAutoCleanEnabled());
            case "entity-limits" -> config.setEntityLimitsEnabled(enabled = !config.isEntityLimitsEnabled());
            case "tps-control" -> config.setTpsControlEnabled(enabled = !config.isTpsControlEnabled());
            case "chunks" -> config.setChunksEnabled(enabled = !config.isChunksEnabled());
            case "redstone" -> config.setRedstoneEnabled(enabled = !config.isRedstoneEnabled());
            case "mob-stacking" -> config.setMobStackingEnabled(enabled = !config.isMobStackingEnabled());
            case "alerts" -> config.setAlertsEnabled(enabled = !config.isAlertsEnabled());
            default -> {
                sender.sendMessage(PREFIX + "§cUsage: /lag toggle <" + String.join("|", MODULES) + ">");
                return;
            }
        }
        // Restart the tasks so the change takes effect now.
        plugin.getTaskScheduler().stopAll();
        plugin.getTaskScheduler().startAll();
        // args[1] is echoed lower-cased, so the reply names the module as it is spelled in
        // MODULES.
        sender.sendMessage(PREFIX + "§7Module §e" + args[1].toLowerCase() + " " + (enabled ? "§aactivé" : "§cdésactivé") + "§7.");
    }

    private void chunks(CommandSender sender) {
        ChunkManager chunks = plugin.getChunkManager();
        sender.sendMessage(PREFIX + "§eChunks chargés :");
        // getChunkInfo returns several lines in one string. Splitting on \n sends each line as its
        // own message.
        for (String line : chunks.getChunkInfo().split("\n")) {
            sender.sendMessage(line);
        }
        sender.sendMessage("§7View: §e" + chunks.getCurrentViewDistance() + " §7| Simulation: §e"
                + chunks.getCurrentSimDistance() + " §7| Déchargés: §e" + chunks.getTotalChunksUnloaded());
    }

    private void redstone(CommandSender sender, String[] args) {
        RedstoneController redstone = plugin.getRedstoneController();
        // Only the word clear, in any case, unblocks the positions. Any other second argument
        // shows the counters, just like no argument.
        if (args.length > 1 && args[1].equalsIgnoreCase("clear")) {
            redstone.clearBlocked();
            sender.sendMessage(PREFIX + "§aPositions redstone débloquées.");
        } else {
            sender.sendMessage(PREFIX + "§7Redstone: §e" + redstone.getTotalBlocked() + " §7signaux bloqués, §e"
                    + redstone.getClocksDetected() + " §7horloges détectées");
        }
    }
}
