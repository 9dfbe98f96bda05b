/*
 * Tests autosmelt, magnet and bulldozer by breaking blocks through player.breakBlock and then
 * checking the blocks left, the items on the ground, inventory counts and tool damage. Helpers
 * place blocks, fill a 3×3×3 cube around (0, 64, 0) and list air positions, so a test can compare
 * the cleared area against the whole cube to prove nothing else was touched. ProtectionListener
 * stands in for another plugin, showing that bulldozer's extra breaks go through the same break
 * event, honour cancellation and keep experience set by other listeners.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4 and 5: autosmelt, magnet and bulldozer, with blocks broken as the server breaks them. */
class ToolEnchantsTest extends ServerTest {
    private ItemStack hold(ItemStack tool) {
        player.getInventory().setItemInMainHand(tool);
        return tool;
    }

    private Block place(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    private static int damage(ItemStack tool) {
        // Damage counts the blocks the plugin broke with this tool, one point each in these tests.
        return ((Damageable) tool.getItemMeta()).getDamage();
    }

    private int inInventory(Material type) {
        int amount = 0;
        // Slots 0 to 35 are the hotbar and main inventory, leaving out armour and off hand.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            amount += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return amount;
    }

    /** Fills the 3×3×3 cube around (0, 64, 0) with the material. */
    private void cube(Material type) {
        for (int x = -1; x <= 1; x++) {
            for (int y = 63; y <= 65; y++) {
                for (int z = -1; z <= 1; z++) {
                    place(x, y, z, type);
                }
            }
        }
    }

    /**
     * Bounds are inclusive and positions listed x, then y, then z, e.g. airIn(-1, 1, 64, 64, -1,
     * 1) checks only the middle layer.
     */
    private List<String> airIn(int fromX, int toX, int fromY, int toY, int fromZ, int toZ) {
        List<String> air = new ArrayList<>();
        for (int x = fromX; x <= toX; x++) {
            for (int y = fromY; y <= toY; y++) {
                for (int z = fromZ; z <= toZ; z++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.AIR) {
                        air.add(x + "," + y + "," + z);
                    }
                }
            }
        }
        return air;
    }

    @Test
    void autosmeltDropsTheCookedResultInsteadOfTheRawDrop() {
        ItemStack pickaxe = hold(flagged(Material.DIAMOND_PICKAXE, "auto_smelt"));
        Block ore = place(0, 64, 0, Material.IRON_ORE);

        player.breakBlock(ore);

        assertEquals(Material.AIR, ore.getType());
        assertEquals(List.of("IRON_INGOT x1"), itemsOnGround());
        // One point of damage for the one block broken.
        assertEquals(1, damage(pickaxe));
    }

    @Test
    void autosmeltUsesEveryCookingRecipeAndScalesWithTheDropCount() throws Exception {
        Bukkit.reset();
        // A dirt-to-two-glass cooking recipe is registered on the reset server before the plugin
        // is enabled, showing that any cooking recipe counts and that its output amount carries
        // over.
        Bukkit.addRecipe(new CookingRecipe<>(new ItemStack(Material.GLASS, 2), new RecipeChoice.ExactChoice(new ItemStack(Material.DIRT))));
        world = Bukkit.getWorlds().get(0);
        enablePlugin();
        hold(flagged(Material.DIAMOND_PICKAXE, "auto_smelt"));

        player.breakBlock(place(0, 64, 0, Material.DIRT));
        player.breakBlock(place(1, 64, 0, Material.COPPER_ORE));

        List<String> ground = itemsOnGround();
        assertEquals("GLASS x2", ground.get(0));
        // Copper ore drops 2 to 5 raw copper and each smelts into one ingot, hence the range in
        // the pattern.
        assertTrue(ground.get(1).matches("COPPER_INGOT x[2-5]"), ground.get(1));
    }

    @Test
    void autosmeltLeavesTheServerDropsWithSilkTouchToggleOffNoRecipeOrConfigOff() throws Exception {
        ItemStack silk = hold(flagged(Material.DIAMOND_PICKAXE, "auto_smelt"));
        silk.addEnchantment(Enchantment.SILK_TOUCH, 1);
        player.breakBlock(place(0, 64, 0, Material.IRON_ORE));
        ItemStack toggledOff = hold(flagged(Material.DIAMOND_PICKAXE, "auto_smelt"));
        var meta = toggledOff.getItemMeta();
        meta.getPersistentDataContainer().set(key("auto_smelt_enabled"), PersistentDataType.BYTE, (byte) 0);
        toggledOff.setItemMeta(meta);
        player.breakBlock(place(1, 64, 0, Material.IRON_ORE));
        ItemStack noRecipe = hold(flagged(Material.DIAMOND_PICKAXE, "auto_smelt"));
        player.breakBlock(place(2, 64, 0, Material.DIRT));
        configure("enchants.autosmelt.enabled", false);
        player.breakBlock(place(3, 64, 0, Material.IRON_ORE));

        // Silk touch drops the ore, toggled off drops raw iron, dirt without a recipe drops
        // itself, and the disabled config drops raw iron.
        assertEquals(List.of("IRON_ORE x1", "RAW_IRON x1", "DIRT x1", "RAW_IRON x1"), itemsOnGround());
        // No damage on any of these tools, so wear is applied only when the plugin takes over the
        // break.
        assertEquals(List.of(0, 0, 0), List.of(damage(silk), damage(toggledOff), damage(noRecipe)));
    }

    @Test
    void magnetPutsTheDropsIntoTheInventory() {
        ItemStack shovel = hold(flagged(Material.DIAMOND_SHOVEL, "magnet"));
        Block dirt = place(0, 64, 0, Material.DIRT);

        player.breakBlock(dirt);

        assertEquals(Material.AIR, dirt.getType());
        assertEquals(List.of(), itemsOnGround());
        assertEquals(1, inInventory(Material.DIRT));
        assertEquals(1, damage(shovel));
    }

    @Test
    void magnetTakesSmeltedDropsTakesOverWhenNothingSmeltsAndDropsWhatDoesNotFit() {
        ItemStack pickaxe = hold(flagged(Material.DIAMOND_PICKAXE, "auto_smelt", "magnet"));
        player.breakBlock(place(0, 64, 0, Material.IRON_ORE));
        player.breakBlock(place(1, 64, 0, Material.DIRT));
        for (int slot = 1; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        // Every slot except 0, which holds the pickaxe, is full of stone, so the ingot cannot fit
        // and is dropped on the ground instead.
        player.breakBlock(place(2, 64, 0, Material.IRON_ORE));

        // Both earlier drops are absent from this count; only the overflowing ingot from the third
        // break is on the ground.
        assertEquals(List.of(0, 0), List.of(inInventory(Material.IRON_INGOT), inInventory(Material.DIRT)));
        assertEquals(List.of("IRON_INGOT x1"), itemsOnGround());
        // Three breaks give three points of damage, one each.
        assertEquals(3, damage(pickaxe));
    }

    @Test
    void bulldozerBreaksTheRingAroundTheMinedBlockWhenLookingDownButNoLiquidOrUnbreakableBlock() {
        // Pitch 90 looks straight down, so the cleared plane is the horizontal layer y 64.
        player.moveTo(new Location(world, 0.5, 66, 0.5, 0, 90));
        hold(flagged(Material.DIAMOND_PICKAXE, "bulldozer"));
        cube(Material.STONE);
        place(2, 64, 0, Material.STONE);
        place(1, 64, 1, Material.WATER);
        place(-1, 64, -1, Material.BARRIER);

        player.breakBlock(world.getBlockAt(0, 64, 0));

        // Air appears only in layer 64; the 7 cleared blocks are the 9 of that layer minus the
        // water and the barrier.
        assertEquals(airIn(-1, 1, 64, 64, -1, 1), airIn(-1, 1, 63, 65, -1, 1));
        assertEquals(7, airIn(-1, 1, 64, 64, -1, 1).size());
        assertEquals(List.of(Material.STONE, Material.WATER, Material.BARRIER), List.of(world.getBlockAt(2, 64, 0).getType(),
                world.getBlockAt(1, 64, 1).getType(), world.getBlockAt(-1, 64, -1).getType()));
        assertEquals(7, itemsOnGround().size());
    }

    @Test
    void bulldozerPicksThePlaneAcrossTheStrongestLookAxis() {
        hold(flagged(Material.DIAMOND_PICKAXE, "bulldozer"));
        // Yaw 80 with a slight downward pitch looks mostly along x, so the cleared plane is x 0;
        // all 9 blocks of it, the mined block included.
        player.moveTo(new Location(world, 3.5, 65, 0.5, 80, 10));
        cube(Material.STONE);
        player.breakBlock(world.getBlockAt(0, 64, 0));
        assertEquals(airIn(0, 0, 63, 65, -1, 1), airIn(-1, 1, 63, 65, -1, 1));
        assertEquals(9, airIn(0, 0, 63, 65, -1, 1).size());

        // Yaw -10 looks mostly along z, so this time the cleared plane is z 0.
        player.moveTo(new Location(world, 0.5, 65, -3.5, -10, 10));
        cube(Material.STONE);
        player.breakBlock(world.getBlockAt(0, 64, 0));
        assertEquals(airIn(-1, 1, 63, 65, 0, 0), airIn(-1, 1, 63, 65, -1, 1));
        assertEquals(9, airIn(-1, 1, 63, 65, 0, 0).size());
    }

    /** Cancels the break of (1, 64, 0) and gives (-1, 64, 0) experience, as another plugin might. */
    public static class ProtectionListener implements Listener {
        @EventHandler
        public void onBreak(BlockBreakEvent event) {
            Block block = event.getBlock();
            // Only (1, 64, 0) and (-1, 64, 0) of the cube match: the first is cancelled, the
            // second gets 3 experience.
            if (block.getY() == 64 && block.getZ() == 0 && block.getX() != 0) {
                if (block.getX() == 1) {
                    event.setCancelled(true);
                } else {
                    event.setExpToDrop(3);
                }
            }
        }
    }

    @Test
    void bulldozerNeighboursHonourOtherListenersSkipBedrockAndTakeSmeltingAndMagnet() {
        // Registered under the plugin so it hears the neighbour breaks that bulldozer raises.
        Bukkit.getPluginManager().registerEvents(new ProtectionListener(), plugin);
        player.moveTo(new Location(world, 0.5, 66, 0.5, 0, 90));
        ItemStack pickaxe = hold(flagged(Material.DIAMOND_PICKAXE, "bulldozer", "auto_smelt", "magnet"));
        cube(Material.IRON_ORE);
        place(0, 64, 1, Material.BEDROCK);

        player.breakBlock(world.getBlockAt(0, 64, 0));

        // The cancelled neighbour and the bedrock both stay, leaving 7 of the 9 blocks in the
        // layer as air.
        assertEquals(Material.IRON_ORE, world.getBlockAt(1, 64, 0).getType());
        assertEquals(Material.BEDROCK, world.getBlockAt(0, 64, 1).getType());
        assertEquals(7, airIn(-1, 1, 64, 64, -1, 1).size());
        // All 7 broken ores are smelted into ingots and pulled into the inventory, with one point
        // of damage per broken block.
        assertEquals(7, inInventory(Material.IRON_INGOT));
        assertEquals(List.of(), itemsOnGround());
        assertEquals(7, damage(pickaxe));
        List<String> orbs = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (entity instanceof ExperienceOrb orb) {
                orbs.add(orb.getExperience() + " at " + orb.getLocation().getBlock().getX());
            }
        }
        // Only the block given experience by the listener drops an orb, at x -1 where it was
        // broken.
        assertEquals(List.of("3 at -1"), orbs);
    }
}
