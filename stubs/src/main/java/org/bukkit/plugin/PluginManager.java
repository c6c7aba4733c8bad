// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plug-ins from their plugin.yml, enables and disables them, and passes events to their listeners. */
public class PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler info) {}

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Every jar of the folder, then every plugin.yml on the server's own class path (plug-ins beside a test). */
    public void loadPlugins(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                URL base = new URL("jar:" + jar.toURI() + "!/");
                load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), base);
            }
        }
        for (URL yml : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
            load(getClass().getClassLoader(), new URL(yml, "."));
        }
        // A plug-in named in another's softdepend is enabled before it.
        plugins.sort(Comparator.comparing(p -> plugins.stream().anyMatch(o -> o.getDescription().getSoftDepend().contains(p.getName())) ? 0 : 1));
    }

    private void load(ClassLoader loader, URL base) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = new URL(base, "plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), base);
        plugins.add(plugin);
    }

    public List<JavaPlugin> getPlugins() { return plugins; }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public void enablePlugin(Plugin plugin) {
        server.log("INFO: Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.log("SEVERE: Error occurred while enabling " + plugin.getName() + ": " + t);
            t.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /** As a real server: onDisable, then the plug-in's tasks are cancelled and its listeners dropped. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.log("INFO: Disabling " + plugin.getName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                server.log("SEVERE: Error occurred while disabling " + plugin.getName() + ": " + t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
        // Unlike Bukkit, whose disablePlugins leaves the plug-in list alone and whose separate
        // clearPlugins empties it, this stub empties the list here too, so getPlugin gives null
        // for every plug-in afterwards.
        plugins.clear();
    }

    /**
     * Bukkit throws IllegalPluginAccessException when the plug-in is not enabled, and it also
     * registers non-public handler methods; this stub does neither, because it has no enabled
     * check and getMethods yields public methods only.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
    }

    /** Handlers run by priority, LOWEST first; ignoreCancelled skips a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing(h -> h.info().priority()));
        for (Handler h : matching) {
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.log("SEVERE: Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
