// Stands in for the Paper server API: a copy of a block's data.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
