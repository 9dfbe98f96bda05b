// Stands in for the Paper server API: a villager's trade.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final int maxUses;
    private int uses;
    private boolean experienceReward;
    private int villagerExperience;
    private float priceMultiplier;
    private List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
        this.maxUses = maxUses;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public void setExperienceReward(boolean experienceReward) {
        this.experienceReward = experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public void setVillagerExperience(int villagerExperience) {
        this.villagerExperience = villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }

    /**
     * There is no limit here; Paper's recipe throws once it already holds two ingredients.
     */
    public void addIngredient(ItemStack ingredient) {
        ingredients.add(ingredient.clone());
    }

    public List<ItemStack> getIngredients() {
        return new ArrayList<>(ingredients);
    }

    public void setIngredients(List<ItemStack> ingredients) {
        this.ingredients = new ArrayList<>(ingredients);
    }
}
