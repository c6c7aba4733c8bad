// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URL base;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();

    /** Called by the server right after it creates the plug-in; base is where its plugin.yml and config.yml lie. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URL base) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.base = base;
        // Only each command's usage is read here, whereas Bukkit's PluginCommand also takes the
        // description, aliases and permission from plugin.yml.
        description.getCommands().forEach((name, cmd) ->
                commands.put(name, new PluginCommand(name, cmd == null ? null : (String) cmd.get("usage"), this)));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { server.log(r.getLevel() + ": [" + getName() + "] " + r.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public boolean isEnabled() { return enabled; }

    /** Enables or disables the plug-in, calling onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    /**
     * This stub looks up the exact name among this plug-in's own plugin.yml commands, whereas
     * Bukkit lowercases the name and looks it up through the server.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public Map<String, PluginCommand> getCommands() { return commands; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration();
        try {
            FileConfiguration defaults = new FileConfiguration();
            try (InputStream in = new URL(base, "config.yml").openStream()) {
                defaults.load(in);
                config.setDefaults(defaults);
            } catch (IOException noDefaults) {
                // A plug-in without a config.yml of its own has no defaults.
            }
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) config.load(file);
        } catch (IOException e) {
            logger.severe("Cannot load config.yml: " + e);
        }
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    /** Copies the jar's config.yml into the data folder, unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        // A jar without its own config.yml is only logged here, whereas Bukkit's saveDefaultConfig
        // goes through saveResource, which throws IllegalArgumentException.
        try (InputStream in = new URL(base, "config.yml").openStream()) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
