// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Cancelled is the same as a DENY result. */
public class InventoryClickEvent extends Event implements Cancellable {
	private final HumanEntity whoClicked;
	private final Inventory inventory;
	private final ItemStack currentItem;
	private Result result = Result.DEFAULT;

	/** @param currentItem the clicked slot's stack, an AIR stack for an empty slot */
	public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, ItemStack currentItem) {
		this.whoClicked = whoClicked;
		this.inventory = inventory;
		this.currentItem = currentItem;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemStack getCurrentItem() {
		return currentItem;
	}

	public HumanEntity getWhoClicked() {
		return whoClicked;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public boolean isCancelled() {
		return result == Result.DENY;
	}

	public void setCancelled(boolean cancel) {
		result = cancel ? Result.DENY : Result.ALLOW;
	}
}
