package fr.selnedor.antilag;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The stand-in server with AntiLag (and the stand-in AntiCheatAdvanced) loaded from the class path,
 * as the host enables them. The test thread is the main thread: it drives the ticks.
 */
final class TestServer implements AutoCloseable {

    final Server server;
    final World world;

    private TestServer(Path dir) throws Exception {
        server = new Server(dir.toFile());
        world = server.getWorlds().get(0);
        server.start();
    }

    /** Starts a server whose AntiLag config.yml is the default one with these keys changed. */
    static TestServer start(Path dir, Map<String, Object> settings) throws Exception {
        if (!settings.isEmpty()) {
            FileConfiguration config = new FileConfiguration();
            try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
                config.load(in);
            }
            settings.forEach(config::set);
            File folder = dir.resolve("plugins/AntiLag").toFile();
            folder.mkdirs();
            config.save(new File(folder, "config.yml"));
        }
        return new TestServer(dir);
    }

    AntiLagPlugin plugin() {
        return (AntiLagPlugin) server.getPluginManager().getPlugin("AntiLag");
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Ticks until the condition holds, for 30 s at most: for what other threads or sockets do. */
    void tickUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("Toujours pas: " + what);
            server.tick();
            Thread.sleep(5);
        }
    }

    boolean logged(String text) {
        return server.getConsoleLog().stream().anyMatch(l -> l.contains(text));
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
