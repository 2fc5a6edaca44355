// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit;

import java.util.Iterator;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	boolean addRecipe(Recipe recipe);

	Iterator<Recipe> recipeIterator();

	Inventory createInventory(InventoryHolder owner, int size, String title);

	ConsoleCommandSender getConsoleSender();

	World getWorld(String name);
}
