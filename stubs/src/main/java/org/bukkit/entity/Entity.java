// Stands in for the Paper server API: something in a world at a location.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    protected Location location;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
