// Stands in for the Paper server API: a world keeping its blocks by position and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final UUID uid = UUID.randomUUID();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public UUID getUID() {
        return uid;
    }

    /** The same Block for the same position; a new one is air. */
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), position -> new Block(this, x, y, z));
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lies at the exact location, whereas the game scatters a naturally dropped item
        // by a small random offset.
        return spawn(location, Item.class, entity -> entity.setItemStack(item.clone()));
    }

    /** Creates the entity at the location, lets the function set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            function.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }
}
