// Stands in for the Paper server API: block data of a liquid, level 0 being a source.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
