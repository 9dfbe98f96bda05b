// Stands in for the Paper server API: the meta of an item with durability, holding its damage.
package org.bukkit.inventory.meta;

public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && damage == ((Damageable) other).damage;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + damage;
    }
}
