// Stands in for the Paper server API: a villager is gaining a trade.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Unlike Bukkit's, this event cannot be cancelled and its recipe cannot be replaced.
 */
public class VillagerAcquireTradeEvent extends Event {
    private final Villager villager;
    private final MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(Villager villager, MerchantRecipe recipe) {
        this.villager = villager;
        this.recipe = recipe;
    }

    public Entity getEntity() {
        return villager;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }
}
