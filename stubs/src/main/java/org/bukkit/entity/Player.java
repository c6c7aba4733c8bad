// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** What a player is sent, in chat or on the action bar, is printed to the console and kept in getReceived(). */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public Player(String name, boolean op, Location location) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOp() { return op; }

    /** Ops have every permission; AntiLag's permissions are given to ops only. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + getEntityId()); }

    public int getPing() { return 20; }

    public GameMode getGameMode() { return GameMode.SURVIVAL; }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        Bukkit.getServer().log("[" + name + "] " + message);
    }

    public List<String> getReceived() { return received; }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            received.add("[" + position + "] " + text);
            Bukkit.getServer().log("[" + name + " " + position + "] " + text);
        }
    }
}
