// Stands in for the Paper server API: a player has moved to their current location.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No from or to location and not cancellable, unlike Paper.
 */
public class PlayerMoveEvent extends PlayerEvent {
    public PlayerMoveEvent(Player player) {
        super(player);
    }
}
