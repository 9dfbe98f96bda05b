// Stands in for the Paper server API: a row of slots holding item stacks, with an optional title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    /** The stack in the slot itself, so changes to it change the inventory; null when empty. */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** The slots that addItem may fill. */
    protected int getStorageSize() {
        return items.length;
    }

    /**
     * Tops up similar stacks to their max stack size, then fills empty slots. Returns what did not
     * fit, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack rest = stacks[i].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < getStorageSize() && rest.getAmount() > 0; slot++) {
                    ItemStack held = items[slot];
                    boolean empty = held == null || held.getType().isAir();
                    if (pass == 0 ? empty || !held.isSimilar(rest) : !empty) {
                        continue;
                    }
                    if (empty) {
                        held = rest.clone();
                        held.setAmount(0);
                        items[slot] = held;
                    }
                    // Caps a slot at the material's max stack size only; Paper also applies the
                    // inventory's own max stack size, so a smaller inventory limit is not kept
                    // here.
                    int moved = Math.min(rest.getAmount(), rest.getType().getMaxStackSize() - held.getAmount());
                    held.setAmount(held.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
