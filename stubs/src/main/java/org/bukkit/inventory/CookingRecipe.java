// Stands in for the Paper server API: a furnace-type recipe cooking one input into a result.
package org.bukkit.inventory;

public class CookingRecipe<T> implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * Takes no key, experience or cooking time, unlike Paper.
     */
    public CookingRecipe(ItemStack result, RecipeChoice input) {
        this.result = result.clone();
        this.input = input;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public RecipeChoice getInputChoice() {
        return input;
    }
}
