// Stands in for the Paper server API: what a player's interaction was.
package org.bukkit.event.block;

public enum Action {
    /**
     * This lacks Bukkit's PHYSICAL action.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR;

    public boolean isRightClick() {
        return this == RIGHT_CLICK_BLOCK || this == RIGHT_CLICK_AIR;
    }
}
