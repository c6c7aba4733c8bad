// Stand-in for the AntiCheatAdvanced plug-in (not to be had here): it keeps a VL and a CPS for each
// online player, reached by AntiLag through reflection; /acvl <player> <vl> <cps> does what its
// detections would.
package stub.anticheat;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AntiCheatAdvanced extends JavaPlugin implements CommandExecutor {
    private final PlayerDataManager playerDataManager = new PlayerDataManager();

    @Override
    public void onEnable() { getCommand("acvl").setExecutor(this); }

    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = args.length == 3 ? Bukkit.getPlayerExact(args[0]) : null;
        if (player == null) return false;
        PlayerData data = playerDataManager.get(player);
        data.totalVl = Integer.parseInt(args[1]);
        data.cps = Integer.parseInt(args[2]);
        sender.sendMessage(player.getName() + ": " + data.totalVl + " VL, " + data.cps + " CPS");
        return true;
    }

    public static class PlayerDataManager {
        private final Map<UUID, PlayerData> data = new ConcurrentHashMap<>();

        PlayerData get(Player player) {
            PlayerData d = data.computeIfAbsent(player.getUniqueId(), id -> new PlayerData());
            d.player = player;
            return d;
        }

        /** One entry for each online player. */
        public Collection<PlayerData> getAllData() { return Bukkit.getOnlinePlayers().stream().map(this::get).toList(); }
    }

    public static class PlayerData {
        private volatile Player player;
        private volatile int totalVl;
        private volatile int cps;

        public int getTotalVl() { return totalVl; }

        public int getCps() { return cps; }

        public Player getPlayer() { return player; }
    }
}
