// Stands in for the Paper server API: a plugin's config read from YAML, looked up by dotted paths.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(part);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }
}
