// Stands in for the Paper server API: a player clicks with one hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // This only sets a flag; Paper's event also denies use of the block and item.
        cancelled = cancel;
    }
}
