// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Material;

public interface Inventory extends Iterable<ItemStack> {
	String getTitle();

	int getSize();

	/** @return the live stack, null when the slot is empty */
	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	ItemStack[] getContents();

	void setContents(ItemStack[] items);

	/** @return -1 when no slot is empty */
	int firstEmpty();

	/** Tops up like stacks first, then fills empty slots; returns what did not fit. */
	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	boolean contains(Material material);

	int first(Material material);

	ListIterator<ItemStack> iterator();
}
