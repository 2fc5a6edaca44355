// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public interface Block {
	Material getType();

	int getTypeId();

	void setType(Material type);

	byte getData();

	void setData(byte data);

	void setData(byte data, boolean applyPhysics);

	Location getLocation();

	Block getRelative(BlockFace face);

	World getWorld();

	int getX();

	int getY();

	int getZ();

	/** A new collection each call. */
	Collection<ItemStack> getDrops();

	BlockState getState();
}
