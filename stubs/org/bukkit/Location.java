// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

public class Location {
	private final World world;
	private double x;
	private double y;
	private double z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Block getBlock() {
		return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** Moves this location and returns it. */
	public Location add(double x, double y, double z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	/**
	 * Ignores the worlds, unlike Bukkit, which throws IllegalArgumentException for different or
	 * null worlds.
	 */
	public double distance(Location o) {
		return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location))
			return false;
		Location o = (Location) obj;
		return Objects.equals(world, o.world) && x == o.x && y == o.y && z == o.z;
	}

	@Override
	public int hashCode() {
		return Objects.hash(world, x, y, z);
	}
}
