// Stands in for the Paper server API: an experience orb in a world.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    private int experience;

    public ExperienceOrb(Location location) {
        super(location);
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }
}
