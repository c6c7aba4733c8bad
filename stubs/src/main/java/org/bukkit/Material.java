// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, TORCH, BREAD, ROTTEN_FLESH, BONE, ARROW,
    COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, NETHERITE_INGOT, DIAMOND_SWORD, DIAMOND_PICKAXE,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_DIAMOND_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS;

    public boolean isAir() { return this == AIR; }
}
