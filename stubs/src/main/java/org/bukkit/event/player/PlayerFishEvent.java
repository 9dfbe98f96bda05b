// Stands in for the Paper server API: a step of a player's fishing.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    public enum State {
        /**
         * Only two of Bukkit's fishing states exist here.
         */
        CAUGHT_FISH, REEL_IN
    }

    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) {
        super(player);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() {
        return caught;
    }

    public State getState() {
        return state;
    }
}
