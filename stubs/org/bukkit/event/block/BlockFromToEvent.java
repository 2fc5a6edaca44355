// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A liquid flows from one block into another. */
public class BlockFromToEvent extends Event implements Cancellable {
	private final Block toBlock;
	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	public BlockFromToEvent(Block toBlock) {
		this.toBlock = toBlock;
	}

	public Block getToBlock() {
		return toBlock;
	}
}
