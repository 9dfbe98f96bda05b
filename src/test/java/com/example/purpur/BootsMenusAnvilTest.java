/*
 * Exercises lavawalker boots turning lava into obsidian, the sneak-right-click menu that toggles
 * an enchant on the held item, and the anvil merging custom enchant books onto tools. Helpers set
 * up world state and fire interact, click and anvil-prepare events straight through the plugin
 * manager, returning each event so cancellation and results can be checked. The player stands at
 * (0.5, 65, 0.5), so lava is placed at y 64, the layer under the feet, and walk() moves the player
 * onto that same spot to trigger the boots. Menu tests read the open inventory's title and which
 * top slots hold items; toggles are read from the item's enabled byte and its lore.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 6, 7, 8 and 11: lavawalker, the toggle menus and the anvil. */
class BootsMenusAnvilTest extends ServerTest {
    /**
     * Stores the level as an integer under the plugin's key; the same stack is mutated and
     * returned.
     */
    private ItemStack withLevel(ItemStack item, int level) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(key("lavawalker_level"), PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Level 0 makes a source block; any other level is flowing lava, which lavawalker leaves
     * alone.
     */
    private Block lava(int x, int z, int level) {
        Block block = world.getBlockAt(x, 64, z);
        block.setType(Material.LAVA);
        Levelled data = (Levelled) block.getBlockData();
        data.setLevel(level);
        block.setBlockData(data);
        return block;
    }

    private void walk() {
        // The tests rely on this move to trigger lavawalker even though the player does not change
        // position.
        player.moveTo(new Location(world, 0.5, 65, 0.5));
    }

    private PlayerInteractEvent click(Action action, EquipmentSlot hand) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private InventoryClickEvent clickSlot(int slot) {
        // The click targets the player's current open view, so it hits whichever menu or chest was
        // opened last.
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private String menuTitle() {
        return PlainTextComponentSerializer.plainText().serialize(player.getOpenInventory().title());
    }

    /**
     * Slots are listed in ascending order, e.g. [3, 5, 7] for a pickaxe with all three tool
     * enchants.
     */
    private List<Integer> filledSlots() {
        List<Integer> slots = new ArrayList<>();
        Inventory menu = player.getOpenInventory().getTopInventory();
        for (int slot = 0; slot < menu.getSize(); slot++) {
            if (menu.getItem(slot) != null) {
                slots.add(slot);
            }
        }
        return slots;
    }

    @Test
    void lavawalkerTurnsSourceLavaUnderTheFeetIntoObsidian() {
        player.getInventory().setBoots(withLevel(flagged(Material.DIAMOND_BOOTS, "lavawalker"), 1));
        // (3, -3) converts and (4, 0) does not, so at level 1 the area is a square reaching 3
        // blocks on each axis, not a circle.
        Block near = lava(3, -3, 0);
        Block far = lava(4, 0, 0);

        walk();

        assertEquals(List.of(Material.OBSIDIAN, Material.LAVA), List.of(near.getType(), far.getType()));
    }

    @Test
    void lavawalkerRadiusFollowsTheLevelSparesFlowingLavaAndObeysTheSwitches() throws Exception {
        ItemStack boots = withLevel(flagged(Material.DIAMOND_BOOTS, "lavawalker"), 2);
        player.getInventory().setBoots(boots);
        // At level 2 the square reaches 5 blocks: (5, 0) converts and (6, 0) stays lava.
        Block edge = lava(5, 0, 0);
        Block outside = lava(6, 0, 0);
        Block flowing = lava(1, 0, 3);
        walk();
        assertEquals(List.of(Material.OBSIDIAN, Material.LAVA, Material.LAVA),
                List.of(edge.getType(), outside.getType(), flowing.getType()));

        // Placed only after the first walk, so it can be converted only by the later walks, which
        // the enabled byte of 0 and then the config switch both block.
        Block toggled = lava(0, 1, 0);
        ItemMeta meta = boots.getItemMeta();
        meta.getPersistentDataContainer().set(key("lavawalker_enabled"), PersistentDataType.BYTE, (byte) 0);
        boots.setItemMeta(meta);
        walk();
        // These boots have no enabled byte, so only the disabled config keeps this walk from
        // converting.
        player.getInventory().setBoots(flagged(Material.DIAMOND_BOOTS, "lavawalker"));
        configure("enchants.lavawalker.enabled", false);
        walk();
        assertEquals(Material.LAVA, toggled.getType());
    }

    @Test
    void lavawalkerObsidianTurnsBackAfterTheRevertDelayUnlessChanged() throws Exception {
        configure("enchants.lavawalker.permanent", false);
        // 2 seconds is 40 ticks: after 39 ticks the block is still obsidian, and the 40th turns it
        // back.
        configure("enchants.lavawalker.revert-seconds", 2);
        player.getInventory().setBoots(flagged(Material.DIAMOND_BOOTS, "lavawalker"));
        Block reverting = lava(1, 0, 0);
        Block mined = lava(2, 0, 0);
        walk();
        // A converted block that is changed before the delay ends is left alone rather than turned
        // back into lava.
        mined.setType(Material.AIR);

        for (int tick = 1; tick < 40; tick++) {
            Bukkit.getScheduler().tick();
        }
        assertEquals(Material.OBSIDIAN, reverting.getType());
        Bukkit.getScheduler().tick();
        assertEquals(List.of(Material.LAVA, Material.AIR), List.of(reverting.getType(), mined.getType()));
    }

    @Test
    void sneakRightClickOpensTheMenuForTheEnchantsOnTheItem() {
        player.setSneaking(true);
        player.getInventory().setItemInMainHand(flagged(Material.DIAMOND_PICKAXE, "auto_smelt", "bulldozer", "magnet"));
        PlayerInteractEvent event = click(Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
        // The event is cancelled so the right click does nothing else while the menu opens.
        assertTrue(event.isCancelled());
        assertEquals("Режимы Кирки", menuTitle());
        // Each enchant has its own fixed slot: autosmelt 3, bulldozer 5 and magnet 7 for tools.
        assertEquals(List.of(3, 5, 7), filledSlots());

        player.getInventory().setItemInMainHand(flagged(Material.DIAMOND_BOOTS, "lavawalker"));
        click(Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
        assertEquals("Режимы Ботинок", menuTitle());
        // Boots get their own title and use slot 4 for lavawalker; a block click opens the menu as
        // well as an air click.
        assertEquals(List.of(4), filledSlots());
    }

    @Test
    void noMenuWithoutSneakingWithTheOffHandALeftClickOrNoCustomEnchant() {
        player.getInventory().setItemInMainHand(flagged(Material.DIAMOND_PICKAXE, "magnet"));
        // Four clicks that must not open a menu: not sneaking, off hand, a left click, and an item
        // with no custom flag.
        List<PlayerInteractEvent> events = new ArrayList<>(List.of(click(Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND)));
        player.setSneaking(true);
        events.add(click(Action.RIGHT_CLICK_AIR, EquipmentSlot.OFF_HAND));
        events.add(click(Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        events.add(click(Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));

        assertNull(player.getOpenInventory());
        assertTrue(events.stream().noneMatch(PlayerInteractEvent::isCancelled));
    }

    @Test
    void clickingAToggleFlipsTheEnchantOnTheHeldItem() {
        // Pitch 90 looks straight down, so a working bulldozer would clear the horizontal ring;
        // (1, 64, 0) surviving the break proves the toggle took effect.
        player.moveTo(new Location(world, 0.5, 66, 0.5, 0, 90));
        player.setSneaking(true);
        ItemStack pickaxe = flagged(Material.DIAMOND_PICKAXE, "bulldozer");
        player.getInventory().setItemInMainHand(pickaxe);
        click(Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);

        InventoryClickEvent event = clickSlot(5);

        assertTrue(event.isCancelled());
        assertEquals((byte) 0, data(pickaxe, "bulldozer_enabled", PersistentDataType.BYTE));
        assertEquals(List.of("Бульдозер: Выкл"), lore(pickaxe));
        // The menu's own toggle item is redrawn, its first lore line showing the off status.
        assertEquals("Статус: Выкл", lore(player.getOpenInventory().getTopInventory().getItem(5)).get(0));
        world.getBlockAt(0, 64, 0).setType(Material.STONE);
        world.getBlockAt(1, 64, 0).setType(Material.STONE);
        player.breakBlock(world.getBlockAt(0, 64, 0));
        assertEquals(Material.STONE, world.getBlockAt(1, 64, 0).getType());
    }

    @Test
    void bootsToggleOtherSlotsAndOtherInventories() {
        player.setSneaking(true);
        ItemStack boots = flagged(Material.DIAMOND_BOOTS, "lavawalker");
        player.getInventory().setItemInMainHand(boots);
        click(Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
        clickSlot(4);
        assertEquals(List.of("Лавоходы: Выкл"), lore(boots));
        // A second click on the same slot turns the enchant back on.
        clickSlot(4);
        assertEquals(List.of("Лавоходы: Вкл"), lore(boots));
        // A click on an empty menu slot is still cancelled, so nothing can be taken from or put
        // into the menu.
        assertTrue(clickSlot(0).isCancelled());

        Inventory chest = Bukkit.createInventory(player, 9, Component.text("Сундук"));
        chest.setItem(4, player.getOpenInventory().getTopInventory().getItem(4));
        player.openInventory(chest);
        // A click in a different inventory holding the same toggle item is not cancelled and does
        // not toggle, so the boots stay enabled after their two earlier toggles.
        assertFalse(clickSlot(4).isCancelled());
        assertEquals((byte) 1, data(boots, "lavawalker_enabled", PersistentDataType.BYTE));
    }

    private PrepareAnvilEvent anvil(ItemStack left, ItemStack right) {
        // The left item goes in slot 0 and the right item in slot 1; the returned event carries
        // the result and the inventory's repair cost.
        AnvilInventory inventory = new AnvilInventory();
        inventory.setItem(0, left);
        inventory.setItem(1, right);
        PrepareAnvilEvent event = new PrepareAnvilEvent(inventory);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void anvilPutsTheBooksEnchantsOnTheTool() {
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        PrepareAnvilEvent event = anvil(pickaxe, flagged(Material.ENCHANTED_BOOK, "bulldozer", "magnet"));

        ItemStack result = event.getResult();
        assertEquals(Material.DIAMOND_PICKAXE, result.getType());
        // Each book flag is copied to the tool together with an enabled byte of 1.
        assertEquals(List.of((byte) 1, (byte) 1, (byte) 1, (byte) 1), List.of(data(result, "bulldozer", PersistentDataType.BYTE),
                data(result, "bulldozer_enabled", PersistentDataType.BYTE), data(result, "magnet", PersistentDataType.BYTE),
                data(result, "magnet_enabled", PersistentDataType.BYTE)));
        assertEquals(List.of("Бульдозер: Вкл", "Магнит: Вкл"), lore(result));
        // The repair cost is 5 for this merge.
        assertEquals(5, event.getInventory().getRepairCost());
        // The left pickaxe keeps no lore, so the result is built on a separate stack.
        assertNull(pickaxe.getItemMeta().lore());
    }

    @Test
    void anvilGivesBootsTheBooksLavawalkerLevelAndNothingForAMismatch() {
        ItemStack boots = anvil(new ItemStack(Material.DIAMOND_BOOTS),
                withLevel(flagged(Material.ENCHANTED_BOOK, "lavawalker"), 2)).getResult();
        // The book's lavawalker level is copied to the boots.
        assertEquals(2, data(boots, "lavawalker_level", PersistentDataType.INTEGER));
        assertEquals(List.of("Лавоходы: Вкл"), lore(boots));

        // No result for magnet on boots, lavawalker on a pickaxe, or a book without any custom
        // flag.
        assertNull(anvil(new ItemStack(Material.DIAMOND_BOOTS), flagged(Material.ENCHANTED_BOOK, "magnet")).getResult());
        assertNull(anvil(new ItemStack(Material.DIAMOND_PICKAXE), flagged(Material.ENCHANTED_BOOK, "lavawalker")).getResult());
        assertNull(anvil(new ItemStack(Material.DIAMOND_PICKAXE), new ItemStack(Material.ENCHANTED_BOOK)).getResult());
    }
}
