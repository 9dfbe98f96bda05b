// Stands in for the Paper server API: typed values that an item keeps under namespaced keys.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        // A null value is stored here; Paper's set throws on null.
        values.put(key, type.type().cast(value));
    }

    /** True only when a value is stored under the key with this type. */
    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.type().isInstance(values.get(key));
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return has(key, type) ? type.type().cast(values.get(key)) : null;
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
