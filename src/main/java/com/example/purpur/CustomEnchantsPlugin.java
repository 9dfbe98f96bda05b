/*
 * Adds four custom item enchantments to a Bukkit/Paper server. Each one is stored as a byte tag in
 * an item's persistent data container: autosmelt, bulldozer and magnet go on tools, and a levelled
 * lavawalker goes on boots. Books carrying these tags reach players through librarian trades and
 * fishing catches, and an anvil handler copies a book's tags onto a tool or boots together with an
 * on/off flag. Block breaks, player movement and a sneak-right-click toggle menu then read those
 * tags, and the per-item flags are mirrored into gray lore lines. Config values are cached in
 * fields and reread by the reload command, while tag keys and the smelting lookup are built once
 * on enable.
 */
package com.example.purpur;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Registers itself as the event listener in onEnable, so every handler below shares these fields,
 * the tag keys and the smelt cache.
 */
public class CustomEnchantsPlugin extends JavaPlugin implements Listener {
    /**
     * Menu titles double as menu identity: onInventoryClick compares the plain text of the open
     * view's title with these two strings, so a title changed here changes both how the menu is
     * built and how its clicks are recognised.
     */
    private static final String MENU_TITLE = "Режимы Кирки";
    private static final String BOOTS_MENU_TITLE = "Режимы Ботинок";

    /**
     * Keys for persistent data tags. The four enchant keys mark presence with a byte, the *Enabled
     * keys hold 1 or 0, the level key holds an integer and the menu-action key holds a string on
     * menu buttons. All stay null until onEnable assigns them.
     */
    private NamespacedKey keyAutoSmelt;
    private NamespacedKey keyBulldozer;
    private NamespacedKey keyLavawalker;
    private NamespacedKey keyLavawalkerLevel;
    private NamespacedKey keyMagnet;
    private NamespacedKey keyAutoSmeltEnabled;
    private NamespacedKey keyBulldozerEnabled;
    private NamespacedKey keyLavawalkerEnabled;
    private NamespacedKey keyMagnetEnabled;
    private NamespacedKey keyMenuAction;

    private final PlainTextComponentSerializer plainText = PlainTextComponentSerializer.plainText();
    private final Random random = new Random();
    /**
     * Keys (world UID plus coordinates) of blocks the bulldozer is breaking right now;
     * onBlockBreak returns early for them so the synthetic break events it fires are not processed
     * a second time.
     */
    private final Set<String> processingBlocks = new HashSet<>();
    /**
     * Maps a raw material to one cooking result, filled once by buildSmeltCache; the stored stacks
     * are templates and are always cloned before being handed out.
     */
    private final Map<Material, ItemStack> smeltCache = new EnumMap<>(Material.class);

    /**
     * Global switches per enchant: when one is false its block, movement and menu effects and its
     * trade and fishing sources are skipped, but tags already on items stay where they are.
     */
    private boolean autoSmeltEnabled;
    private boolean bulldozerEnabled;
    private boolean lavawalkerEnabled;
    private boolean magnetEnabled;
    private boolean autoSmeltVillagerEnabled;
    private boolean bulldozerVillagerEnabled;
    private boolean lavawalkerVillagerEnabled;
    private boolean magnetVillagerEnabled;
    private boolean autoSmeltFishingEnabled;
    private boolean bulldozerFishingEnabled;
    private boolean lavawalkerFishingEnabled;
    private boolean magnetFishingEnabled;
    /**
     * Chances are compared against Random.nextDouble, which lies in [0, 1), so 0 switches a source
     * off and 1 or more always succeeds.
     */
    private double autoSmeltVillagerChance;
    private double bulldozerVillagerChance;
    private double lavawalkerVillagerChance;
    private double magnetVillagerChance;
    private double autoSmeltFishingChance;
    private double bulldozerFishingChance;
    private double lavawalkerFishingChance;
    private double magnetFishingChance;
    /**
     * When false, lavawalker obsidian turns back into lava after lavawalkerRevertSeconds, which
     * loadSettings keeps at 1 or more.
     */
    private boolean lavawalkerPermanent;
    private int lavawalkerRevertSeconds;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so loadSettings always has a
        // file to read.
        saveDefaultConfig();
        loadSettings();

        // Keys must be assigned before registerEvents below, because every handler builds or reads
        // tags with them.
        keyAutoSmelt = new NamespacedKey(this, "auto_smelt");
        keyBulldozer = new NamespacedKey(this, "bulldozer");
        keyLavawalker = new NamespacedKey(this, "lavawalker");
        keyLavawalkerLevel = new NamespacedKey(this, "lavawalker_level");
        keyMagnet = new NamespacedKey(this, "magnet");
        keyAutoSmeltEnabled = new NamespacedKey(this, "auto_smelt_enabled");
        keyBulldozerEnabled = new NamespacedKey(this, "bulldozer_enabled");
        keyLavawalkerEnabled = new NamespacedKey(this, "lavawalker_enabled");
        keyMagnetEnabled = new NamespacedKey(this, "magnet_enabled");
        keyMenuAction = new NamespacedKey(this, "menu_action");
        // The smelt lookup is built only here; the reload command does not rebuild it.
        buildSmeltCache();
        Bukkit.getPluginManager().registerEvents(this, this);
        // Migration of existing librarian trades and online players' items runs as scheduled tasks
        // on a later tick, not inside onEnable itself.
        Bukkit.getScheduler().runTask(this, this::updateExistingLibrarians);
        Bukkit.getScheduler().runTask(this, this::updateOnlinePlayers);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command lets Bukkit show that command's usage message.
        if (!command.getName().equalsIgnoreCase("custom-enchants")) {
            return false;
        }
        // Anything other than exactly one argument equal to reload, in any case, only prints the
        // usage line.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(Component.text("Использование: /custom-enchants reload"));
            return true;
        }
        // Operators pass even without the permission node.
        if (!sender.isOp() && !sender.hasPermission("custom-enchants.reload")) {
            sender.sendMessage(Component.text("Нет прав."));
            return true;
        }
        // Only the cached config fields are refreshed; tag keys and the smelt cache keep the state
        // built on enable.
        loadSettings();
        sender.sendMessage(Component.text("CustomEnchants: конфиг перезагружен."));
        return true;
    }

    private void loadSettings() {
        // Rereads the file from disk first, so edits made since the last load are seen.
        reloadConfig();
        autoSmeltEnabled = getConfig().getBoolean("enchants.autosmelt.enabled", true);
        bulldozerEnabled = getConfig().getBoolean("enchants.bulldozer.enabled", true);
        lavawalkerEnabled = getConfig().getBoolean("enchants.lavawalker.enabled", true);
        magnetEnabled = getConfig().getBoolean("enchants.magnet.enabled", true);
        autoSmeltVillagerEnabled = getConfig().getBoolean("enchants.autosmelt.villager.enabled", true);
        bulldozerVillagerEnabled = getConfig().getBoolean("enchants.bulldozer.villager.enabled", true);
        lavawalkerVillagerEnabled = getConfig().getBoolean("enchants.lavawalker.villager.enabled", true);
        magnetVillagerEnabled = getConfig().getBoolean("enchants.magnet.villager.enabled", true);
        autoSmeltFishingEnabled = getConfig().getBoolean("enchants.autosmelt.fishing.enabled", true);
        bulldozerFishingEnabled = getConfig().getBoolean("enchants.bulldozer.fishing.enabled", true);
        lavawalkerFishingEnabled = getConfig().getBoolean("enchants.lavawalker.fishing.enabled", true);
        magnetFishingEnabled = getConfig().getBoolean("enchants.magnet.fishing.enabled", true);
        autoSmeltVillagerChance = getConfig().getDouble("enchants.autosmelt.villager.chance", 0.06);
        bulldozerVillagerChance = getConfig().getDouble("enchants.bulldozer.villager.chance", 0.06);
        lavawalkerVillagerChance = getConfig().getDouble("enchants.lavawalker.villager.chance", 0.10);
        magnetVillagerChance = getConfig().getDouble("enchants.magnet.villager.chance", 0.10);
        autoSmeltFishingChance = getConfig().getDouble("enchants.autosmelt.fishing.chance", 0.02);
        bulldozerFishingChance = getConfig().getDouble("enchants.bulldozer.fishing.chance", 0.02);
        lavawalkerFishingChance = getConfig().getDouble("enchants.lavawalker.fishing.chance", 0.10);
        magnetFishingChance = getConfig().getDouble("enchants.magnet.fishing.chance", 0.10);
        lavawalkerPermanent = getConfig().getBoolean("enchants.lavawalker.permanent", true);
        // Clamped to at least 1, so a configured 0 or a negative value still gives a one-second
        // (20-tick) revert delay.
        lavawalkerRevertSeconds = Math.max(1, getConfig().getInt("enchants.lavawalker.revert-seconds", 10));
    }

    /**
     * Walks every registered recipe, keeps only cooking recipes (furnace, blast furnace, smoker,
     * campfire), and maps each input material to that recipe's result.
     */
    private void buildSmeltCache() {
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (!(recipe instanceof CookingRecipe<?> cooking)) {
                continue;
            }
            ItemStack result = cooking.getResult();
            // Recipes with no result or an air result would map ores to nothing, so they are left
            // out.
            if (result == null || result.getType() == Material.AIR) {
                continue;
            }
            RecipeChoice choice = cooking.getInputChoice();
            if (choice instanceof RecipeChoice.MaterialChoice materialChoice) {
                for (Material m : materialChoice.getChoices()) {
                    // putIfAbsent makes the first recipe seen for a material win, so later cooking
                    // recipes with the same input are ignored; clones keep the cache separate from
                    // the recipe objects.
                    smeltCache.putIfAbsent(m, result.clone());
                }
            } else if (choice instanceof RecipeChoice.ExactChoice exactChoice) {
                // Exact choices are reduced to their material, so any later stack of that material
                // matches, whatever its meta.
                for (ItemStack input : exactChoice.getChoices()) {
                    if (input != null && input.getType() != Material.AIR) {
                        smeltCache.putIfAbsent(input.getType(), result.clone());
                    }
                }
            }
        }
    }

    /**
     * Handles a player's break with the main-hand item in three steps: autosmelt, then magnet only
     * when autosmelt did not take over, then bulldozer on the surrounding ring. Each enchant needs
     * its global switch, a fitting tool type, the item tag and the item's own on flag. Autosmelt
     * and bulldozer need a pickaxe, while magnet works with any tool.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        String key = blockKey(block);
        // Synthetic events fired by breakNearbyBlocks arrive here as well; their keys are in
        // processingBlocks at that moment, so those blocks are not smelted or bulldozed again.
        if (processingBlocks.contains(key)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        boolean isPickaxe = isPickaxe(tool.getType());
        boolean isTool = isTool(tool.getType());
        boolean hasAutoSmelt = autoSmeltEnabled && isPickaxe && hasCustomEnchant(tool, keyAutoSmelt) && isAutoSmeltEnabled(tool);
        boolean hasBulldozer = bulldozerEnabled && isPickaxe && hasCustomEnchant(tool, keyBulldozer) && isBulldozerEnabled(tool);
        boolean hasMagnet = magnetEnabled && isTool && hasCustomEnchant(tool, keyMagnet) && isMagnetEnabled(tool);
        // Without any active enchant the break is left entirely to the server.
        if (!hasAutoSmelt && !hasBulldozer && !hasMagnet) {
            return;
        }

        // Silk touch turns autosmelt off for this break and also for the bulldozer pass below,
        // since hasAutoSmelt is passed on to it.
        if (hasAutoSmelt && tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            hasAutoSmelt = false;
        }

        boolean autoSmeltHandled = false;
        if (hasAutoSmelt) {
            // The magnet flag doubles as the toInventory flag, so smelted drops go into the
            // inventory when both enchants are active.
            boolean handled = dropAutoSmelted(block, player, tool, event, hasMagnet);
            if (handled) {
                // The tool loses one durability point each time a custom drop path actually ran.
                damageTool(tool, player, 1);
                autoSmeltHandled = true;
            }
        }

        // Reached when autosmelt is off or found no drop with a cached cooking result, so those
        // blocks can still be pulled in by the magnet.
        if (hasMagnet && !autoSmeltHandled) {
            boolean handled = dropWithMagnet(block, player, tool, event);
            if (handled) {
                damageTool(tool, player, 1);
            }
        }

        // Bulldozer runs after the origin block has been handled, whichever drop path was used for
        // it.
        if (hasBulldozer) {
            breakNearbyBlocks(block, player, tool, hasAutoSmelt, hasMagnet);
        }
    }

    /**
     * Breaks each of the eight blocks around the origin in the plane chosen by
     * getBulldozerTargets, firing a BlockBreakEvent for each so other listeners can cancel or
     * adjust it. Drops then follow the same order as for the origin: autosmelt, then magnet, then
     * a plain natural break. Every block broken through a custom drop path costs the tool one
     * durability point.
     */
    private void breakNearbyBlocks(Block origin, Player player, ItemStack tool, boolean hasAutoSmelt, boolean hasMagnet) {
        List<Block> targets = getBulldozerTargets(origin, player);
        for (Block target : targets) {
            // Air, liquids and unbreakable blocks in the ring are never broken.
            if (shouldSkipBlock(target)) {
                continue;
            }
            String key = blockKey(target);
            if (processingBlocks.contains(key)) {
                continue;
            }

            // The key is added before callEvent so onBlockBreak ignores the synthetic event; the
            // finally block removes it again on continue or on an exception.
            processingBlocks.add(key);
            try {
                BlockBreakEvent extraEvent = new BlockBreakEvent(target, player);
                // Firing the event only notifies listeners; the block itself is broken further
                // down.
                Bukkit.getPluginManager().callEvent(extraEvent);
                if (extraEvent.isCancelled()) {
                    // A cancelled event leaves the block untouched, and the finally still clears
                    // its key.
                    continue;
                }

                if (hasAutoSmelt) {
                    boolean handled = dropAutoSmelted(target, player, tool, extraEvent, hasMagnet);
                    if (handled) {
                        damageTool(tool, player, 1);
                    } else if (hasMagnet) {
                        boolean magnetHandled = dropWithMagnet(target, player, tool, extraEvent);
                        if (magnetHandled) {
                            damageTool(tool, player, 1);
                        } else {
                            // breakNaturally with the tool computes drops for that tool, and true
                            // plays the break effect.
                            target.breakNaturally(tool, true);
                        }
                    } else {
                        target.breakNaturally(tool, true);
                    }
                } else if (hasMagnet) {
                    boolean magnetHandled = dropWithMagnet(target, player, tool, extraEvent);
                    if (magnetHandled) {
                        damageTool(tool, player, 1);
                    } else {
                        target.breakNaturally(tool, true);
                    }
                } else {
                    target.breakNaturally(tool, true);
                }

                // Experience left on the synthetic event by other listeners is spawned as an orb
                // at the block; zero or less spawns nothing.
                int exp = extraEvent.getExpToDrop();
                if (exp > 0) {
                    target.getWorld().spawn(target.getLocation(), ExperienceOrb.class,
                            orb -> orb.setExperience(exp));
                }
            } finally {
                processingBlocks.remove(key);
            }
        }
    }

    /**
     * Replaces a block's drops with their cooked forms, putting them into the player's inventory
     * when toInventory is set and otherwise dropping them at the block. Returns false without
     * touching the block when the block is skipped, drops nothing, or has no drop with a cooking
     * result, so the caller can choose another path.
     */
    private boolean dropAutoSmelted(Block block, Player player, ItemStack tool, BlockBreakEvent event, boolean toInventory) {
        if (shouldSkipBlock(block)) {
            return false;
        }
        // Drops are computed for this tool and player, so the smelted amounts follow what the tool
        // would normally yield.
        Collection<ItemStack> drops = block.getDrops(tool, player);
        if (drops.isEmpty()) {
            return false;
        }
        List<ItemStack> out = new ArrayList<>();
        boolean smeltedAny = false;
        for (ItemStack drop : drops) {
            ItemStack smelted = getSmeltResult(drop);
            if (smelted != null) {
                smeltedAny = true;
                ItemStack adjusted = smelted.clone();
                // Amount is result size times drop size: a drop of 3 raw items whose recipe yields
                // 1 cooked item becomes 3 cooked items.
                adjusted.setAmount(smelted.getAmount() * drop.getAmount());
                out.add(adjusted);
            } else {
                // Drops without a cooking result still go out unchanged alongside the smelted
                // ones.
                out.add(drop.clone());
            }
        }
        // If nothing smelted, the event and block are left as they were so the caller can fall
        // back.
        if (!smeltedAny) {
            return false;
        }
        // Vanilla drops are switched off before the replacements are handed out, so items are not
        // doubled.
        event.setDropItems(false);
        for (ItemStack item : out) {
            if (toInventory) {
                addToInventory(player, item, block);
            } else {
                block.getWorld().dropItemNaturally(block.getLocation(), item);
            }
        }
        // The block is cleared directly with physics off, so neighbours get no update from this
        // change.
        block.setType(Material.AIR, false);
        return true;
    }

    /**
     * Sends all of a block's normal drops straight to the player's inventory, with overflow
     * dropped at the block. Returns false for skipped blocks or empty drops so the caller can
     * break the block normally.
     */
    private boolean dropWithMagnet(Block block, Player player, ItemStack tool, BlockBreakEvent event) {
        if (shouldSkipBlock(block)) {
            return false;
        }
        Collection<ItemStack> drops = block.getDrops(tool, player);
        if (drops.isEmpty()) {
            return false;
        }
        // Vanilla drops are disabled on the event, since the items are delivered here instead.
        event.setDropItems(false);
        for (ItemStack item : drops) {
            addToInventory(player, item, block);
        }
        block.setType(Material.AIR, false);
        return true;
    }

    /**
     * addItem returns whatever did not fit; those leftovers are dropped at the broken block, so a
     * full inventory loses nothing.
     */
    private void addToInventory(Player player, ItemStack item, Block block) {
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        if (!leftover.isEmpty()) {
            for (ItemStack extra : leftover.values()) {
                block.getWorld().dropItemNaturally(block.getLocation(), extra);
            }
        }
    }

    private ItemStack getSmeltResult(ItemStack input) {
        if (input == null || input.getType() == Material.AIR) {
            return null;
        }
        // Lookup is by material only; the clone lets callers change the amount without touching
        // the cached template, and null means no cooking result.
        ItemStack cached = smeltCache.get(input.getType());
        return cached == null ? null : cached.clone();
    }

    /**
     * Air, liquids, bedrock, end portal blocks and other unbreakable blocks are never handled by
     * autosmelt or magnet, and the bulldozer never breaks them.
     */
    private boolean shouldSkipBlock(Block block) {
        // A negative hardness marks a block that cannot be mined.
        Material type = block.getType();
        return type.isAir()
                || block.isLiquid()
                || type.getHardness() < 0
                || type == Material.BEDROCK
                || type == Material.END_PORTAL_FRAME
                || type == Material.END_PORTAL;
    }

    /**
     * Type checks go by the enum name suffix, so every material named like a pickaxe counts.
     */
    private boolean isPickaxe(Material material) {
        return material.name().endsWith("_PICKAXE");
    }

    /**
     * Null yields false instead of failing.
     */
    private boolean isBoots(Material material) {
        return material != null && material.name().endsWith("_BOOTS");
    }

    /**
     * The _AXE test does not match pickaxes, whose names end in KAXE; they are caught by the
     * _PICKAXE test instead.
     */
    private boolean isTool(Material material) {
        if (material == null) {
            return false;
        }
        String name = material.name();
        return name.endsWith("_PICKAXE")
                || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL")
                || name.endsWith("_HOE");
    }

    /**
     * Picks the 3x3 plane perpendicular to the axis the player looks along most and returns its
     * eight blocks without the origin. Ties favour Y, then X over Z. Looking straight down, (0,
     * -1, 0), gives the horizontal X-Z ring; looking along +X gives the vertical Y-Z plane;
     * looking along Z gives the X-Y plane.
     */
    private List<Block> getBulldozerTargets(Block origin, Player player) {
        Vector dir = player.getEyeLocation().getDirection();
        double ax = Math.abs(dir.getX());
        double ay = Math.abs(dir.getY());
        double az = Math.abs(dir.getZ());

        List<Block> result = new ArrayList<>(8);
        if (ay >= ax && ay >= az) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    result.add(origin.getRelative(dx, 0, dz));
                }
            }
        } else if (ax >= az) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dy == 0 && dz == 0) {
                        continue;
                    }
                    result.add(origin.getRelative(0, dy, dz));
                }
            }
        } else {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) {
                        continue;
                    }
                    result.add(origin.getRelative(dx, dy, 0));
                }
            }
        }
        return result;
    }

    /**
     * Sneaking plus a main-hand right click with a tagged item opens the toggle menu and cancels
     * the interaction, so the item's normal use does not happen. Boots are checked first and need
     * only the lavawalker tag; tools show only the enchants whose global switch is on.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!event.getPlayer().isSneaking()) {
            return;
        }
        // The interact event can fire once per hand; keeping only HAND stops the off-hand call
        // from opening a second menu.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!event.getAction().isRightClick()) {
            return;
        }
        ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        // Boots never reach the tool checks below, since isTool does not match them.
        if (isBoots(tool.getType())) {
            boolean hasLava = lavawalkerEnabled && hasCustomEnchant(tool, keyLavawalker);
            if (!hasLava) {
                return;
            }
            event.setCancelled(true);
            openBootsMenu(event.getPlayer(), tool, hasLava);
            return;
        }
        if (!isTool(tool.getType())) {
            return;
        }
        // Unlike block breaking, the menu accepts any tagged tool, not only pickaxes, for
        // autosmelt and bulldozer.
        boolean hasAuto = autoSmeltEnabled && hasCustomEnchant(tool, keyAutoSmelt);
        boolean hasBulldozer = bulldozerEnabled && hasCustomEnchant(tool, keyBulldozer);
        boolean hasMagnet = magnetEnabled && hasCustomEnchant(tool, keyMagnet);
        if (!hasAuto && !hasBulldozer && !hasMagnet) {
            return;
        }
        event.setCancelled(true);
        openModeMenu(event.getPlayer(), tool, hasAuto, hasBulldozer, hasMagnet);
    }

    /**
     * Items whose meta is not Damageable are left alone; the rest lose the given amount through
     * the damage call that takes the holding player.
     */
    private void damageTool(ItemStack tool, Player player, int amount) {
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        if (!(tool.getItemMeta() instanceof Damageable)) {
            return;
        }
        tool.damage(amount, player);
    }

    /**
     * When a librarian gains a trade, each enabled enchant rolls on its own and appends a book
     * trade to the villager's list, so one event can add several books. An enchant already sold by
     * this villager is not offered again. With the default 0.06 chance, autosmelt is added on
     * about 6 of every 100 trade unlocks.
     */
    @EventHandler(ignoreCancelled = true)
    public void onVillagerAcquireTrade(VillagerAcquireTradeEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
            return;
        }
        // Works on a mutable copy and writes the villager's recipes back only when something was
        // added.
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        boolean changed = false;
        if (autoSmeltEnabled && autoSmeltVillagerEnabled
                && random.nextDouble() < autoSmeltVillagerChance
                && !hasEnchantTrade(recipes, keyAutoSmelt)) {
            // Added straight to the villager's list; the event's own trade is left as it is.
            recipes.add(createBookTrade(keyAutoSmelt, "Автоплавка"));
            changed = true;
        }
        if (bulldozerEnabled && bulldozerVillagerEnabled
                && random.nextDouble() < bulldozerVillagerChance
                && !hasEnchantTrade(recipes, keyBulldozer)) {
            recipes.add(createBookTrade(keyBulldozer, "Бульдозер"));
            changed = true;
        }
        if (lavawalkerEnabled && lavawalkerVillagerEnabled
                && random.nextDouble() < lavawalkerVillagerChance
                && !hasEnchantTrade(recipes, keyLavawalker)) {
            recipes.add(createLavawalkerBookTrade());
            changed = true;
        }
        if (magnetEnabled && magnetVillagerEnabled
                && random.nextDouble() < magnetVillagerChance
                && !hasEnchantTrade(recipes, keyMagnet)) {
            recipes.add(createBookTrade(keyMagnet, "Магнит"));
            changed = true;
        }
        if (changed) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Book trades cost 24 emeralds plus one book, allow 12 uses, give 10 villager experience and
     * use a 0.05 price multiplier.
     */
    private MerchantRecipe createBookTrade(NamespacedKey key, String name) {
        ItemStack book = createEnchantedBook(key, name);
        MerchantRecipe recipe = new MerchantRecipe(book, 12);
        recipe.setVillagerExperience(10);
        recipe.setPriceMultiplier(0.05f);
        recipe.addIngredient(new ItemStack(Material.EMERALD, 24));
        recipe.addIngredient(new ItemStack(Material.BOOK, 1));
        return recipe;
    }

    /**
     * Same terms as createBookTrade but 28 emeralds; the level is rolled once when the trade is
     * made, so every use sells that same level.
     */
    private MerchantRecipe createLavawalkerBookTrade() {
        ItemStack book = createLavawalkerBook();
        MerchantRecipe recipe = new MerchantRecipe(book, 12);
        recipe.setVillagerExperience(10);
        recipe.setPriceMultiplier(0.05f);
        recipe.addIngredient(new ItemStack(Material.EMERALD, 28));
        recipe.addIngredient(new ItemStack(Material.BOOK, 1));
        return recipe;
    }

    /**
     * Matches plain and enchanted book results that carry the key, so a second trade for the same
     * enchant is never added.
     */
    private boolean hasEnchantTrade(List<MerchantRecipe> recipes, NamespacedKey key) {
        for (MerchantRecipe recipe : recipes) {
            ItemStack result = recipe.getResult();
            if ((result.getType() == Material.ENCHANTED_BOOK || result.getType() == Material.BOOK)
                    && hasCustomEnchant(result, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps a caught item for a custom book using one roll against cumulative bounds in a fixed
     * order: autosmelt, bulldozer, lavawalker, magnet. With the defaults 0.02, 0.02, 0.10 and
     * 0.10, a roll of 0.03 passes the autosmelt bound 0.02 but falls under 0.04 and yields
     * bulldozer, while rolls of 0.24 or more leave the catch alone. A disabled enchant adds
     * nothing to the cursor, so later ones move down.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
            return;
        }
        // The catch is an item entity whose stack is swapped in place, keeping its motion toward
        // the player.
        if (!(event.getCaught() instanceof Item item)) {
            return;
        }

        double roll = random.nextDouble();
        double cursor = 0.0;
        if (autoSmeltEnabled && autoSmeltFishingEnabled) {
            cursor += autoSmeltFishingChance;
            if (roll < cursor) {
                item.setItemStack(createEnchantedBook(keyAutoSmelt, "Автоплавка"));
                return;
            }
        }
        if (bulldozerEnabled && bulldozerFishingEnabled) {
            cursor += bulldozerFishingChance;
            if (roll < cursor) {
                item.setItemStack(createEnchantedBook(keyBulldozer, "Бульдозер"));
                return;
            }
        }
        if (lavawalkerEnabled && lavawalkerFishingEnabled) {
            cursor += lavawalkerFishingChance;
            if (roll < cursor) {
                item.setItemStack(createLavawalkerBook());
                return;
            }
        }
        if (magnetEnabled && magnetFishingEnabled) {
            cursor += magnetFishingChance;
            if (roll < cursor) {
                item.setItemStack(createEnchantedBook(keyMagnet, "Магнит"));
            }
        }
    }

    /**
     * On each move with tagged, enabled boots, turns every lava source in a square one block below
     * the feet into obsidian. Level 1 uses radius 3, a 7x7 square of 49 blocks; level 2 uses
     * radius 5, an 11x11 square of 121 blocks. Flowing lava and lava at other heights are left
     * alone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Skipped early while the enchant is switched off, before any inventory lookups.
        if (!lavawalkerEnabled) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack boots = player.getInventory().getBoots();
        if (boots == null || boots.getType() == Material.AIR) {
            return;
        }
        if (!hasCustomEnchant(boots, keyLavawalker)) {
            return;
        }
        if (!isLavawalkerEnabled(boots)) {
            return;
        }

        // The scan covers one layer only, the block directly under the player's feet position.
        Block feet = player.getLocation().getBlock();
        Block center = feet.getRelative(0, -1, 0);
        int level = getLavawalkerLevel(boots);
        int radius = level == 1 ? 3 : 5;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Block target = center.getRelative(dx, 0, dz);
                if (target.getType() == Material.LAVA && isSourceLava(target)) {
                    // Physics is off so the change causes no neighbour updates; a revert is
                    // scheduled per converted block when the effect is not permanent.
                    target.setType(Material.OBSIDIAN, false);
                    if (!lavawalkerPermanent) {
                        scheduleLavaRevert(target);
                    }
                }
            }
        }
    }

    /**
     * Source lava has level 0 in its Levelled data, flowing lava a higher level; block data that
     * is not Levelled counts as a source.
     */
    private boolean isSourceLava(Block block) {
        if (block.getType() != Material.LAVA) {
            return false;
        }
        if (block.getBlockData() instanceof Levelled levelled) {
            return levelled.getLevel() == 0;
        }
        return true;
    }

    /**
     * Delay is in ticks at 20 per second: the default 10 seconds becomes 200 ticks. The task
     * restores lava only if the block is still obsidian, so a block mined or replaced in the
     * meantime stays as it is.
     */
    private void scheduleLavaRevert(Block block) {
        long delay = lavawalkerRevertSeconds * 20L;
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (block.getType() == Material.OBSIDIAN) {
                block.setType(Material.LAVA, false);
            }
        }, delay);
    }

    /**
     * The book carries the enchant only as a byte tag plus a gray lore line; no vanilla
     * enchantment is added.
     */
    private ItemStack createEnchantedBook(NamespacedKey key, String name) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = book.getItemMeta();
        setCustomEnchant(meta, key);
        addLoreLine(meta, name);
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Level 1 or 2 with equal odds, stored in its own integer tag and shown as a Roman numeral in
     * the lore.
     */
    private ItemStack createLavawalkerBook() {
        int level = random.nextBoolean() ? 1 : 2;
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = book.getItemMeta();
        setCustomEnchant(meta, keyLavawalker);
        meta.getPersistentDataContainer().set(keyLavawalkerLevel, PersistentDataType.INTEGER, level);
        addLoreLine(meta, "Лавоходы " + toRoman(level));
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Rewrites a custom book's lore from its tags. Every line starting with any enchant name in
     * Russian or English is removed, then one gray line per present tag is appended in a fixed
     * order. Running it twice gives the same lore.
     */
    private void normalizeBookDisplay(ItemStack book) {
        if (book == null || book.getType() != Material.ENCHANTED_BOOK) {
            return;
        }
        ItemMeta meta = book.getItemMeta();
        if (meta == null) {
            return;
        }

        boolean hasAuto = hasCustomEnchant(book, keyAutoSmelt);
        boolean hasBulldozer = hasCustomEnchant(book, keyBulldozer);
        boolean hasLava = hasCustomEnchant(book, keyLavawalker);
        boolean hasMagnet = hasCustomEnchant(book, keyMagnet);
        if (!hasAuto && !hasBulldozer && !hasLava && !hasMagnet) {
            return;
        }

        // The lore may be absent, in which case an empty list is used.
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("Автоплавка") || text.startsWith("AutoSmelt")
                    || text.startsWith("Бульдозер") || text.startsWith("Bulldozer")
                    || text.startsWith("Лавоходы") || text.startsWith("Lavawalker")
                    || text.startsWith("Магнит") || text.startsWith("Magnet");
        });

        if (hasAuto) {
            lore.add(grayPlain("Автоплавка"));
        }
        if (hasBulldozer) {
            lore.add(grayPlain("Бульдозер"));
        }
        if (hasLava) {
            // The level comes from the tag, or from the lore when the tag is missing, clamped to 1
            // or 2.
            int level = getLavawalkerLevel(book);
            lore.add(grayPlain("Лавоходы " + toRoman(level)));
        }
        if (hasMagnet) {
            lore.add(grayPlain("Магнит"));
        }
        meta.lore(lore);
        book.setItemMeta(meta);
    }

    /**
     * Migrates an existing item. Lavawalker boots and tagged tools get any missing enabled flag
     * (and the boots a missing level) from their lore, then their status lines are rewritten from
     * the tags. Enchanted books go through normalizeBookDisplay instead. Flags that are already
     * present are kept, so repeated runs never undo a player's choice.
     */
    private void updateExistingItemDisplay(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        if (item.getType() == Material.ENCHANTED_BOOK) {
            normalizeBookDisplay(item);
            return;
        }
        if (isBoots(item.getType())) {
            boolean hasLava = hasCustomEnchant(item, keyLavawalker);
            if (!hasLava) {
                return;
            }
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return;
            }
            if (!meta.getPersistentDataContainer().has(keyLavawalkerEnabled, PersistentDataType.BYTE)) {
                boolean enabled = parseEnabledFromLore(meta, "Лавоходы:", "Lavawalker:");
                meta.getPersistentDataContainer().set(keyLavawalkerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
            }
            if (!meta.getPersistentDataContainer().has(keyLavawalkerLevel, PersistentDataType.INTEGER)) {
                int level = parseLevelFromLore(meta, "Лавоходы", "Lavawalker");
                meta.getPersistentDataContainer().set(keyLavawalkerLevel, PersistentDataType.INTEGER, level);
            }
            // Meta must be saved before updateLavawalkerLore, which reads a fresh copy of the meta
            // and would otherwise not see the new tags.
            item.setItemMeta(meta);
            updateLavawalkerLore(item, isLavawalkerEnabled(item));
            return;
        }

        if (!isTool(item.getType())) {
            return;
        }

        boolean hasAuto = hasCustomEnchant(item, keyAutoSmelt);
        boolean hasBulldozer = hasCustomEnchant(item, keyBulldozer);
        boolean hasMagnet = hasCustomEnchant(item, keyMagnet);
        if (!hasAuto && !hasBulldozer && !hasMagnet) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        if (hasAuto && !meta.getPersistentDataContainer().has(keyAutoSmeltEnabled, PersistentDataType.BYTE)) {
            boolean enabled = parseEnabledFromLore(meta, "Автоплавка:", "AutoSmelt:");
            meta.getPersistentDataContainer().set(keyAutoSmeltEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        }
        if (hasBulldozer && !meta.getPersistentDataContainer().has(keyBulldozerEnabled, PersistentDataType.BYTE)) {
            boolean enabled = parseEnabledFromLore(meta, "Бульдозер:", "Bulldozer:");
            meta.getPersistentDataContainer().set(keyBulldozerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        }
        if (hasMagnet && !meta.getPersistentDataContainer().has(keyMagnetEnabled, PersistentDataType.BYTE)) {
            boolean enabled = parseEnabledFromLore(meta, "Магнит:", "Magnet:");
            meta.getPersistentDataContainer().set(keyMagnetEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        }
        // Saved before the lore updates for the same reason: each one reads the item's meta again.
        item.setItemMeta(meta);
        if (hasAuto) {
            updateAutoSmeltLore(item, isAutoSmeltEnabled(item));
        }
        if (hasBulldozer) {
            updateBulldozerModeLore(item, isBulldozerEnabled(item));
        }
        if (hasMagnet) {
            updateMagnetLore(item, isMagnetEnabled(item));
        }
    }

    /**
     * Scans the lore for lines starting with either prefix and returns at the first one that
     * mentions an on or off word, checking the off words first. No lore, no matching line, or
     * matching lines with neither word all count as enabled, the same as a missing tag elsewhere.
     */
    private boolean parseEnabledFromLore(ItemMeta meta, String ruPrefix, String enPrefix) {
        List<Component> lore = meta.lore();
        if (lore == null) {
            return true;
        }
        for (Component component : lore) {
            String text = plainText.serialize(component);
            if (text.startsWith(ruPrefix) || text.startsWith(enPrefix)) {
                if (text.contains("Выкл") || text.contains("Off")) {
                    return false;
                }
                if (text.contains("Вкл") || text.contains("On")) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * A matching line containing II anywhere gives level 2; anything else, including no lore,
     * gives 1. A line reading Лавоходы III also contains II and is read as 2.
     */
    private int parseLevelFromLore(ItemMeta meta, String ruPrefix, String enPrefix) {
        List<Component> lore = meta.lore();
        if (lore == null) {
            return 1;
        }
        for (Component component : lore) {
            String text = plainText.serialize(component);
            if (text.startsWith(ruPrefix) || text.startsWith(enPrefix)) {
                if (text.contains("II")) {
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * Reads the level tag, falls back to the lore, then clamps to 1..2: a stored 5 becomes 2 and a
     * stored 0 becomes 1. Missing meta means level 1.
     */
    private int getLavawalkerLevel(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 1;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer level = pdc.get(keyLavawalkerLevel, PersistentDataType.INTEGER);
        if (level == null) {
            level = parseLevelFromLore(meta, "Лавоходы", "Lavawalker");
        }
        return Math.max(1, Math.min(2, level));
    }

    /**
     * Runs once after enable, so players who were already online get the same migration as those
     * who join later.
     */
    private void updateOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerInventories(player);
        }
    }

    /**
     * Covers every slot of the player inventory and the ender chest; each item is edited in place
     * and then set back into its slot so the change is kept.
     */
    private void updatePlayerInventories(Player player) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) {
                continue;
            }
            updateExistingItemDisplay(item);
            inv.setItem(i, item);
        }
        Inventory ender = player.getEnderChest();
        for (int i = 0; i < ender.getSize(); i++) {
            ItemStack item = ender.getItem(i);
            if (item == null) {
                continue;
            }
            updateExistingItemDisplay(item);
            ender.setItem(i, item);
        }
    }

    /**
     * Only the presence of a BYTE tag is tested; its stored value is never read.
     */
    private boolean hasCustomEnchant(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.has(key, PersistentDataType.BYTE);
    }

    /**
     * Changes the meta in memory only; the caller must call setItemMeta for the tag to reach the
     * item.
     */
    private void setCustomEnchant(ItemMeta meta, NamespacedKey key) {
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * A line is added only if no existing line has exactly the same plain text, so repeated calls
     * don't duplicate it.
     */
    private void addLoreLine(ItemMeta meta, String line) {
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        if (!loreContains(lore, line)) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
    }

    private boolean loreContains(List<Component> lore, String line) {
        for (Component component : lore) {
            if (line.equals(plainText.serialize(component))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing meta also counts as enabled; a present tag means on only when it holds 1.
     */
    private boolean isBulldozerEnabled(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyBulldozerEnabled, PersistentDataType.BYTE)) {
            // Если тег отсутствует, считаем режим включённым.
            return true;
        }
        Byte value = pdc.get(keyBulldozerEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * getItemMeta returns a copy, so the flag reaches the item only through setItemMeta.
     */
    private void setBulldozerEnabled(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyBulldozerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        tool.setItemMeta(meta);
    }

    /**
     * Drops every lore line starting with the bulldozer name in either language and adds one gray
     * status line, ending in Вкл or Выкл, so the tool ends up with exactly one bulldozer line.
     */
    private void updateBulldozerModeLore(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = "Бульдозер: ";
        String line = prefix + (enabled ? "Вкл" : "Выкл");
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("Bulldozer") || text.startsWith("Бульдозер");
        });

        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        tool.setItemMeta(meta);
    }

    /**
     * Same rule as the other flag readers: missing meta or a missing tag means on, and a present
     * tag means on only when it holds 1.
     */
    private boolean isAutoSmeltEnabled(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyAutoSmeltEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyAutoSmeltEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Stores 1 or 0 and writes the meta back; the lore is not touched here.
     */
    private void setAutoSmeltEnabled(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyAutoSmeltEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        tool.setItemMeta(meta);
    }

    /**
     * Drops every lore line starting with the autosmelt name in either language and adds one gray
     * status line with the new state.
     */
    private void updateAutoSmeltLore(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = "Автоплавка: ";
        String line = prefix + (enabled ? "Вкл" : "Выкл");
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("AutoSmelt") || text.startsWith("Автоплавка");
        });

        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        tool.setItemMeta(meta);
    }

    /**
     * Missing meta or tag means on; a present tag means on only when it holds 1.
     */
    private boolean isMagnetEnabled(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyMagnetEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyMagnetEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Stores 1 or 0 and writes the meta back; the status lore is updated separately.
     */
    private void setMagnetEnabled(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyMagnetEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        tool.setItemMeta(meta);
    }

    /**
     * Drops every lore line starting with the magnet name in either language and adds one gray
     * status line with the new state.
     */
    private void updateMagnetLore(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = "Магнит: ";
        String line = prefix + (enabled ? "Вкл" : "Выкл");
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("Магнит") || text.startsWith("Magnet");
        });

        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        tool.setItemMeta(meta);
    }

    /**
     * Missing meta or tag means the boots' effect is on; a present tag means on only when it holds
     * 1.
     */
    private boolean isLavawalkerEnabled(ItemStack boots) {
        ItemMeta meta = boots.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyLavawalkerEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyLavawalkerEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Stores 1 or 0 and writes the meta back; onPlayerMove reads this flag on every move.
     */
    private void setLavawalkerEnabled(ItemStack boots, boolean enabled) {
        ItemMeta meta = boots.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyLavawalkerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        boots.setItemMeta(meta);
    }

    /**
     * Drops every lore line starting with the lavawalker name in either language, including the
     * book's level line, and adds one gray status line.
     */
    private void updateLavawalkerLore(ItemStack boots, boolean enabled) {
        ItemMeta meta = boots.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = "Лавоходы: ";
        String line = prefix + (enabled ? "Вкл" : "Выкл");
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("Лавоходы") || text.startsWith("Lavawalker");
        });

        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        boots.setItemMeta(meta);
    }

    /**
     * Lore renders in italics by default in Minecraft, so italics are switched off explicitly.
     */
    private Component grayPlain(String text) {
        return Component.text(text, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Like grayPlain but keeps the default colour; used for menu button names.
     */
    private Component plainName(String text) {
        return Component.text(text).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Only levels 1 to 5 get numerals; any other value is printed as a decimal number.
     */
    private String toRoman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }

    /**
     * Nine-slot menu with buttons at slots 3, 5 and 7 for autosmelt, bulldozer and magnet. Each
     * button shows the tool's current flag, and its action tag tells onInventoryClick which flag
     * to flip.
     */
    private void openModeMenu(Player player, ItemStack tool, boolean hasAuto, boolean hasBulldozer, boolean hasMagnet) {
        Inventory inv = Bukkit.createInventory(player, 9, Component.text(MENU_TITLE));
        if (hasAuto) {
            inv.setItem(3, createToggleItem(Material.FURNACE, "Автоплавка", isAutoSmeltEnabled(tool), "auto_smelt"));
        }
        if (hasBulldozer) {
            inv.setItem(5, createToggleItem(Material.IRON_PICKAXE, "Бульдозер", isBulldozerEnabled(tool), "bulldozer"));
        }
        if (hasMagnet) {
            inv.setItem(7, createToggleItem(Material.ENDER_PEARL, "Магнит", isMagnetEnabled(tool), "magnet"));
        }
        player.openInventory(inv);
    }

    /**
     * A single lavawalker button sits in the middle slot, 4, of a nine-slot menu.
     */
    private void openBootsMenu(Player player, ItemStack boots, boolean hasLavawalker) {
        Inventory inv = Bukkit.createInventory(player, 9, Component.text(BOOTS_MENU_TITLE));
        if (hasLavawalker) {
            inv.setItem(4, createToggleItem(Material.LAVA_BUCKET, "Лавоходы", isLavawalkerEnabled(boots), "lavawalker"));
        }
        player.openInventory(inv);
    }

    /**
     * The action string is stored under keyMenuAction; the click handler goes by that tag, not by
     * the display name or material.
     */
    private ItemStack createToggleItem(Material material, String name, boolean enabled, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plainName(name));
        List<Component> lore = new ArrayList<>();
        lore.add(grayPlain("Статус: " + (enabled ? "Вкл" : "Выкл")));
        lore.add(grayPlain("Нажми чтобы переключить"));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(keyMenuAction, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every click while a view with one of the menu titles is open is cancelled, so buttons cannot
     * be taken out. The button's action then flips the matching flag on the item now in the main
     * hand, rewrites its status lore and redraws the clicked button with the new state.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Titles are compared as plain text, so colours or formatting in a title do not matter.
        String title = event.getView().title() == null ? "" : plainText.serialize(event.getView().title());
        if (!MENU_TITLE.equals(title) && !BOOTS_MENU_TITLE.equals(title)) {
            return;
        }
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) {
            return;
        }
        String action = meta.getPersistentDataContainer().get(keyMenuAction, PersistentDataType.STRING);
        // Clicks on empty slots or on the player's own items carry no action tag and do nothing
        // beyond the cancel above.
        if (action == null) {
            return;
        }
        // The flag is read from the main-hand item at click time, not from the item the menu was
        // opened for.
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        // Lavawalker is checked before the tool gate below, because boots are not tools.
        if ("lavawalker".equals(action) && isBoots(tool.getType()) && hasCustomEnchant(tool, keyLavawalker)) {
            boolean enabled = !isLavawalkerEnabled(tool);
            setLavawalkerEnabled(tool, enabled);
            updateLavawalkerLore(tool, enabled);
            // getInventory is the menu itself, so the clicked slot gets a fresh button with the
            // new status.
            event.getInventory().setItem(event.getSlot(),
                    createToggleItem(Material.LAVA_BUCKET, "Лавоходы", enabled, "lavawalker"));
            return;
        }
        if (!isTool(tool.getType())) {
            return;
        }
        if ("auto_smelt".equals(action) && hasCustomEnchant(tool, keyAutoSmelt)) {
            boolean enabled = !isAutoSmeltEnabled(tool);
            setAutoSmeltEnabled(tool, enabled);
            updateAutoSmeltLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(),
                    createToggleItem(Material.FURNACE, "Автоплавка", enabled, "auto_smelt"));
            return;
        }
        if ("bulldozer".equals(action) && hasCustomEnchant(tool, keyBulldozer)) {
            boolean enabled = !isBulldozerEnabled(tool);
            setBulldozerEnabled(tool, enabled);
            updateBulldozerModeLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(),
                    createToggleItem(Material.IRON_PICKAXE, "Бульдозер", enabled, "bulldozer"));
            return;
        }
        if ("magnet".equals(action) && hasCustomEnchant(tool, keyMagnet)) {
            boolean enabled = !isMagnetEnabled(tool);
            setMagnetEnabled(tool, enabled);
            updateMagnetLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(),
                    createToggleItem(Material.ENDER_PEARL, "Магнит", enabled, "magnet"));
        }
    }

    /**
     * Right-clicking a librarian refreshes the lore of its custom book trades.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager villager)) {
            return;
        }
        if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
            return;
        }
        updateLibrarianRecipes(villager);
    }

    /**
     * Joining players get the same item migration that online players got at startup.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        updatePlayerInventories(event.getPlayer());
    }

    /**
     * Previews applying a tagged item in the right slot to boots or a tool in the left slot.
     * Lavawalker needs boots and the other three need a tool, so a right item carrying both kinds
     * is rejected. The result is a copy of the left item with the tags, enabled flags set to 1,
     * the book's clamped level, fresh status lore and a repair cost of 5.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        ItemStack left = event.getInventory().getItem(0);
        ItemStack right = event.getInventory().getItem(1);
        // Both slots must be filled; an empty slot leaves the anvil's own result in place.
        if (left == null || right == null) {
            return;
        }
        boolean leftIsBoots = isBoots(left.getType());
        boolean leftIsTool = isTool(left.getType());
        if (!leftIsBoots && !leftIsTool) {
            return;
        }
        // The right item only needs the tags; it is not checked to be a book.
        boolean bookAuto = hasCustomEnchant(right, keyAutoSmelt);
        boolean bookBulldozer = hasCustomEnchant(right, keyBulldozer);
        boolean bookMagnet = hasCustomEnchant(right, keyMagnet);
        boolean bookLava = hasCustomEnchant(right, keyLavawalker);
        if (!bookAuto && !bookBulldozer && !bookMagnet && !bookLava) {
            return;
        }
        if (bookLava && !leftIsBoots) {
            return;
        }
        if ((bookAuto || bookBulldozer || bookMagnet) && !leftIsTool) {
            return;
        }

        // Cloned so building the preview does not change the left input.
        ItemStack result = left.clone();
        ItemMeta meta = result.getItemMeta();
        if (bookAuto) {
            setCustomEnchant(meta, keyAutoSmelt);
            meta.getPersistentDataContainer().set(keyAutoSmeltEnabled, PersistentDataType.BYTE, (byte) 1);
        }
        if (bookBulldozer) {
            setCustomEnchant(meta, keyBulldozer);
            meta.getPersistentDataContainer().set(keyBulldozerEnabled, PersistentDataType.BYTE, (byte) 1);
        }
        if (bookMagnet) {
            setCustomEnchant(meta, keyMagnet);
            meta.getPersistentDataContainer().set(keyMagnetEnabled, PersistentDataType.BYTE, (byte) 1);
        }
        if (bookLava) {
            setCustomEnchant(meta, keyLavawalker);
            meta.getPersistentDataContainer().set(keyLavawalkerEnabled, PersistentDataType.BYTE, (byte) 1);
            int level = getLavawalkerLevel(right);
            meta.getPersistentDataContainer().set(keyLavawalkerLevel, PersistentDataType.INTEGER, level);
        }
        // Meta is saved before the lore updates, since each update reads the item's meta again.
        result.setItemMeta(meta);
        if (bookAuto) {
            updateAutoSmeltLore(result, true);
        }
        if (bookBulldozer) {
            updateBulldozerModeLore(result, true);
        }
        if (bookMagnet) {
            updateMagnetLore(result, true);
        }
        if (bookLava) {
            updateLavawalkerLore(result, true);
        }
        event.setResult(result);
        // Fixed cost of 5 levels, whatever the enchants or the item's earlier repairs.
        event.getInventory().setRepairCost(5);
    }

    /**
     * Scans the loaded entities of every world for librarians and refreshes their custom book
     * trades.
     */
    private void updateExistingLibrarians() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Villager villager)) {
                    continue;
                }
                if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
                    continue;
                }
                updateLibrarianRecipes(villager);
            }
        }
    }

    /**
     * Rebuilds each enchanted-book trade whose result carries the autosmelt or bulldozer tag, with
     * its lore normalized and its other trade values copied. The villager's list is written back
     * only when at least one trade changed.
     */
    private void updateLibrarianRecipes(Villager villager) {
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        boolean changed = false;
        for (int i = 0; i < recipes.size(); i++) {
            MerchantRecipe recipe = recipes.get(i);
            ItemStack result = recipe.getResult();
            if (result == null || result.getType() != Material.ENCHANTED_BOOK) {
                continue;
            }
            if (!hasCustomEnchant(result, keyAutoSmelt) && !hasCustomEnchant(result, keyBulldozer)) {
                continue;
            }
            // The result stack is edited in place, then wrapped in a new recipe that keeps the old
            // trade's settings.
            normalizeBookDisplay(result);
            MerchantRecipe updated = copyRecipeWithResult(recipe, result);
            recipes.set(i, updated);
            changed = true;
        }
        if (changed) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Copies uses, limits, price multiplier, experience and ingredients, so the refresh does not
     * reset how often a trade has been used.
     */
    private MerchantRecipe copyRecipeWithResult(MerchantRecipe original, ItemStack result) {
        MerchantRecipe recipe = new MerchantRecipe(result, original.getMaxUses());
        recipe.setUses(original.getUses());
        recipe.setPriceMultiplier(original.getPriceMultiplier());
        recipe.setVillagerExperience(original.getVillagerExperience());
        recipe.setExperienceReward(original.hasExperienceReward());
        recipe.setIngredients(original.getIngredients());
        return recipe;
    }

    /**
     * World UID plus integer coordinates, for example uid:10:64:-3, so the same position in two
     * worlds gives two different keys.
     */
    private String blockKey(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }
}
