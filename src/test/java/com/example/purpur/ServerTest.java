/*
 * Base class for the plugin tests: before each test it resets the server, enables the plugin with
 * its data folder in a fresh JUnit temp directory, and joins one player, so every test starts from
 * the default config. Subclasses change settings only through configure, which edits config.yml on
 * disk and then runs the plugin's reload command. Item state is read back through key, data and
 * lore, which use the plugin's own namespace and plain-text lore.
 */
package com.example.purpur;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Starts the stand-in server with the plugin loaded from plugin.yml, and one player standing at (0.5, 65, 0.5). */
abstract class ServerTest {
    /**
     * JUnit gives each test a new directory, so config written by one test never reaches another.
     */
    @TempDir
    File pluginsFolder;
    CustomEnchantsPlugin plugin;
    World world;
    Player player;

    @BeforeEach
    void startServer() throws Exception {
        Bukkit.reset();
        // Fetched after the reset so it is the fresh world, not one left over from a previous
        // test.
        world = Bukkit.getWorlds().get(0);
        player = new Player(new Location(world, 0.5, 65, 0.5));
        // The plugin is enabled before the player joins, so its join handling runs for this
        // player.
        enablePlugin();
        Bukkit.join(player);
    }

    /** Loads and enables the plugin on the current server and runs the first tick. */
    void enablePlugin() throws Exception {
        // The tick right after loading runs whatever the plugin scheduled during enable, which the
        // first-tick upgrade tests rely on.
        plugin = (CustomEnchantsPlugin) Bukkit.loadPlugin(getClass().getClassLoader(), pluginsFolder);
        Bukkit.getScheduler().tick();
    }

    /** Sets a dotted key in the data folder's config.yml, then has an operator run the reload command. */
    void configure(String path, Object value) throws IOException {
        File file = new File(plugin.getDataFolder(), "config.yml");
        Map<String, Object> root;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml().load(reader);
        }
        Map<String, Object> section = root;
        // E.g. "enchants.lavawalker.revert-seconds" walks two sections and puts the value under
        // the last part; every section before the last key must already exist in the file.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.get(parts[i]);
        }
        section.put(parts[parts.length - 1], value);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml().dump(root, writer);
        }
        // A separate operator sends the command so the test player's received messages stay
        // untouched.
        Player operator = new Player(player.getLocation());
        operator.setOp(true);
        Bukkit.dispatchCommand(operator, "custom-enchants reload");
    }

    NamespacedKey key(String name) {
        // Keys live in the plugin's namespace, so flagged and data read and write the same keys
        // the plugin uses.
        return new NamespacedKey(plugin, name);
    }

    /** A new item carrying the given enchant flags, as the plugin stores them. */
    ItemStack flagged(Material type, String... flags) {
        // Each flag is set to byte 1 with no enabled byte and no lore, like a freshly flagged
        // item.
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        for (String flag : flags) {
            meta.getPersistentDataContainer().set(key(flag), PersistentDataType.BYTE, (byte) 1);
        }
        item.setItemMeta(meta);
        return item;
    }

    <T> T data(ItemStack item, String name, PersistentDataType<T> type) {
        // Returns null when the key is absent, which callers use to mean the flag or setting is
        // missing.
        return item.getItemMeta().getPersistentDataContainer().get(key(name), type);
    }

    static List<String> plain(List<Component> components) {
        List<String> lines = new ArrayList<>();
        // Null lore is read as an empty list, so lore() on a plain item returns [].
        for (Component component : components == null ? List.<Component>of() : components) {
            lines.add(PlainTextComponentSerializer.plainText().serialize(component));
        }
        return lines;
    }

    static List<String> lore(ItemStack item) {
        return plain(item.getItemMeta().lore());
    }

    /** The stacks lying in the world, as "MATERIAL xAMOUNT". */
    List<String> itemsOnGround() {
        List<String> items = new ArrayList<>();
        // Items appear in the world's entity order, which the tests treat as the order they were
        // dropped.
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Item item) {
                items.add(item.getItemStack().getType() + " x" + item.getItemStack().getAmount());
            }
        }
        return items;
    }
}
