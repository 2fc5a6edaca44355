package com.sollenia.miningmachine;

import java.io.Serializable;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A Location that can be written with Java serialization: it keeps the name of
 * the world and the coordinates, and finds the world again when it is turned
 * back into a Location.
 */
public class SerializableLocation implements Serializable {
	/**
	 * Used for serialization of this class.
	 */
	private static final long serialVersionUID = 3786261722045311392L;

	private final String world;
	private final double x;
	private final double y;
	private final double z;

	public SerializableLocation(Location loc) {
		// A Location without a world throws a NullPointerException here.
		world = loc.getWorld().getName();
		x = loc.getX();
		y = loc.getY();
		z = loc.getZ();
	}

	/**
	 * @return a new Location at the same place, in the loaded world of the same name
	 */
	public Location deserialize() {
		// Yaw and pitch are not kept, so they come back as 0. If no world of this name is loaded,
		// the Location has a null world.
		return new Location(Bukkit.getServer().getWorld(world), x, y, z);
	}
}
