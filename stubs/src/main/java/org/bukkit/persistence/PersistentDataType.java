// Stands in for the Paper server API: the type that a persistent data value is stored with.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> type) {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
}
