// Stands in for the Paper server API: the vanilla enchantments that the plugin checks.
package org.bukkit.enchantments;

public enum Enchantment {
    SILK_TOUCH
}
