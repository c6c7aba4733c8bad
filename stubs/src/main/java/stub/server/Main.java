// Stand-in for a Minecraft server's start and console (no registry serves a server): it runs the
// stand-in org.bukkit.Server with the plug-ins of <folder>/plugins, ticks it 20 times a second, and
// reads console lines: a plug-in command, or a host verb (see help) doing what players and the world would.
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import stub.web.WebSide;

public final class Main {
    private static final String HELP = """
            Host verbs (anything else is a console command, e.g. "lag status"):
              join <player> [op] | quit <player> | chat <player> <message> | run <player> <command>
              tab <player|console> <command line> | give <player> <MATERIAL> [amount] | click <player>
              spawn <TYPE> <x> <z> [count] [name] | kill <entity id> | redstone <x> <y> <z> <times>
              slow <ms per tick> | list | reload | stop | web <chat|cmd|max ...> (with --web)""";

    private static volatile boolean running = true;

    private Main() {}

    /** Main [folder] [--web <httpPort> <wsPort>] */
    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        Server server = new Server(new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "."));
        int w = a.indexOf("--web");
        WebSide web = w < 0 ? null : new WebSide(Integer.parseInt(args[w + 1]), Integer.parseInt(args[w + 2]), null);
        if (web != null) web.start();
        server.start();
        server.log("INFO: Done! " + HELP);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; running && (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) handle(server, web, line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            running = false;
        }, "Console");
        console.setDaemon(true);
        console.start();
        while (running) {
            long start = System.nanoTime();
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        server.shutdown();
        if (web != null) web.stop();
        System.exit(0);
    }

    private static void handle(Server server, WebSide web, String line) {
        String[] w = line.trim().split("\\s+");
        String rest2 = String.join(" ", Arrays.copyOfRange(w, Math.min(2, w.length), w.length));
        switch (w[0]) {
            // Chat is fired off the main thread, as a real server does; the rest runs on the main thread.
            case "chat" -> server.chat(player(server, w[1]), rest2);
            case "web" -> web.console(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
            case "stop" -> running = false;
            case "help" -> server.log(HELP);
            default -> server.runOnMain(() -> {
                try {
                    onMain(server, w, rest2, line);
                } catch (RuntimeException e) {
                    server.log("Erreur: " + e + "\n" + HELP);
                }
            });
        }
    }

    private static void onMain(Server server, String[] w, String rest2, String line) {
        World world = server.getWorlds().get(0);
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(player(server, w[1]));
            case "run" -> server.dispatchCommand(player(server, w[1]), rest2);
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(server, w[1]);
                // The line as typed: a trailing space asks for the next word.
                String[] words = line.replaceFirst("^\\s*tab\\s+\\S+\\s+", "").split(" ", -1);
                server.log("Tab: " + server.findCommand(words[0]).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
            }
            case "give" -> player(server, w[1]).getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "click" -> server.clickInventory(player(server, w[1]));
            case "spawn" -> {
                int count = w.length > 4 ? Integer.parseInt(w[4]) : 1;
                for (int i = 0; i < count; i++) {
                    Entity e = world.spawnEntity(new Location(world, Double.parseDouble(w[2]), 64, Double.parseDouble(w[3])), EntityType.valueOf(w[1].toUpperCase()));
                    if (w.length > 5) e.setCustomName(w[5]);
                    server.log("Spawned " + e);
                }
            }
            case "kill" -> server.kill((LivingEntity) server.getEntity(Integer.parseInt(w[1])));
            case "redstone" -> server.log("Redstone: " + server.pulseRedstone(world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                    Integer.parseInt(w[3])), Integer.parseInt(w[4])) + "/" + w[4] + " changements passés");
            case "slow" -> server.setExtraTickMillis(Long.parseLong(w[1]));
            case "list" -> {
                server.log("Players (" + server.getOnlinePlayers().size() + "/" + server.getMaxPlayers() + "): " + server.getOnlinePlayers());
                world.getEntities().forEach(e -> server.log("  " + e));
                server.log("Chunks loaded: " + world.getLoadedChunks().length + ", view " + world.getViewDistance() + ", simulation " + world.getSimulationDistance());
                server.getBossBars().forEach(b -> server.log("Boss bar: " + b.getTitle() + " " + b.getPlayers()));
            }
            case "reload" -> {
                try {
                    server.reload();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            default -> server.dispatchCommand(server.getConsoleSender(), String.join(" ", w));
        }
    }

    private static Player player(Server server, String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("Joueur absent: " + name);
        return p;
    }
}
