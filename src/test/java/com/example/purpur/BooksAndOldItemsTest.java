/*
 * Checks that the plugin adds enchanted-book trades to librarians, turns caught fish into
 * enchanted books, and rewrites the flags and lore of items and trades saved in older formats.
 * Each test sets config values through configure, then fires a Bukkit event or enables the plugin,
 * and reads the results back through helpers that flatten trades and items into strings so whole
 * lists can be compared at once. Flags are found by looking up each FLAGS name as a byte in the
 * item's persistent data, so printed flags always follow FLAGS order, whatever order the item was
 * flagged in. Tests that need state from before enable call Bukkit.reset and then enablePlugin,
 * because online players and loaded librarians are upgraded on the first tick.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 9, 10, 12 and 13: librarians' trades, fishing, and bringing old items and trades up to date. */
class BooksAndOldItemsTest extends ServerTest {
    /**
     * Config section names under enchants; they match the data-key names in FLAGS except autosmelt
     * versus auto_smelt, so configure calls must use this list and flag lookups must use FLAGS.
     */
    private static final List<String> ENCHANTS = List.of("autosmelt", "bulldozer", "lavawalker", "magnet");
    /**
     * Persistent data key names as stored on items; this order fixes the order in which flags()
     * prints them.
     */
    private static final List<String> FLAGS = List.of("auto_smelt", "bulldozer", "lavawalker", "magnet");

    /**
     * The profession is set inside the spawn consumer, so the villager has it from the moment it
     * exists.
     */
    private Villager villager(Villager.Profession profession) {
        return world.spawn(player.getLocation(), Villager.class, villager -> villager.setProfession(profession));
    }

    private void acquireTrade(Villager villager) {
        // The recipe passed in never shows up in the asserted trade lists; only the trades the
        // plugin's listener puts on the villager do.
        Bukkit.getPluginManager().callEvent(new VillagerAcquireTradeEvent(villager, new MerchantRecipe(new ItemStack(Material.BOOK), 1)));
    }

    /** Each trade as "flags | lore | ingredients | max uses, villager experience, price multiplier". */
    private List<String> trades(Villager villager) {
        // One string per recipe, in the villager's recipe order, with each ingredient written as
        // "TYPE xN", e.g. "[EMERALD x24, BOOK x1]".
        List<String> trades = new ArrayList<>();
        for (MerchantRecipe recipe : villager.getRecipes()) {
            List<String> ingredients = new ArrayList<>();
            for (ItemStack ingredient : recipe.getIngredients()) {
                ingredients.add(ingredient.getType() + " x" + ingredient.getAmount());
            }
            // The last field is max uses, villager experience and price multiplier, so "12, 10,
            // 0.05" means 12 uses, 10 experience and a 0.05 multiplier.
            trades.add(flags(recipe.getResult()) + " | " + lore(recipe.getResult()) + " | " + ingredients + " | "
                    + recipe.getMaxUses() + ", " + recipe.getVillagerExperience() + ", " + recipe.getPriceMultiplier());
        }
        return trades;
    }

    /**
     * Only the presence of each byte is checked, not its value; an untouched fish prints as "COD
     * []".
     */
    private String flags(ItemStack item) {
        List<String> flags = new ArrayList<>();
        for (String flag : FLAGS) {
            if (data(item, flag, PersistentDataType.BYTE) != null) {
                flags.add(flag);
            }
        }
        return item.getType() + " " + flags;
    }

    /**
     * Replaces the whole lore with one plain text component per line and writes the meta back,
     * mutating and returning the same stack so it chains with flagged.
     */
    private ItemStack withLore(ItemStack item, String... lines) {
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = new ArrayList<>();
        for (String line : lines) {
            lore.add(Component.text(line));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void librarianGainsABookTradeForEachEnchantThatHits() throws Exception {
        for (String enchant : ENCHANTS) {
            // A chance of 1 makes every enchant's roll hit, so all four book trades are expected.
            configure("enchants." + enchant + ".villager.chance", 1);
        }
        Villager librarian = villager(Villager.Profession.LIBRARIAN);

        acquireTrade(librarian);

        // The rolled lavawalker level is read from the book itself so the expected lore can repeat
        // "I" that many times, e.g. level 2 gives "II", keeping the assertion independent of the
        // roll.
        int lavawalkerLevel = data(librarian.getRecipes().get(2).getResult(), "lavawalker_level", PersistentDataType.INTEGER);
        // Trades follow FLAGS order, each costing emeralds plus one book; only the lavawalker book
        // costs more emeralds.
        assertEquals(List.of(
                "ENCHANTED_BOOK [auto_smelt] | [Автоплавка] | [EMERALD x24, BOOK x1] | 12, 10, 0.05",
                "ENCHANTED_BOOK [bulldozer] | [Бульдозер] | [EMERALD x24, BOOK x1] | 12, 10, 0.05",
                "ENCHANTED_BOOK [lavawalker] | [Лавоходы " + "I".repeat(lavawalkerLevel) + "] | [EMERALD x28, BOOK x1] | 12, 10, 0.05",
                "ENCHANTED_BOOK [magnet] | [Магнит] | [EMERALD x24, BOOK x1] | 12, 10, 0.05"), trades(librarian));
    }

    @Test
    void noSecondTradeForAnEnchantNoneForOtherProfessionsOrASwitchOff() throws Exception {
        for (String enchant : ENCHANTS) {
            configure("enchants." + enchant + ".villager.chance", 1);
        }
        // Three ways to keep an enchant off the librarian: the whole enchant disabled, a villager
        // chance of 0, or the villager section disabled; only autosmelt is left.
        configure("enchants.bulldozer.enabled", false);
        configure("enchants.lavawalker.villager.chance", 0);
        configure("enchants.magnet.villager.enabled", false);
        Villager librarian = villager(Villager.Profession.LIBRARIAN);
        Villager farmer = villager(Villager.Profession.FARMER);

        acquireTrade(librarian);
        // A second acquire event must not add a duplicate autosmelt trade, which is why exactly
        // one recipe is expected.
        acquireTrade(librarian);
        acquireTrade(farmer);

        assertEquals(1, librarian.getRecipes().size());
        // Splitting on " |" keeps only the first field, the material and flags.
        assertEquals("ENCHANTED_BOOK [auto_smelt]", trades(librarian).get(0).split(" \\|")[0]);
        assertEquals(0, farmer.getRecipes().size());
    }

    private ItemStack fish(PlayerFishEvent.State state) {
        // The cod is dropped as a real entity so the listener can replace its stack; the stack is
        // read after the event so any replacement shows up.
        Item caught = world.dropItemNaturally(player.getLocation(), new ItemStack(Material.COD));
        Bukkit.getPluginManager().callEvent(new PlayerFishEvent(player, caught, state));
        return caught.getItemStack();
    }

    @Test
    void aCaughtFishBecomesABook() throws Exception {
        configure("enchants.bulldozer.fishing.chance", 1);

        ItemStack catchStack = fish(PlayerFishEvent.State.CAUGHT_FISH);

        assertEquals("ENCHANTED_BOOK [bulldozer]", flags(catchStack));
        assertEquals(List.of("Бульдозер"), lore(catchStack));
    }

    @Test
    void fishingChancesStackInAFixedOrderAndOnlyCaughtFishCount() throws Exception {
        for (String enchant : ENCHANTS) {
            configure("enchants." + enchant + ".fishing.chance", 1);
        }
        // With every fishing chance at 1, a catch still gets only one enchant, the first that hits
        // in fixed order: autosmelt, then bulldozer once autosmelt fishing is off, then magnet
        // once bulldozer is off and lavawalker's chance is 0.
        List<String> books = new ArrayList<>(List.of(flags(fish(PlayerFishEvent.State.CAUGHT_FISH))));
        configure("enchants.autosmelt.fishing.enabled", false);
        books.add(flags(fish(PlayerFishEvent.State.CAUGHT_FISH)));
        configure("enchants.bulldozer.enabled", false);
        configure("enchants.lavawalker.fishing.chance", 0);
        books.add(flags(fish(PlayerFishEvent.State.CAUGHT_FISH)));
        // A REEL_IN state leaves the cod untouched, so only CAUGHT_FISH converts.
        books.add(flags(fish(PlayerFishEvent.State.REEL_IN)));

        assertEquals(List.of("ENCHANTED_BOOK [auto_smelt]", "ENCHANTED_BOOK [bulldozer]", "ENCHANTED_BOOK [magnet]", "COD []"), books);
    }

    @Test
    void joiningBringsOldItemsUpToDate() {
        // A second player gets the old items before joining, so the join handler sees them; the
        // ender chest item checks that it is scanned as well as the inventory.
        Player joining = new Player(player.getLocation());
        ItemStack pickaxe = withLore(flagged(Material.DIAMOND_PICKAXE, "auto_smelt", "magnet"), "AutoSmelt: Off", "Магнит: Вкл");
        ItemStack boots = withLore(flagged(Material.DIAMOND_BOOTS, "lavawalker"), "Лавоходы II");
        ItemStack book = withLore(flagged(Material.ENCHANTED_BOOK, "magnet", "auto_smelt"), "Magnet", "Автоплавка I");
        joining.getInventory().setItemInMainHand(pickaxe);
        joining.getInventory().setBoots(boots);
        joining.getEnderChest().setItem(5, book);

        Bukkit.join(joining);

        // The old off line becomes an enabled byte of 0 and the on line a byte of 1, and both lore
        // lines are rewritten into the current format.
        assertEquals(List.of((byte) 0, (byte) 1), List.of(data(pickaxe, "auto_smelt_enabled", PersistentDataType.BYTE),
                data(pickaxe, "magnet_enabled", PersistentDataType.BYTE)));
        assertEquals(List.of("Автоплавка: Выкл", "Магнит: Вкл"), lore(pickaxe));
        // The level 2 comes from the roman numeral in the old boots lore, and the level line
        // merges into a single status line.
        assertEquals(2, data(boots, "lavawalker_level", PersistentDataType.INTEGER));
        assertEquals(List.of("Лавоходы: Вкл"), lore(boots));
        // Book lore loses numerals, keeps no status, and is reordered to FLAGS order even though
        // the book was flagged magnet first.
        assertEquals(List.of("Автоплавка", "Магнит"), lore(book));
    }

    @Test
    void playersOnlineAtEnableAreUpdatedOnTheFirstTick() throws Exception {
        // Resetting discards the plugin enabled in startServer, so this player is online before
        // the plugin is enabled again.
        Bukkit.reset();
        Player online = new Player(player.getLocation());
        ItemStack pickaxe = withLore(flagged(Material.DIAMOND_PICKAXE, "bulldozer"), "Бульдозер: Выкл");
        ItemStack boots = withLore(flagged(Material.DIAMOND_BOOTS, "lavawalker"), "Lavawalker I", "Lavawalker: Off");
        online.getInventory().setItem(8, pickaxe);
        online.getInventory().setBoots(boots);
        Bukkit.join(online);

        // enablePlugin runs the first tick, which is when already-online players are upgraded.
        enablePlugin();

        // Lore already in the current format stays as is, and its off status still sets the
        // enabled byte to 0.
        assertEquals(List.of("Бульдозер: Выкл"), lore(pickaxe));
        assertEquals((byte) 0, data(pickaxe, "bulldozer_enabled", PersistentDataType.BYTE));
        // "Lavawalker I" plus "Lavawalker: Off" become level 1, enabled byte 0 and one merged lore
        // line.
        assertEquals(List.of(1, (byte) 0), List.of(data(boots, "lavawalker_level", PersistentDataType.INTEGER),
                data(boots, "lavawalker_enabled", PersistentDataType.BYTE)));
        assertEquals(List.of("Лавоходы: Выкл"), lore(boots));
    }

    /**
     * Every field is set away from its default (7 max uses, 3 uses, 0.2 multiplier, 5 experience,
     * reward on, 30 emeralds) so kept() can prove a refresh replaces only the result.
     */
    private MerchantRecipe staleTrade(ItemStack book) {
        MerchantRecipe recipe = new MerchantRecipe(book, 7);
        recipe.setUses(3);
        recipe.setPriceMultiplier(0.2f);
        recipe.setVillagerExperience(5);
        recipe.setExperienceReward(true);
        recipe.addIngredient(new ItemStack(Material.EMERALD, 30));
        return recipe;
    }

    /**
     * The fields are joined in the order of the expected string "7, 3, 0.2, 5, true, 30".
     */
    private static String kept(MerchantRecipe recipe) {
        return recipe.getMaxUses() + ", " + recipe.getUses() + ", " + recipe.getPriceMultiplier() + ", " + recipe.getVillagerExperience()
                + ", " + recipe.hasExperienceReward() + ", " + recipe.getIngredients().get(0).getAmount();
    }

    @Test
    void rightClickingALibrarianRefreshesItsBookTrades() {
        Villager librarian = villager(Villager.Profession.LIBRARIAN);
        // The first lore line is unrelated and must survive; only the old "AutoSmelt I" line is
        // rewritten.
        librarian.setRecipes(List.of(staleTrade(withLore(flagged(Material.ENCHANTED_BOOK, "auto_smelt"), "Редкая", "AutoSmelt I"))));

        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, librarian));

        MerchantRecipe refreshed = librarian.getRecipes().get(0);
        assertEquals(List.of("Редкая", "Автоплавка"), lore(refreshed.getResult()));
        assertEquals("7, 3, 0.2, 5, true, 30", kept(refreshed));
    }

    @Test
    void librariansInLoadedWorldsAreRefreshedOnTheFirstTickAndOnlyTheirAutosmeltAndBulldozerBooks() throws Exception {
        Bukkit.reset();
        // The world is fetched again because the reset replaces it.
        world = Bukkit.getWorlds().get(0);
        Villager librarian = villager(Villager.Profession.LIBRARIAN);
        librarian.setRecipes(List.of(staleTrade(withLore(flagged(Material.ENCHANTED_BOOK, "bulldozer"), "Bulldozer")),
                staleTrade(withLore(flagged(Material.ENCHANTED_BOOK, "magnet"), "Magnet"))));

        enablePlugin();

        assertEquals(List.of("Бульдозер"), lore(librarian.getRecipes().get(0).getResult()));
        assertEquals("7, 3, 0.2, 5, true, 30", kept(librarian.getRecipes().get(0)));
        // The magnet book keeps its old lore, since the first-tick pass refreshes only autosmelt
        // and bulldozer books.
        assertEquals(List.of("Magnet"), lore(librarian.getRecipes().get(1).getResult()));
    }
}
