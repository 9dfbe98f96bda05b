// Stands in for the Paper server API: an item's name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Enchantments live on the stack here, not in the meta as in Paper.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer container = new PersistentDataContainer();

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /** A copy of the lore, or null when the item has none. */
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore();
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && getClass() == meta.getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore)
                && container.equals(meta.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, container);
    }
}
