// Stands in for the Paper server API: one block of a world, with its type, liquid level and drops.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private int level;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** A liquid placed this way is a source (level 0). The stand-in has no physics to apply. */
    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        this.level = 0;
    }

    public boolean isLiquid() {
        return type == Material.WATER || type == Material.LAVA;
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** A copy of the block's data: a Levelled for lava, whose level 0 is a source. */
    public BlockData getBlockData() {
        Material material = type;
        // Only lava gets a Levelled here, while the game treats water as Levelled too, so water
        // always reads back as a source.
        if (material != Material.LAVA) {
            return () -> material;
        }
        int current = level;
        return new Levelled() {
            private int dataLevel = current;

            @Override
            public Material getMaterial() {
                return material;
            }

            @Override
            public int getLevel() {
                return dataLevel;
            }

            @Override
            public void setLevel(int newLevel) {
                dataLevel = newLevel;
            }
        };
    }

    public void setBlockData(BlockData data) {
        type = data.getMaterial();
        level = data instanceof Levelled levelled ? levelled.getLevel() : 0;
    }

    /**
     * The game's drops for a few blocks: stone gives cobblestone, iron ore raw iron, copper ore 2 to 5
     * raw copper; silk touch gives the block itself; air and liquids give nothing; any other block itself.
     */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        List<ItemStack> drops = new ArrayList<>();
        if (type.isAir() || isLiquid()) {
            return drops;
        }
        if (tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            drops.add(new ItemStack(type));
            return drops;
        }
        // The tool is checked only for silk touch, while the game drops nothing for stone broken
        // without a pickaxe or for glass broken without silk touch.
        drops.add(switch (type) {
            case STONE -> new ItemStack(Material.COBBLESTONE);
            case IRON_ORE -> new ItemStack(Material.RAW_IRON);
            case COPPER_ORE -> new ItemStack(Material.RAW_COPPER, ThreadLocalRandom.current().nextInt(2, 6));
            default -> new ItemStack(type);
        });
        return drops;
    }

    /** Drops what the tool gets from the block at its position and turns it into air. */
    public boolean breakNaturally(ItemStack tool, boolean triggerEffect) {
        if (type.isAir()) {
            return false;
        }
        for (ItemStack drop : getDrops(tool, null)) {
            world.dropItemNaturally(getLocation(), drop);
        }
        setType(Material.AIR);
        return true;
    }
}
