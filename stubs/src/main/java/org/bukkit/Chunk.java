// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x, z;
    private boolean loaded = true;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public World getWorld() { return world; }

    public boolean isLoaded() { return loaded; }

    public boolean load() { return loaded = true; }

    /** The entities stay saved with the chunk: they are back once it loads again. */
    public boolean unload(boolean save) {
        boolean was = loaded;
        loaded = false;
        return was;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
