// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
	private Material type;
	private int amount;
	private final short damage;
	private Meta meta = new Meta();

	public ItemStack(Material type) {
		this(type, 1, (short) 0);
	}

	public ItemStack(Material type, int amount, short damage) {
		this.type = type;
		this.amount = amount;
		this.damage = damage;
	}

	public ItemStack(ItemStack stack) {
		this(stack.type, stack.amount, stack.damage);
		meta = stack.meta.copy();
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
	}

	public int getTypeId() {
		return type.getId();
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public short getDurability() {
		return damage;
	}

	public int getMaxStackSize() {
		return type.getMaxStackSize();
	}

	/** @return a copy, changed by setItemMeta only */
	public ItemMeta getItemMeta() {
		return meta.copy();
	}

	/**
	 * A null meta throws NullPointerException here, unlike Bukkit, which clears the meta. The
	 * result is always true, whereas Bukkit can return false for meta that the type cannot take.
	 */
	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = ((Meta) itemMeta).copy();
		return true;
	}

	/** Equal in all but the amount. */
	public boolean isSimilar(ItemStack stack) {
		return stack != null && type == stack.type && damage == stack.damage && meta.equals(stack.meta);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemStack && isSimilar((ItemStack) obj) && amount == ((ItemStack) obj).amount;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, amount, damage, meta);
	}

	private static final class Meta implements ItemMeta {
		private String displayName;
		private List<String> lore;

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String name) {
			displayName = name;
		}

		public void setLore(List<String> lore) {
			this.lore = lore == null ? null : new ArrayList<String>(lore);
		}

		Meta copy() {
			Meta copy = new Meta();
			copy.displayName = displayName;
			copy.setLore(lore);
			return copy;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Meta && Objects.equals(displayName, ((Meta) obj).displayName) && Objects.equals(lore, ((Meta) obj).lore);
		}

		@Override
		public int hashCode() {
			return Objects.hash(displayName, lore);
		}
	}
}
