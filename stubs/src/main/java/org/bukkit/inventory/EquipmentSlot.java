// Stands in for the Paper server API: the hand that something happens with.
package org.bukkit.inventory;

/**
 * Only the hands; Paper also lists armor slots.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
