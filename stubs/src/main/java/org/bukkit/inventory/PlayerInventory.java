// Stands in for the Paper server API: a player's 36 storage slots, then boots, leggings, chestplate, helmet and off hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private static final int STORAGE_SIZE = 36;
    private static final int BOOTS_SLOT = 36;
    /**
     * Always slot 0; Paper's main hand is whichever hotbar slot the player has selected.
     */
    private static final int HELD_SLOT = 0;

    public PlayerInventory() {
        super(41, null);
    }

    @Override
    protected int getStorageSize() {
        return STORAGE_SIZE;
    }

    /** The held slot's stack itself, or an air stack when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(HELD_SLOT);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(HELD_SLOT, item);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS_SLOT);
    }

    public void setBoots(ItemStack boots) {
        setItem(BOOTS_SLOT, boots);
    }
}
