// Stands in for the Paper server API: the materials that the plugin, the recipes, the drops and the tests use.
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, SAND, GLASS, BEDROCK, OBSIDIAN, LAVA,
    END_PORTAL, END_PORTAL_FRAME, IRON_ORE, RAW_IRON, IRON_INGOT, COPPER_ORE, RAW_COPPER, COPPER_INGOT,
    FURNACE, EMERALD, BOOK, ENDER_PEARL, COD,
    ENCHANTED_BOOK(1, 0), LAVA_BUCKET(1, 0),
    IRON_PICKAXE(1, 250), DIAMOND_PICKAXE(1, 1561), DIAMOND_SHOVEL(1, 1561), DIAMOND_BOOTS(1, 429);

    private final int maxStackSize;
    private final short maxDurability;

    Material() {
        this(64, 0);
    }

    Material(int maxStackSize, int maxDurability) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
