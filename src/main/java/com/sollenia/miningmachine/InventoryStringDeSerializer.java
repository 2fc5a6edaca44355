/*
 * Writes an inventory's size and each non-empty slot into one string and rebuilds a new inventory
 * from it. StringToInventory expects exactly the layout that InventoryToString produces: ';'
 * separates the blocks and '#' separates the fields within a slot.
 */
package com.sollenia.miningmachine;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Turns an inventory into one String and back: the size first, then for each
 * filled slot its slot, type, amount and damage.
 */
public class InventoryStringDeSerializer {

	public static String InventoryToString(Inventory invInventory) {
		StringBuilder serialization = new StringBuilder().append(invInventory.getSize());
		for (int i = 0; i < invInventory.getSize(); i++) {
			ItemStack is = invInventory.getItem(i);
			// Empty slots are skipped. For example, a 9-slot inventory holding 5 undamaged STONE
			// in slot 2 gives "9;2#STONE#5#0".
			if (is != null)
				serialization.append(';').append(i).append('#').append(is.getType().name()).append('#')
						.append(is.getAmount()).append('#').append(is.getDurability());
		}
		return serialization.toString();
	}

	public static Inventory StringToInventory(String invString) {
		String[] serializedBlocks = invString.split(";");
		Inventory deserializedInventory = Bukkit.getServer().createInventory(null, Integer.parseInt(serializedBlocks[0]), "Mine Machine");
		for (int i = 1; i < serializedBlocks.length; i++) {
			String[] serializedItem = serializedBlocks[i].split("#");
			// Material.valueOf throws IllegalArgumentException for an unknown type name, and a
			// block with fewer than four fields throws ArrayIndexOutOfBoundsException.
			deserializedInventory.setItem(Integer.parseInt(serializedItem[0]), new ItemStack(Material.valueOf(serializedItem[1]),
					Integer.parseInt(serializedItem[2]), Short.parseShort(serializedItem[3])));
		}
		return deserializedInventory;
	}
}
