// Stands in for the Paper server API: a stack of items with its meta and vanilla enchantments.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta, Damageable for items with durability; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        if (meta != null) {
            return meta.clone();
        }
        // Items without durability get a plain ItemMeta; in Paper every item's meta is Damageable.
        return type.getMaxDurability() > 0 ? new Damageable() : new ItemMeta();
    }

    /** Stores a copy, so later changes to the argument need another call. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.containsKey(enchantment);
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        // Any enchantment at any level is stored; Paper throws when it cannot apply to the item or
        // the level is out of range.
        enchantments.put(enchantment, level);
    }

    /** Adds to the damage; at the material's max durability the item breaks and becomes air. */
    public ItemStack damage(int amount, Entity holder) {
        // The holder is ignored and no Unbreaking roll is made; Paper runs vanilla item damage.
        if (!(getItemMeta() instanceof Damageable damageable)) {
            return this;
        }
        damageable.setDamage(damageable.getDamage() + amount);
        if (damageable.getDamage() >= type.getMaxDurability()) {
            type = Material.AIR;
            this.amount = 0;
            meta = null;
        } else {
            setItemMeta(damageable);
        }
        return this;
    }

    /** Same type, enchantments and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && enchantments.equals(other.enchantments)
                && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.enchantments = new HashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
