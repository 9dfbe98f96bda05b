// Stands in for the Paper server API: the server's static entry point, holding the one running stand-in server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;
    private static List<Recipe> recipes;
    private static List<Player> players;
    private static List<World> worlds;
    private static Map<String, JavaPlugin> commands;

    static {
        reset();
    }

    private Bukkit() {
    }

    /** Starts a fresh server: no plugins or players, one empty world and a few of the game's cooking recipes. */
    public static void reset() {
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        recipes = new ArrayList<>(List.of(
                cooking(Material.RAW_IRON, Material.IRON_INGOT),
                cooking(Material.IRON_ORE, Material.IRON_INGOT),
                cooking(Material.RAW_COPPER, Material.COPPER_INGOT),
                cooking(Material.COPPER_ORE, Material.COPPER_INGOT),
                cooking(Material.COBBLESTONE, Material.STONE),
                cooking(Material.SAND, Material.GLASS)));
        players = new ArrayList<>();
        worlds = new ArrayList<>(List.of(new World()));
        commands = new HashMap<>();
    }

    private static Recipe cooking(Material input, Material result) {
        return new CookingRecipe<>(new ItemStack(result), new RecipeChoice.MaterialChoice(input));
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static Iterator<Recipe> recipeIterator() {
        return recipes.iterator();
    }

    public static boolean addRecipe(Recipe recipe) {
        return recipes.add(recipe);
    }

    public static Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public static Inventory createInventory(Player owner, int size, Component title) {
        // The owner is ignored and the size is not checked, whereas Bukkit makes the owner the
        // inventory's holder and rejects sizes that are not a multiple of 9 from 9 to 54.
        return new Inventory(size, title);
    }

    /**
     * Loads the plugin whose plugin.yml the loader finds, as a server does: creates its main class,
     * gives it its name and the data folder pluginsFolder/name, registers its commands and enables it.
     */
    public static JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only the declared names are registered, not their aliases or the plugin-name
            // prefixed form that a server also accepts.
            for (Object command : declared.keySet()) {
                commands.put(command.toString().toLowerCase(Locale.ROOT), plugin);
            }
        }
        // onLoad is never called, whereas a server calls it before enabling the plugin.
        plugin.onEnable();
        return plugin;
    }

    /** Runs a command line such as "custom-enchants reload"; false when no plugin declares the command. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String name = parts[0].toLowerCase(Locale.ROOT);
        JavaPlugin owner = commands.get(name);
        if (owner == null) {
            return false;
        }
        return owner.onCommand(sender, new Command(name), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A player comes online, then PlayerJoinEvent is fired. */
    public static void join(Player player) {
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }
}
