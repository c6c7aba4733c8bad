// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final EntityType type;
    private final UUID uuid;
    private Location location;
    private boolean dead;
    private int ticksLived;
    private String customName;
    private Entity vehicle;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }

    public int getEntityId() { return id; }

    public UUID getUniqueId() { return uuid; }

    public EntityType getType() { return type; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /**
     * This teleport always succeeds, even for a dead entity or one carrying passengers, and leaves
     * a rider in its vehicle; Bukkit refuses those cases and dismounts a rider first.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public String getName() { return customName != null ? customName : type.name(); }

    public void remove() {
        dead = true;
        if (vehicle != null) vehicle.passengers.remove(this);
        getWorld().removeEntity(this);
    }

    public boolean isDead() { return dead; }

    public int getTicksLived() { return ticksLived; }

    /**
     * Any value is taken here, zero and negatives included; Bukkit rejects values below 1.
     */
    public void setTicksLived(int ticks) { ticksLived = ticks; }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { customName = name; }

    /** Nothing draws names here, so visibility changes nothing. */
    public void setCustomNameVisible(boolean visible) {}

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    /**
     * A rider is not taken off its old vehicle's list here, and it may ride itself; Bukkit refuses
     * an entity riding itself and moves the rider off its old vehicle.
     */
    public boolean addPassenger(Entity passenger) {
        passenger.vehicle = this;
        return passengers.add(passenger);
    }

    public boolean isInsideVehicle() { return vehicle != null && !vehicle.dead; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

    public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == owner);
    }

    @Override
    public String toString() {
        return "#" + id + " " + getName() + " (" + type + ") " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }
}
