// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];

    public ItemStack[] getContents() { return contents.clone(); }

    /** Boots at 0 up to helmet at 3. */
    public ItemStack[] getArmorContents() { return armor.clone(); }

    /** Each stack goes to the first empty slot; a full inventory drops it. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] == null) {
                    contents[slot] = item;
                    break;
                }
            }
        }
    }
}
