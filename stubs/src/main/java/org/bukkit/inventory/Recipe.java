// Stands in for the Paper server API: a recipe with a result.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
