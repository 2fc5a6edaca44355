// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.inventory;

/** What a player sees after an inventory is opened. */
public abstract class InventoryView {
}
