// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.block;

import org.bukkit.material.MaterialData;

public interface BlockState {
	/** A Lever for a lever. */
	MaterialData getData();

	boolean update(boolean force);
}
