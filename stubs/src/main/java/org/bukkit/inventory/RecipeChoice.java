// Stands in for the Paper server API: what a recipe accepts as input.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/**
 * Neither choice checks its arguments; Paper's throw when given none or given air.
 */
public interface RecipeChoice {
    /** Any item of one of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return new ArrayList<>(choices);
        }
    }

    /** Only items like one of the stacks. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices = new ArrayList<>();

        public ExactChoice(ItemStack... choices) {
            for (ItemStack choice : choices) {
                this.choices.add(choice.clone());
            }
        }

        public List<ItemStack> getChoices() {
            List<ItemStack> copies = new ArrayList<>();
            for (ItemStack choice : choices) {
                copies.add(choice.clone());
            }
            return copies;
        }
    }
}
