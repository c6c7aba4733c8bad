// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory();

    protected HumanEntity(Location location, UUID uuid) { super(EntityType.PLAYER, location, uuid); }

    public PlayerInventory getInventory() { return inventory; }
}
