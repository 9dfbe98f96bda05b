// Stands in for the Paper server API: an inventory that a player has open, titled by that inventory.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    /**
     * Has no bottom inventory, unlike Paper's view.
     */
    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Component title() {
        return top.title;
    }
}
