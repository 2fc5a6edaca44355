package com.sollenia.miningmachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.Lever;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 
 * MiningMachine automates mining, among other supporting aspects to this
 * plugin.
 * 
 */
public class MiningMachine extends JavaPlugin {

	// public class properties
	/**
	 * the class that handles the registered machines
	 */
	public final MachineListener alisten = new MachineListener(this); // Defined in MachineListener.java

	/**
	 * Singleton instance of this plugin.
	 */
	public static MiningMachine plugin;

	protected FileConfiguration config;

	/**
	 * file location where machines are stored
	 */
	protected File machineFile = null;

	/**
	 * file location where inventories are stored
	 */
	protected File inventoryFile = null;

	/**
	 * whether or not bukkit's permissions are used
	 */
	public static boolean usePerms = false; // Permission flag

	/**
	 * Map used as a dictionary of String keys to ArrayLists of Machines, so the
	 * machines can be saved and loaded as a serializable hashmap.
	 */
	public static HashMap<String, ArrayList<Machine>> machineMap = new HashMap<String, ArrayList<Machine>>();
	/**
	 * materials' corresponding fuel amounts that can be received from that
	 * material
	 */
	public static HashMap<Material, Integer> fuelTypes = new HashMap<Material, Integer>();
	/**
	 * Materials that are invalid to pick up by a MiningMachine. These include
	 * air, bedrock, redstone components, piston parts, containers, doors, signs,
	 * portals and other various blocks
	 */
	public static ArrayList<Material> noPickupBlocks = new ArrayList<Material>();
	/**
	 * Directions that the machines can go.
	 */
	public static final BlockFace[] directionOrder = { BlockFace.DOWN, BlockFace.UP, BlockFace.WEST, BlockFace.EAST,
			BlockFace.NORTH, BlockFace.SOUTH };

	/**
	 * Recipe used to create the Mining Machine block.
	 */
	public static ShapedRecipe mmRecipe;

	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(alisten, this);
		File configFile = new File(getDataFolder() + "/config.yml");
		if (!configFile.exists()) {
			saveDefaultConfig();
		}

		machineFile = new File(getDataFolder() + "/machines.yml");
		if (!machineFile.exists()) {
			try {
				machineFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (machineFile.length() > 0) {
			// Only read when the file has content; an empty file from a first run would make
			// ObjectInputStream throw on the missing header. A failed load returns an empty map
			// and replaces the map.
			machineMap = loadHashMapFrom(machineFile);
		}
		// Must run after machineMap is loaded, so the listener's machine list reflects saved data.
		alisten.allMachines = alisten.getAllMachines();

		inventoryFile = new File(getDataFolder() + "/inventories.yml");
		if (!inventoryFile.exists()) {
			try {
				inventoryFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (inventoryFile.length() > 0) {
			// Keys come back as SerializableLocation and are turned back into live Locations,
			// because Location itself is not written by this plugin's serialization.
			HashMap<SerializableLocation, String> temp = loadHashMapFrom(inventoryFile);
			for (Map.Entry<SerializableLocation, String> entry : temp.entrySet()) {
				SerializableLocation serLoc = entry.getKey();
				String invString = entry.getValue();
				Inventory inv = InventoryStringDeSerializer.StringToInventory(invString);
				alisten.machineInventories.put(serLoc.deserialize(), inv);
			}
		}

		// Setup the Mining Machine crafting recipe.
		ItemStack result = new ItemStack(Material.FURNACE);
		ItemMeta im = result.getItemMeta();
		im.setDisplayName(ChatColor.GOLD + "Mining Machine");
		ArrayList<String> lore = new ArrayList<String>();
		lore.add(ChatColor.WHITE + "" + ChatColor.ITALIC + "Automatic Mining!");
		im.setLore(lore);
		result.setItemMeta(im);
		mmRecipe = new ShapedRecipe(result);
		mmRecipe.shape("WPW", "WOW", "IFI");
		mmRecipe.setIngredient('W', Material.WOOD);
		mmRecipe.setIngredient('P', Material.PISTON_BASE);
		mmRecipe.setIngredient('O', Material.OBSIDIAN);
		mmRecipe.setIngredient('I', Material.IRON_PICKAXE);
		mmRecipe.setIngredient('F', Material.FURNACE);
		getServer().addRecipe(mmRecipe);

		// Should Bukkit's Permissions system be used?
		usePerms = getConfig().getBoolean("usePermissions");

		// Fuel values and blocked materials are read last; the config must already exist, which
		// the saveDefaultConfig step above guarantees.
		defineFuelTypes();
		defineNoPickupBlocks();
	}

	@Override
	public void onDisable() {
		// Removes only this plugin's recipe, so the Mining Machine recipe does not linger after
		// disable and the server's other recipes stay.
		Iterator<Recipe> recipes = getServer().recipeIterator();
		while (recipes.hasNext()) {
			if (recipes.next().getResult().equals(mmRecipe.getResult())) {
				recipes.remove();
			}
		}

		// save the list of machines
		machineMap.put("load", alisten.allMachines);
		saveHashMapTo(machineMap, machineFile);

		// also, convert the machine inventories into String form, and serialize into inventoryFile location

		HashMap<SerializableLocation, String> machineStringInventories = new HashMap<SerializableLocation, String>();
		
		Location loc;
		SerializableLocation serLoc;
		Inventory inv;
		String invString;
		for (Map.Entry<Location, Inventory> entry : alisten.machineInventories.entrySet()) {
			loc = entry.getKey();
			serLoc = new SerializableLocation(loc);
			inv = entry.getValue();
			invString = InventoryStringDeSerializer.InventoryToString(inv);
			machineStringInventories.put(serLoc, invString);
		}

		saveHashMapTo(machineStringInventories, inventoryFile);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		Player player;
		// Any command with exactly one argument returns true even when nothing matched; other
		// argument counts return false so Bukkit shows usage.
		if (args.length == 1) {
			if (cmd.getName().equalsIgnoreCase("mm")) {
				if (args[0].equalsIgnoreCase("list")) {
					if (sender instanceof Player) {
						player = (Player) sender;
						player.sendMessage("There are " + ChatColor.GOLD + alisten.allMachines.size() + ChatColor.WHITE
								+ " machines registered.");
					}
				} else if (args[0].equalsIgnoreCase("give")) {
					if (sender instanceof Player) {
						player = (Player) sender;
						// With permissions off, every player may use give.
						if (!usePerms || player.hasPermission("miningmachine.give")) {
							// This item must match the recipe result above in name and lore so
							// both routes yield the same item.
							ItemStack result = new ItemStack(Material.FURNACE);
							ItemMeta im = result.getItemMeta();
							im.setDisplayName(ChatColor.GOLD + "Mining Machine");
							ArrayList<String> lore = new ArrayList<String>();
							lore.add(ChatColor.WHITE + "" + ChatColor.ITALIC + "Automatic Mining!");
							im.setLore(lore);
							result.setItemMeta(im);
							player.getInventory().addItem(result);
						} else {
							player.sendMessage(ChatColor.RED + "You are not authorized to do that.");
						}
						return true;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Save a HashMap dictionary to a specified file
	 * 
	 * @param hashmap
	 *            the HashMap containing the desired contents to be saved
	 * @param file
	 *            the File where hashmap will be saved
	 */
	public <K, V> void saveHashMapTo(HashMap<K, V> hashmap, File file) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(hashmap);
			oos.flush();
			// Closing again in finally is harmless; the early close just ensures data is written
			// before any later step.
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/* Fun Fact: de-serializing works, but the file needs to exist. */
	/**
	 * 
	 * @param file
	 *            the File where the HashMap will be loaded from
	 * @return result a new HashMap with the contents of those ripped from file
	 */
	@SuppressWarnings("unchecked")
	public <K, V> HashMap<K, V> loadHashMapFrom(File file) {
		// Stays empty on any read or class error, so callers go on with no saved entries.
		HashMap<K, V> result = new HashMap<K, V>();
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			result = (HashMap<K, V>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Defines the Material Types and their corresponding Fuel Amounts, read from
	 * the FuelTypes section of the config.
	 */
	public void defineFuelTypes() {
		// Throws NullPointerException if the config lacks a FuelTypes section; a missing key
		// yields 0 fuel.
		fuelTypes.put(Material.COAL, getConfig().getConfigurationSection("FuelTypes").getInt("Coal"));
		fuelTypes.put(Material.LAVA_BUCKET, getConfig().getConfigurationSection("FuelTypes").getInt("Lava Bucket"));
		fuelTypes.put(Material.BLAZE_ROD, getConfig().getConfigurationSection("FuelTypes").getInt("Blaze Rod"));
		fuelTypes.put(Material.LOG, getConfig().getConfigurationSection("FuelTypes").getInt("Wood Log"));
		fuelTypes.put(Material.WOOD, getConfig().getConfigurationSection("FuelTypes").getInt("Wood Plank"));
	}

	/**
	 * Describe blocks that are invalid for a piston pushing an unbreakable
	 * MiningMachine
	 */
	public void defineNoPickupBlocks() {
		// Null is listed so a lookup of an absent material also counts as not pickable.
		noPickupBlocks.add(null);
		noPickupBlocks.add(Material.AIR);

		noPickupBlocks.add(Material.BEDROCK);

		noPickupBlocks.add(Material.BED_BLOCK);
		noPickupBlocks.add(Material.PISTON_EXTENSION);
		noPickupBlocks.add(Material.PISTON_MOVING_PIECE);

		noPickupBlocks.add(Material.FIRE);
		noPickupBlocks.add(Material.MOB_SPAWNER);

		noPickupBlocks.add(Material.CHEST);
		noPickupBlocks.add(Material.ENDER_CHEST);

		noPickupBlocks.add(Material.FURNACE);
		noPickupBlocks.add(Material.BURNING_FURNACE);
		noPickupBlocks.add(Material.SIGN);
		noPickupBlocks.add(Material.WALL_SIGN);
		noPickupBlocks.add(Material.SIGN_POST);
		noPickupBlocks.add(Material.WOOD_DOOR);
		noPickupBlocks.add(Material.WOODEN_DOOR);
		noPickupBlocks.add(Material.IRON_DOOR);
		noPickupBlocks.add(Material.IRON_DOOR_BLOCK);

		noPickupBlocks.add(Material.PORTAL);
		noPickupBlocks.add(Material.LOCKED_CHEST);
		noPickupBlocks.add(Material.TRAP_DOOR);

		noPickupBlocks.add(Material.PUMPKIN_STEM);
		noPickupBlocks.add(Material.MELON_STEM);
		noPickupBlocks.add(Material.BREWING_STAND);
		noPickupBlocks.add(Material.CAULDRON);

		noPickupBlocks.add(Material.ENDER_PORTAL);
		noPickupBlocks.add(Material.ENDER_PORTAL_FRAME);
		noPickupBlocks.add(Material.DRAGON_EGG);
		noPickupBlocks.add(Material.BEACON);

		noPickupBlocks.add(Material.FLOWER_POT);
		noPickupBlocks.add(Material.ENCHANTMENT_TABLE);

		noPickupBlocks.add(Material.POWERED_RAIL);
		noPickupBlocks.add(Material.DETECTOR_RAIL);
		noPickupBlocks.add(Material.NOTE_BLOCK);
		noPickupBlocks.add(Material.REDSTONE_WIRE);
		noPickupBlocks.add(Material.REDSTONE_TORCH_ON);
		noPickupBlocks.add(Material.REDSTONE_TORCH_OFF);
		noPickupBlocks.add(Material.DISPENSER);
	}

	/**
	 * This method toggles a Lever block on or off by setting its data bit directly,
	 * whether the Lever Block is on the Ground or Wall.
	 * 
	 * @param lever
	 *            the Lever block to toggle
	 * @param down
	 *            if true, lever toggled down
	 */
	public static void setLever(Block lever, boolean down) {
		byte data = lever.getData();
		// Bit 0x8 is the lever's powered flag; the low three bits hold its attachment direction
		// and are kept unchanged either way.
		byte newData = down ? (byte) (data | 0x8) : (byte) (data & 0x7);
		// Skipping an unchanged value avoids a needless block update and physics pass.
		if (newData != data) {
			lever.setData(newData, true);
		}
	}

	/**
	 * Sets the powered state of a Lever block through its material data.
	 * 
	 * @param b
	 *            the Lever block that needs to be powered for the Machine to begin
	 *            mining.
	 * @param powered
	 *            true if the lever should now be toggled "on"
	 */
	public static void setLeverPowered(Block b, boolean powered) {
		// The cast assumes the block really is a lever; any other block's data throws
		// ClassCastException here.
		Lever lever = (Lever) b.getState().getData();
		lever.setPowered(powered);
		b.setData(lever.getData(), true);
	}
	
	/**
	 * Briefly changes the lever's data and restores it to force a block update.
	 */
	public static void updateLeverBlock(Block leverBlock) {
		byte oldData = leverBlock.getData();
		// Any value different from the old one works; adding 1 wraps a byte of 127 to -128, which
		// is still different.
		byte notData = (byte) (oldData + 1);
		// Both writes apply physics, so neighbours see the change and then the restore, which
		// re-triggers redstone without altering the final state.
		leverBlock.setData(notData, true);
		leverBlock.setData(oldData, true);
	}
}
