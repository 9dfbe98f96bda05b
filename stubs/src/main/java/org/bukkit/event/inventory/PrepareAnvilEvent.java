// Stands in for the Paper server API: an anvil works out its result from its two input slots.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends Event {
    private final AnvilInventory inventory;
    /**
     * This starts null, whereas the server gives the event the anvil's own result.
     */
    private ItemStack result;

    public PrepareAnvilEvent(AnvilInventory inventory) {
        this.inventory = inventory;
    }

    public AnvilInventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
