// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.entity;

import java.util.function.BiFunction;

import org.bukkit.Location;

public enum EntityType {
    ZOMBIE(Monster::new), SKELETON(Monster::new), CREEPER(Monster::new), SPIDER(Monster::new), CAVE_SPIDER(Monster::new),
    COW(Animals::new), PIG(Animals::new), SHEEP(Animals::new), CHICKEN(Animals::new),
    ITEM(Item::new), EXPERIENCE_ORB(ExperienceOrb::new), ARROW(Arrow::new), ARMOR_STAND(ArmorStand::new), PLAYER(null);

    private final BiFunction<EntityType, Location, Entity> factory;

    EntityType(BiFunction<EntityType, Location, Entity> factory) { this.factory = factory; }

    /** A new entity of this type, not yet in its world. */
    public Entity create(Location location) { return factory.apply(this, location); }
}
