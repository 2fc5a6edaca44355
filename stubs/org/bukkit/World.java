// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
	Block getBlockAt(int x, int y, int z);

	Item dropItemNaturally(Location location, ItemStack item);

	void playEffect(Location location, Effect effect, int data);

	String getName();
}
