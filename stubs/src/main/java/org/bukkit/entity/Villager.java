// Stands in for the Paper server API: a villager with a profession and its trades.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.MerchantRecipe;

public class Villager extends Entity {
    /**
     * This stub has only three professions; Paper also has others, such as CLERIC.
     */
    public enum Profession {
        NONE, FARMER, LIBRARIAN
    }

    private Profession profession = Profession.NONE;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public Villager(Location location) {
        super(location);
    }

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }
}
