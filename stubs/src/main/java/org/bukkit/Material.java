// Stands in for the Paper server API: the materials that the plugin, the recipes, the drops and the tests use.
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, SAND, GLASS, BEDROCK, OBSIDIAN, LAVA, WATER, BARRIER,
    END_PORTAL, END_PORTAL_FRAME, IRON_ORE, RAW_IRON, IRON_INGOT, COPPER_ORE, RAW_COPPER, COPPER_INGOT,
    /**
     * ENDER_PEARL stacks to 64 here, whereas the game stacks ender pearls to 16.
     */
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

    /** The game's block strength: -1 for blocks that no player can break, 0 for items. */
    public float getHardness() {
        return switch (this) {
            case BEDROCK, BARRIER, END_PORTAL, END_PORTAL_FRAME -> -1;
            case WATER, LAVA -> 100;
            case OBSIDIAN -> 50;
            case IRON_ORE, COPPER_ORE -> 3;
            case STONE -> 1.5f;
            case COBBLESTONE -> 2;
            case DIRT, SAND -> 0.5f;
            case GLASS -> 0.3f;
            case FURNACE -> 3.5f;
            default -> 0;
        };
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
