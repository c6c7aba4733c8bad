// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType type, Location location) { super(type, location); }

    protected LivingEntity(EntityType type, Location location, UUID uuid) { super(type, location, uuid); }
}
