// Stand-in for a Bukkit server's inventories (see README): a titled row of slots.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements PlayerInventory {
	private final String title;
	private final ItemStack[] slots;

	StandInInventory(int size, String title) {
		this.title = title;
		slots = new ItemStack[size];
	}

	public String getTitle() {
		return title;
	}

	public int getSize() {
		return slots.length;
	}

	public ItemStack getItem(int index) {
		return slots[index];
	}

	public void setItem(int index, ItemStack item) {
		slots[index] = item;
	}

	public ItemStack[] getContents() {
		return slots.clone();
	}

	/** Copies each stack. */
	public void setContents(ItemStack[] items) {
		// Entries past the inventory's size are silently dropped, unlike Bukkit, which throws
		// IllegalArgumentException when the array is longer than the inventory.
		for (int i = 0; i < slots.length; i++)
			slots[i] = i < items.length && items[i] != null ? new ItemStack(items[i]) : null;
	}

	public int firstEmpty() {
		return Arrays.asList(slots).indexOf(null);
	}

	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> leftOver = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < items.length; i++) {
			ItemStack item = new ItemStack(items[i]);
			for (int slot = 0; slot < slots.length && item.getAmount() > 0; slot++) {
				if (slots[slot] == null || !slots[slot].isSimilar(item))
					continue;
				int moved = Math.min(item.getAmount(), item.getMaxStackSize() - slots[slot].getAmount());
				if (moved > 0) {
					slots[slot].setAmount(slots[slot].getAmount() + moved);
					item.setAmount(item.getAmount() - moved);
				}
			}
			while (item.getAmount() > 0 && firstEmpty() != -1) {
				ItemStack stack = new ItemStack(item);
				stack.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
				slots[firstEmpty()] = stack;
				item.setAmount(item.getAmount() - stack.getAmount());
			}
			if (item.getAmount() > 0)
				leftOver.put(i, item);
		}
		return leftOver;
	}

	public boolean contains(Material material) {
		return first(material) != -1;
	}

	public int first(Material material) {
		for (int i = 0; i < slots.length; i++)
			if (slots[i] != null && slots[i].getType() == material)
				return i;
		return -1;
	}

	public ListIterator<ItemStack> iterator() {
		return Arrays.asList(slots).listIterator();
	}
}
