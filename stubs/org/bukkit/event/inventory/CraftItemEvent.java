// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A click on the result slot of a crafting grid. */
public class CraftItemEvent extends InventoryClickEvent {
	public CraftItemEvent(HumanEntity whoClicked, Inventory inventory, ItemStack result) {
		super(whoClicked, inventory, result);
	}
}
