// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
	/** @return null when unset */
	String getDisplayName();

	void setDisplayName(String name);

	void setLore(List<String> lore);
}
