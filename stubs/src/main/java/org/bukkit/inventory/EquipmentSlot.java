// Stands in for the Paper server API: the hand or armour slot that something happens in.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
