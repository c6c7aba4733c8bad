// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One world held in memory: its chunks, and its entities placed by location. */
public class World {
    private final String name;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** Loads the chunk, as the real server does when it is asked for. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z));
        chunk.load();
        return chunk;
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.isLoaded();
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Entities in loaded chunks only; those of an unloaded chunk stay saved with it. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    public List<Player> getPlayers() { return new ArrayList<>(getEntitiesByClass(Player.class)); }

    /**
     * No spawn event is fired here, so no listener can cancel the spawn; Bukkit fires the spawn
     * events with the reason CUSTOM.
     */
    public Entity spawnEntity(Location location, EntityType type) { return addEntity(type.create(location)); }

    public Item dropItem(Location location, ItemStack stack) {
        Item item = (Item) spawnEntity(location, EntityType.ITEM);
        item.setItemStack(stack);
        return item;
    }

    public <T extends Entity> T addEntity(T entity) {
        entity.getLocation().getChunk();
        entities.add(entity);
        return entity;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getViewDistance() { return viewDistance; }

    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }

    public int getSimulationDistance() { return simulationDistance; }

    public void setSimulationDistance(int simulationDistance) { this.simulationDistance = simulationDistance; }
}
