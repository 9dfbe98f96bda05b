// Stands in for the Paper server API: the base of a plugin's main class, with its name, data folder and config.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server after it creates the main class and before onEnable. */
    public final void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public abstract void onEnable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    /** Copies config.yml from the plugin jar into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                // Paper throws IllegalArgumentException here instead.
                throw new IOException("config.yml is not in the plugin jar");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the data folder's config.yml; a missing or empty file gives an empty config. */
    public void reloadConfig() {
        // The jar's config.yml is not set as defaults, unlike Paper, so a key missing from the
        // file has no fallback.
        Map<?, ?> root = Map.of();
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // Malformed YAML throws here; Paper logs it and loads an empty config.
                Map<?, ?> loaded = new Yaml().load(reader);
                root = loaded == null ? root : loaded;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = new FileConfiguration(root);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
