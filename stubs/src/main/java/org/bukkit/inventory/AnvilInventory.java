// Stands in for the Paper server API: an anvil's two input slots and result slot, with its repair cost.
package org.bukkit.inventory;

public class AnvilInventory extends Inventory {
    private int repairCost;

    public AnvilInventory() {
        super(3, null);
    }

    /**
     * Zero until set; Paper computes it from the inputs.
     */
    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }
}
