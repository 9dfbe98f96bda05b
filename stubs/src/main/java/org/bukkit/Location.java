// Stands in for the Paper server API: a position with a look direction in a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public Block getBlock() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** A new location moved by the offsets, with the same look direction. */
    public Location add(double dx, double dy, double dz) {
        // Unlike Bukkit, whose add changes this location and returns it, this returns a new
        // location and leaves this one unchanged.
        return new Location(world, x + dx, y + dy, z + dz, yaw, pitch);
    }

    /** The unit look vector: yaw 0 looks along +Z, yaw 90 along -X, pitch 90 straight down. */
    public Vector getDirection() {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRadians);
        return new Vector(-horizontal * Math.sin(yawRadians), -Math.sin(pitchRadians), horizontal * Math.cos(yawRadians));
    }
}
