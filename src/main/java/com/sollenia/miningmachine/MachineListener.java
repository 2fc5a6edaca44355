/*
 * Runs a block-mining device built from three blocks in the world: an obsidian body that holds an
 * 18-slot inventory, a piston that sets the mining direction and a lever that starts and stops it.
 * Each handler finds a device by comparing a clicked, placed-against or broken block's location
 * with the entries of allMachines. It then reads or updates three maps: one keyed by the body
 * location for its inventory, one for its repeating scheduler task, and one keyed by player name
 * for the body that player has open. Placing a named furnace builds the device, right-clicking the
 * piston turns it, clicking the body opens its inventory and clicking the lever starts a task that
 * digs one block per run, spends fuel from slot 17 and stores what it digs. Breaking the body
 * tears the device down and drops its items, while other handlers block edits to its parts.
 */
package com.sollenia.miningmachine;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MachineListener implements Listener {

	/**
	 * Starts from the static plugin reference; the constructor then replaces it with the instance
	 * it is given.
	 */
	public MiningMachine plugin = MiningMachine.plugin;	
	public InventoryStringDeSerializer iString = new InventoryStringDeSerializer();
	/**
	 * Machines that the handlers search one by one; setUpMachine appends entries and
	 * machineDestroy removes them.
	 */
	public ArrayList<Machine> allMachines = new ArrayList<Machine>();
	/**
	 * Keyed by the obsidian body location. Opening a body can replace the entry with a fresh copy,
	 * so code that keeps an older Inventory must look it up again.
	 */
	public HashMap<Location,Inventory> machineInventories = new HashMap<Location,Inventory>();
	/**
	 * Maps a player name to the body location whose inventory that player has open;
	 * onInventoryClose sets the value to null rather than removing the key.
	 */
	public HashMap<String,Location> playersViewingMachineInventories = new HashMap<String,Location>();
	/**
	 * Maps a body location to its repeating task id; 0 stands for no running task, matching what
	 * getMachineTaskID returns for unknown locations.
	 */
	public HashMap<Location, Integer> machineTasks = new HashMap<Location, Integer>();
	
	public MachineListener(MiningMachine instance){
		plugin = instance;		
	}
	
	 /**
	  * Returns the list stored under the "load" key of the static machine map, or a new empty list
	  * when that key is absent; it does not read allMachines.
	  */
	 public ArrayList<Machine> getAllMachines() {
		 if(MiningMachine.machineMap.containsKey("load"))
			 return MiningMachine.machineMap.get("load");
		 else
			 return new ArrayList<Machine>();
	 }

	 
	@EventHandler
    public void onBlockFromTo(BlockFromToEvent event){
		 
		
		// Any flow whose target is a lever is cancelled, so flowing blocks cannot wash away a
		// machine's lever; this applies to every lever, not only machine levers.
		if(event.getToBlock().getType() == Material.LEVER){
			event.setCancelled(true);
		}
		
    }	
	 
		@EventHandler
	public void onCraft(CraftItemEvent event){
			// Only crafts by players are checked; anything else returns at once.
			if(!(event.getWhoClicked() instanceof Player))
				return;
			Player player = (Player) event.getWhoClicked();
			
			// Only a furnace named Mining Machine in gold is subject to the permission check; any
			// other craft returns early.
			if(!(event.getCurrentItem().getType() == Material.FURNACE))
				return;
			
			ItemStack result = event.getCurrentItem();
			
			ItemMeta im = result.getItemMeta();
			
			if(im == null)
				return;
			if(im.getDisplayName() == null)
				return;
	
			if(!(im.getDisplayName().equals(ChatColor.GOLD + "Mining Machine")))
				return;
							
			// With permissions off, or with miningmachine.create granted, the craft goes ahead
			// untouched.
			if(MiningMachine.usePerms){
			if(!player.hasPermission("miningmachine.create")){
				event.setCancelled(true);
				event.setResult(Event.Result.DENY);
				player.sendMessage(ChatColor.RED + "You are not authorized to create machines.");
				return;
			}
			}
			
			
		}
	
	@EventHandler
	public void inventoryClick(InventoryClickEvent event){
		// Inventories are recognised by title alone, ignoring case, so any inventory titled Mine
		// Machine gets this treatment.
		if(event.getInventory().getTitle().equalsIgnoreCase("Mine Machine")){
			// Clicks on the filler item with type id 119 are cancelled, so the filler that frames
			// the usable slots cannot be taken out.
			if (event.getCurrentItem() != null && event.getCurrentItem().getTypeId() == 119) {
				
				event.setCancelled(true);
		}			
		
	}
	}
	
	
	@EventHandler
	public void onInventoryClose(InventoryCloseEvent event){
		Player player = (Player)event.getPlayer();
		
		if(event.getInventory().getTitle().equalsIgnoreCase("Mine Machine")){
			if(playersViewingMachineInventories.get(player.getName()) == null)
				return;
			// Writes the closed inventory back under the body location the player had open. The
			// entry is then set to null, so a later close with no matching open returns early.
			Location loc = playersViewingMachineInventories.get(player.getName());
			setInventory(loc, event.getInventory());
			playersViewingMachineInventories.put(player.getName(), null);
		}	
	}
	
	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event){
		if(event.isCancelled())
			return;
		// A copy of the held item, made only so that its meta can be read.
		ItemStack iih = new ItemStack(event.getItemInHand());
		Block b = event.getBlockAgainst();
		ItemMeta iim;
		Location loc = b.getLocation();
		
		// A direct hit on the machine if the machine part is obsidian
		if(b.getType() == Material.OBSIDIAN){

			// A block placed against a machine body is cancelled unless the held item is itself a
			// named Mining Machine.
			for(Machine m: allMachines){								
					if(m.invLoc.deserialize().equals(loc)){				
						iim = iih.getItemMeta();					
						if(iim.getDisplayName() != null && iih.getItemMeta().getDisplayName().equalsIgnoreCase((ChatColor.GOLD + "Mining Machine"))) 
							return;
						else {
							event.setCancelled(true);
							return;
						}
					}
				}
			
		return;
		} else if(b.getType() == Material.PISTON_BASE){
			// Clicked a piston or its direct block					
			for(Machine m: allMachines){				
					
					// Any block placed against a machine's piston is cancelled.
					if(m.pistonLoc.deserialize().equals(loc)){					
						event.setCancelled(true);
						return;
					}
				}
			return;
		}
	}
	
	@EventHandler
	public void onBucketEmpty(PlayerBucketEmptyEvent event){
		
		if(event.isCancelled())
			return;
		Block b = event.getBlockClicked();
		
		Location loc = b.getLocation();
		
		// Emptying a bucket against a machine body or piston is cancelled; all other buckets are
		// left alone.
		if(b.getType() == Material.OBSIDIAN){

			for(Machine m: allMachines){									
					if(m.invLoc.deserialize().equals(loc)){									
						event.setCancelled(true);
						return;										
					}
				}
			
		return;
		} else if(b.getType() == Material.PISTON_BASE){
					
			for(Machine m: allMachines){				
					
					if(m.pistonLoc.deserialize().equals(loc)){					
						event.setCancelled(true);
						return;
					}
				}
			return;
		}
	}
	
	// Machine Destroy
	@EventHandler(priority = EventPriority.HIGHEST)
	public void machineDestroy(BlockBreakEvent event){
        // Runs at HIGHEST priority and ignores breaks that are already cancelled, so handlers that
        // cancel first keep the machine standing.
        if (event.isCancelled()) {	        	            
            return;
        }
			
			Block b = event.getBlock();
				
			Location loc = b.getLocation();		
			Player player = event.getPlayer();
			
			// Breaking the body is the only way to remove a machine; breaking its piston, lever or
			// piston head only sends a message.
			if(b.getType() == Material.OBSIDIAN){				
				for(Machine m: allMachines){					
					if(m.invLoc.deserialize().equals(loc)){
					
					if(MiningMachine.usePerms){
						if(!player.hasPermission("miningmachine.destroy")){
							event.setCancelled(true);
							player.sendMessage(ChatColor.RED + "You are not authorized to destroy machines.");
							return;
						}					
					}
				
					// Once the entry is removed, every path below ends in a return, so the loop
					// never continues over the changed list.
					m.pistonLoc.deserialize().getBlock().setType(Material.AIR);
					m.leverLoc.deserialize().getBlock().setType(Material.AIR);
					allMachines.remove(m);
					
					// Items in the stored inventory are dropped at the body, except the filler; a
					// missing or null inventory drops nothing.
					if(!machineInventories.containsKey(loc) || (machineInventories.get(loc) == null)){						
					} else {					
						for (ItemStack is : machineInventories.get(loc)) {
							if(is == null) continue;
							if(!(is.getTypeId() == 119))
								b.getWorld().dropItemNaturally(loc, is);
						}
						machineInventories.remove(loc);
					}						
					m = null;
							
					// Passing 0 cancels the running task, if there is one, and records that none
					// is running.
					setMachineTaskID(loc, 0);						
					// Drop furnace (machine)						
					for(ItemStack i : b.getDrops()){
						b.getDrops().remove(i);
					}
					
					// The event is cancelled and the body is cleared by hand, so the server's own
					// obsidian drop does not happen; the named furnace built below takes its
					// place.
					b.setType(Material.AIR);
					event.setCancelled(true);
																			
					ItemStack result = new ItemStack(Material.FURNACE);						
					ItemMeta im = result.getItemMeta();						
					im.setDisplayName(ChatColor.GOLD + "Mining Machine");						
					ArrayList<String> lore = new ArrayList<String>();						
					lore.add("" + ChatColor.WHITE + ChatColor.ITALIC + "Automatic Mining!");						
					im.setLore(lore);						
					result.setItemMeta(im);
					
					// Creative players get no furnace back.
					if(player.getGameMode() == GameMode.CREATIVE)
						return;
					
					b.getWorld().dropItemNaturally(loc, result);				
					return;
				}
				}		
					
			} else if(b.getType() == Material.PISTON_BASE){
				
				// A piston, lever or piston head that matches a machine refuses to break; blocks
				// of these types that match no machine break normally.
				for(Machine m: allMachines){									
					if(m.pistonLoc.deserialize().equals(loc)){										
						event.setCancelled(true);
						player.sendMessage(ChatColor.RED + "You must break the body of the machine");
						return;
					}	
				}					
				return;
	        } else if(b.getType() == Material.LEVER){					
				for(Machine m: allMachines){									
					if(m.leverLoc.deserialize().equals(loc)){									
						event.setCancelled(true);
						player.sendMessage(ChatColor.RED + "You must break the body of the machine");
						return;
					}	
				}					
				return;					
	        } else if(b.getType() == Material.PISTON_EXTENSION || b.getType() == Material.PISTON_MOVING_PIECE){						
				for(Machine m: allMachines){									
					// The head sits one block from the piston, in the machine's facing direction.
					if(b.getLocation().equals(m.pistonLoc.deserialize().getBlock().getRelative(m.facing).getLocation())){
						event.setCancelled(true);
						player.sendMessage(ChatColor.RED + "You must break the body of the machine");
						return;
					}
				}					
				return;
	        }	            
	}
		
	@EventHandler
	public void onInteract(PlayerInteractEvent event){
		
		Player player = event.getPlayer();
		
		if(event.getAction() == Action.RIGHT_CLICK_BLOCK){
			
			if(event.getClickedBlock().getType() == Material.PISTON_BASE){
				for(Machine m: allMachines){	
					
					if(m.pistonLoc.deserialize().equals(event.getClickedBlock().getLocation())){
						
						if(MiningMachine.usePerms){
							if(!player.hasPermission("miningmachine.use")){
								player.sendMessage(ChatColor.RED + "You are not authorized to use machines.");
								return;
							}
						}
						
						// A running machine is stopped and its lever reset before it turns,
						// because the mining task walks along m.facing.
						if(getMachineTaskID(m.invLoc.deserialize()) != 0){
							setMachineTaskID(m.invLoc.deserialize(), 0);
							player.sendMessage(ChatColor.GRAY + "You have stopped the machine by changing its direction.");
							m.isMining = false;
							MiningMachine.setLever(m.leverLoc.deserialize().getBlock(), false);
							MiningMachine.setLeverPowered(m.leverLoc.deserialize().getBlock(),false);
						}
						
						
						BlockFace changedTo = null;
						// Picks the direction that follows the current facing in
						// MiningMachine.directionOrder, and a match at index 5 wraps to DOWN. If
						// facing is not in the array, changedTo stays null.
						for(int i = 0; i < MiningMachine.directionOrder.length; i++){
							if(MiningMachine.directionOrder[i].equals(m.facing)){
								if(i == 5)
									changedTo = BlockFace.DOWN;
								else
									changedTo = MiningMachine.directionOrder[i + 1];								
							}
						}

						// A turn to UP or DOWN swaps the body and piston locations instead of just
						// re-aiming the piston: the piston moves to the old body spot and the body
						// moves to the old piston spot. A new lever spot is sought beside the new
						// body, and if none of its four sides is clear nothing changes.
						if(changedTo == BlockFace.UP){							
		
							SerializableLocation newPiston = m.invLoc;
							SerializableLocation newInv = m.pistonLoc;
							Block newLever = getClearBlockForLever(newInv.deserialize().getBlock());						
							if(newLever == null){
								player.sendMessage(ChatColor.RED +"There is not enough room for the machine to change position.");
								return;
							}
						
							// The old lever is removed only after a new spot has been found, so a
							// failed turn leaves the machine intact.
							m.leverLoc.deserialize().getBlock().setType(Material.AIR);							
							m.leverLoc = new SerializableLocation(newLever.getLocation());
							
							// Update pistonLoc
							m.pistonLoc = newPiston;
							
							// Update invLoc
							m.invLoc = newInv;
							
							// Place piston
							m.pistonLoc.deserialize().getBlock().setType(Material.PISTON_BASE);
							// Data 1 means UP in the mapping that setDirectionOfPiston and
							// getDirectionOfPiston use.
							m.pistonLoc.deserialize().getBlock().setData((byte)1);
							
							// New facing
							m.facing = BlockFace.UP;
							
							// Place invblock
							m.invLoc.deserialize().getBlock().setType(Material.OBSIDIAN);
							
							// Place lever
							newLever.setType(Material.LEVER);
							
							final Block invBlock = m.invLoc.deserialize().getBlock();
							
							// Set direction of lever
							
							if (newLever.getRelative(BlockFace.NORTH).getLocation().distance(invBlock.getLocation()) == 0.0)
								setDirectionOfLever(newLever, BlockFace.SOUTH);
							else if (newLever.getRelative(BlockFace.EAST).getLocation().distance(invBlock.getLocation()) == 0.0)
								setDirectionOfLever(newLever, BlockFace.WEST);
							else if (newLever.getRelative(BlockFace.SOUTH).getLocation().distance(invBlock.getLocation()) == 0.0)
								setDirectionOfLever(newLever, BlockFace.NORTH);
							else if (newLever.getRelative(BlockFace.WEST).getLocation().distance(invBlock.getLocation()) == 0.0)
								setDirectionOfLever(newLever, BlockFace.EAST);
							
							// Called after the swap, so pistonLoc now holds the old body location;
							// the inventory and the task id move from there to the new body
							// location.
							this.changeInventory(m.pistonLoc.deserialize(), m.invLoc.deserialize());							
							this.changeTaskLocation(m.pistonLoc.deserialize(), m.invLoc.deserialize());
							
						} else if(changedTo == BlockFace.DOWN) {
								
									
									SerializableLocation newPiston = m.invLoc;
									SerializableLocation newInv = m.pistonLoc;
									Block newLever = getClearBlockForLever(newInv.deserialize().getBlock());						
									if(newLever == null){
										player.sendMessage(ChatColor.RED +"There is not enough room for the machine to change position.");
										return;
									}
								
									m.leverLoc.deserialize().getBlock().setType(Material.AIR);							
									m.leverLoc = new SerializableLocation(newLever.getLocation());
									
									// Update pistonLoc
									m.pistonLoc = newPiston;
									
									// Update invLoc
									m.invLoc = newInv;
									
									// Place piston
									m.pistonLoc.deserialize().getBlock().setType(Material.PISTON_BASE);
									// Data 0 means DOWN, matching setDirectionOfPiston.
									m.pistonLoc.deserialize().getBlock().setData((byte)0);
									
									// New facing
									m.facing = BlockFace.DOWN;
									
									// Place invblock
									m.invLoc.deserialize().getBlock().setType(Material.OBSIDIAN);
									
									// Place lever
									newLever.setType(Material.LEVER);
									
									final Block invBlock = m.invLoc.deserialize().getBlock();
									
									// Set direction of lever
									
									if (newLever.getRelative(BlockFace.NORTH).getLocation().distance(invBlock.getLocation()) == 0.0)
										setDirectionOfLever(newLever, BlockFace.SOUTH);
									else if (newLever.getRelative(BlockFace.EAST).getLocation().distance(invBlock.getLocation()) == 0.0)
										setDirectionOfLever(newLever, BlockFace.WEST);
									else if (newLever.getRelative(BlockFace.SOUTH).getLocation().distance(invBlock.getLocation()) == 0.0)
										setDirectionOfLever(newLever, BlockFace.NORTH);
									else if (newLever.getRelative(BlockFace.WEST).getLocation().distance(invBlock.getLocation()) == 0.0)
										setDirectionOfLever(newLever, BlockFace.EAST);
								
								
								this.changeInventory(m.pistonLoc.deserialize(), m.invLoc.deserialize());							
								this.changeTaskLocation(m.pistonLoc.deserialize(), m.invLoc.deserialize());
								
							
						} else {							
							// A horizontal turn only rewrites the piston's data; the body and
							// lever stay where they are.
							setDirectionOfPiston(m.pistonLoc.deserialize().getBlock(), changedTo);
							
							// Uses the old facing, read before it is overwritten below, to clear a
							// leftover piston head in front of the piston.
							Block extension = m.pistonLoc.deserialize().getBlock().getRelative(m.facing);
							if(extension.getType() == Material.PISTON_EXTENSION || extension.getType() == Material.PISTON_MOVING_PIECE)
								extension.setType(Material.AIR);	
							
							m.facing = changedTo;
						}												
					}					
				}
				
				return;
			} else if(event.getClickedBlock().getType() == Material.OBSIDIAN){
								
				boolean clickedMachine = false;
				for(Machine m: allMachines){	
					if(m.invLoc.deserialize().equals(event.getClickedBlock().getLocation())){
						
						if(MiningMachine.usePerms){
							if(!player.hasPermission("miningmachine.use")){
								player.sendMessage(ChatColor.RED + "You are not authorized to use machines.");
								return;
							}
						}
						
							
						clickedMachine = true;
						break;
					}
					
				}
				
				if(!clickedMachine){
					return;
				}
				Inventory i = null;
				Location clicked = event.getClickedBlock().getLocation();
				
				// The first opening builds an 18-slot inventory with slots 4 to 8 and 13 to 16
				// filled. That leaves 0 to 3 and 9 to 12 for mined blocks and slot 17 for fuel.
				if(getInventory(clicked) == null) {				
					i = plugin.getServer().createInventory(player, 18, "Mine Machine");					
					ItemStack filler = new ItemStack(Material.getMaterial(119));
					
					for (int k=4; k<9; k++){i.setItem(k, filler);} // top
					for (int k=13; k<17; k++){i.setItem(k, filler);} //bottom
					
				} else {
					i = getInventory(clicked);					
					
					// Each time a machine that nobody views is opened, the contents are copied
					// into a fresh inventory owned by the player who opened it, and the map is
					// pointed at that new copy. A second viewer shares the first one's inventory,
					// so that each close saves the same items.
					if(!playersViewingMachineInventories.containsValue(clicked)){
					Inventory iNew = plugin.getServer().createInventory(player, 18, "Mine Machine");
					iNew.setContents(i.getContents());
					
					i = iNew;
					}
					
				}				
				
				// The player is recorded as viewing this body and the map points at the inventory
				// being shown, which onInventoryClose later writes back.
				playersViewingMachineInventories.put(player.getName(), event.getClickedBlock().getLocation());
				machineInventories.put(clicked, i);
				player.openInventory(i);
			
				return;
			} else if(event.getClickedBlock().getType() == Material.LEVER){
						
				Machine cMachine = null;
				for(Machine m: allMachines){									
					if(m.leverLoc.deserialize().equals(event.getClickedBlock().getLocation())){										
						
						// Cancelling the click stops the lever from flipping by itself;
						// MiningMachine.setLever and setLeverPowered set its state instead.
						event.setCancelled(true);
					
						if(MiningMachine.usePerms){
						if(!player.hasPermission("miningmachine.use")){
							player.sendMessage(ChatColor.RED + "You are not authorized to use machines.");
							return;
						}					
						}
						
						cMachine = m;
						break;
					}
				}	
				
				// Not a machine lever
				if(cMachine == null)
					return;
									
				final Machine currentMachine = cMachine;				
				final Location loc = currentMachine.invLoc.deserialize();
				final Inventory initialInv = machineInventories.get(loc);
				// Slot 17 is the fuel slot; an empty slot, or an item whose type is not a key of
				// fuelTypes, stops the machine.
				if(initialInv.getItem(17) == null || !MiningMachine.fuelTypes.keySet().contains(initialInv.getItem(17).getType())){															
					setMachineTaskID(loc, 0);
					MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
					MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
					MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
					currentMachine.isMining = false;
					player.sendMessage(ChatColor.GRAY + "There is no fuel in the machine.");
					return;
				}
								
				// Full means there is no empty slot, or slot 17 is the first empty one; since
				// filler holds the rest, mined blocks have only eight slots.
				if(initialInv.firstEmpty() == -1 || initialInv.firstEmpty() == 17){
					setMachineTaskID(loc, 0);					
					MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
					MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
					MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
					currentMachine.isMining = false;
					player.sendMessage(ChatColor.GRAY + "The mining machine is full.");
					return;
				}				
									
				// toggle here
				if(currentMachine.isMining){
					
					setMachineTaskID(loc, 0);					
					MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
					MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
					MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
					currentMachine.isMining = false;
					return;
				}
				
				// The number of blocks mined per fuel item. One item is spent now; example: with a
				// value of 8, another is spent at counts 8, 16 and so on.
				final int numberOfBlocksToMine = MiningMachine.fuelTypes.get(initialInv.getItem(17).getType());
				

				// Taking the last item of a stack empties the slot, except for a lava bucket,
				// which becomes an empty bucket.
				if(initialInv.getItem(17).getAmount() == 1){
					  if(initialInv.getItem(17).getType() == Material.LAVA_BUCKET)
						  initialInv.getItem(17).setType(Material.BUCKET);
					  else
						  initialInv.setItem(17, null);
					}
				else
					initialInv.getItem(17).setAmount(initialInv.getItem(17).getAmount() - 1);	
					
				
				// Smoke is shown at the block above the body on each run.
				Location smokeLoc = loc.getBlock().getRelative(BlockFace.UP).getLocation();				
				
				// One-element lists hold the position and the run count, so the anonymous task can
				// change them while the variables stay final.
				final ArrayList<Block> currentBlock = new ArrayList<Block>();
				// The start is the block next to the body: below it when facing DOWN, above it
				// otherwise. The first run steps one block further along the facing.
				if(currentMachine.facing == BlockFace.DOWN)
					currentBlock.add(0, loc.getBlock().getRelative(BlockFace.DOWN));
				else
					currentBlock.add(0, loc.getBlock().getRelative(BlockFace.UP));
				final ArrayList<Integer> currentCount = new ArrayList<Integer>();
				currentCount.add(0,0);

				// Runs on the main thread, first after 10 ticks and then every 20 ticks, digging
				// one block per run.
				int taskID = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
					
					@Override
					public void run() {			
											
						// Stops if the lever or the piston has been replaced or removed.
						if(currentMachine.leverLoc.deserialize().getBlock().getType() != Material.LEVER || currentMachine.pistonLoc.deserialize().getBlock().getType() != Material.PISTON_BASE){
							setMachineTaskID(loc, 0);						
							currentMachine.isMining = false;
							return;
						}
																	
						Block cb = (currentBlock.get(0)).getRelative(currentMachine.facing);						
						currentBlock.set(0,cb);
						currentCount.set(0, currentCount.get(0) + 1);
						
																																					
						// Looked up on each run, because opening the body replaces the map entry
						// with a new inventory.
						final Inventory inv = machineInventories.get(loc);						
					
						// Each time the count reaches a multiple of numberOfBlocksToMine, one more
						// fuel item is spent; with no valid fuel left the machine stops.
						if(currentCount.get(0) % numberOfBlocksToMine == 0){
							
							if(inv.getItem(17) == null || inv.getItem(17).getAmount() == 0 || !MiningMachine.fuelTypes.keySet().contains(inv.getItem(17).getType())){
								setMachineTaskID(loc, 0);
								MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
								MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
								MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
								currentMachine.isMining = false;
								return;
							} else if(inv.getItem(17).getAmount() == 1){
								
								  if(inv.getItem(17).getType() == Material.LAVA_BUCKET)
									  inv.getItem(17).setType(Material.BUCKET);
								  else
									  inv.setItem(17, null);
								} else {
								
									inv.getItem(17).setAmount(inv.getItem(17).getAmount() - 1);
								}
							
						}
															
						// A break event in the player's name lets other handlers, including
						// machineDestroy in this class, cancel or act on the dig; a cancelled dig
						// still moves the position forward.
						BlockBreakEvent e = new BlockBreakEvent(cb, player);
						Bukkit.getServer().getPluginManager().callEvent(e);
							
						if(!e.isCancelled()){
							
						boolean machineIsFull = false;
							// Fullness is read before the dig; a full machine may still take water
							// or lava, which fill a bucket instead of a slot.
							if(inv.firstEmpty() == -1 || inv.firstEmpty() == 17)
									machineIsFull = true;						
							
							boolean isWater = false;
							if(cb.getType() == Material.WATER || cb.getType() == Material.STATIONARY_WATER)
								isWater = true;
							boolean isLava = false;
							if(cb.getType() == Material.LAVA|| cb.getType() == Material.STATIONARY_LAVA)
								isLava = true;
							
							
							
							
							// A full machine stops at any block that is not water or lava.
							if(machineIsFull && !isWater && !isLava){
								setMachineTaskID(loc, 0);								
								MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
								MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
								MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
								currentMachine.isMining = false;
								return;
							}
							// Bedrock below height 6 ends the run.
							if(cb.getType() == Material.BEDROCK && cb.getY() < 6){
								setMachineTaskID(loc,0);								
								MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
								MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
								MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
								currentMachine.isMining = false;
								return;
							}
							
							// Blocks whose types are in noPickupBlocks are left in place and not
							// collected; the machine moves past them.
							if(!MiningMachine.noPickupBlocks.contains(cb.getType())){
							
							// Added only in the final else below; water and lava are taken into
							// buckets instead.
							final ItemStack is = new ItemStack(cb.getType(), 1, cb.getData());
	
												// Reached only with water or lava, because a full
												// machine returns above for any other block. Only a
												// lone bucket is filled, and the machine stops
												// either way.
												if(machineIsFull){
													if(isWater){											
														if(inv.contains(Material.BUCKET)){
															ItemStack itemstack = inv.getItem(inv.first(Material.BUCKET));
															if(itemstack.getAmount() == 1){
																itemstack.setType(Material.WATER_BUCKET);
															}
														}
													} else if(isLava){
														if(inv.contains(Material.BUCKET)){
															ItemStack itemstack = inv.getItem(inv.first(Material.BUCKET));
															if(itemstack.getAmount() == 1 && machineIsFull){
																itemstack.setType(Material.LAVA_BUCKET);
															}
														}												
											}
												setMachineTaskID(loc,0);
												MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
												MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
												MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
												currentMachine.isMining = false;
												return;
											}
												
												// With room, a lone bucket is filled in place; from
												// a larger stack, one bucket is taken off and a
												// filled one added. With no bucket, the liquid is
												// removed and nothing is stored.
												if(isWater){															
												if(inv.contains(Material.BUCKET)){
													ItemStack itemstack = inv.getItem(inv.first(Material.BUCKET));
													if(itemstack.getAmount() == 1){
														itemstack.setType(Material.WATER_BUCKET);
													} else {
														itemstack.setAmount(itemstack.getAmount() - 1);
														inv.addItem(new ItemStack(Material.WATER_BUCKET));														
													}													
												}												
											} else if(isLava){											
											if(inv.contains(Material.BUCKET)){
												ItemStack itemstack = inv.getItem(inv.first(Material.BUCKET));
												if(itemstack.getAmount() == 1){
													itemstack.setType(Material.LAVA_BUCKET);
												} else {
													itemstack.setAmount(itemstack.getAmount() - 1);
													inv.addItem(new ItemStack(Material.LAVA_BUCKET));														
												}													
											}												
									} else {
									inv.addItem(is);
								}		
												
								// Stores the same inventory again under the body location.
								machineInventories.put(loc, inv);							
								cb.getWorld().playEffect(cb.getLocation(), Effect.STEP_SOUND, cb.getTypeId());
								// The dug block is cleared after the step-sound effect, which uses
								// its type id.
								cb.setType(Material.AIR);
							}
								
						}					
						
						cb.getWorld().playEffect(smokeLoc, Effect.SMOKE, 4);
						// Flips the lever on each run, off on even counts and on on odd ones, so
						// it toggles visibly while mining.
						if(currentCount.get(0) % 2 == 0){
							MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),false);
							MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),false);
							MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
						} else {
							MiningMachine.setLever(currentMachine.leverLoc.deserialize().getBlock(),true);
							MiningMachine.setLeverPowered(currentMachine.leverLoc.deserialize().getBlock(),true);
							MiningMachine.updateLeverBlock(currentMachine.invLoc.deserialize().getBlock());
						}									
						Block leverBlock = currentMachine.leverLoc.deserialize().getBlock();
						// Forces the lever's state to be written back to the world.
						leverBlock.getState().update(true);
						
							
					}
				}, 10, 20);
				
				// The machine is marked as mining and the id stored only after scheduling;
				// setMachineTaskID first cancels whatever task was registered for the body.
				currentMachine.isMining = true;
				setMachineTaskID(loc, taskID);				
				return;
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onMachinePlace(BlockPlaceEvent event){
		// Runs at HIGHEST priority and acts only on a furnace named Mining Machine.
		if(event.isCancelled())
			return;
		ItemStack iih = new ItemStack(event.getPlayer().getItemInHand());
		if(iih.getItemMeta().getDisplayName() == null)
			return;
		if(!iih.getItemMeta().getDisplayName().equalsIgnoreCase((ChatColor.GOLD + "Mining Machine")))
			return;
		
		if(event.getPlayer().getItemInHand().getType() != Material.FURNACE)
			return;
				
		if(MiningMachine.usePerms){
		if(!event.getPlayer().hasPermission("miningmachine.create")){
			event.setCancelled(true);
			event.getPlayer().sendMessage(ChatColor.RED + "You are not authorized to create machines.");
			return;
		}
		}
						
			// The placed block becomes the piston and the block above it becomes the body.
			boolean setUp = this.setUpMachine(event.getBlock().getLocation(), event.getPlayer());				
			if(!setUp){							
				event.getPlayer().sendMessage(ChatColor.RED + "The mining machine cannot be set up here. The area is not clear.");
				// On failure the placement is cancelled, so the furnace stays with the player.
				event.setCancelled(true);
				
			} else {
				Inventory i = null;
				// The body location is the block above the placed one; an inventory already stored
				// there is copied into a new one.
				if(getInventory(event.getBlock().getRelative(BlockFace.UP).getLocation()) == null) {				
					i = plugin.getServer().createInventory(event.getPlayer(), 18, "Mine Machine");
					
					ItemStack filler = new ItemStack(Material.getMaterial(119));
					
					for (int k=4; k<9; k++){i.setItem(k, filler);} // top
					for (int k=13; k<17; k++){i.setItem(k, filler);} //bottom				
					
				} else {
					i = getInventory(event.getBlock().getRelative(BlockFace.UP).getLocation());
					
					Inventory iNew = plugin.getServer().createInventory(event.getPlayer(), 18, "Mine Machine");
					iNew.setContents(i.getContents());
					
					i = iNew;
					
				}				
				
				
				// Records the placer as viewing the body, although no inventory is opened here.
				playersViewingMachineInventories.put(event.getPlayer().getName(), event.getBlock().getRelative(BlockFace.UP).getLocation());
				machineInventories.put(event.getBlock().getRelative(BlockFace.UP).getLocation(), i);
			}
		
	}
	
	/**
	 * Builds a machine at pistonLoc with its body directly above. Returns false, leaving the world
	 * untouched, when the body spot is not air, water or tall grass, or when no side of the body
	 * is clear for a lever.
	 */
	public boolean setUpMachine(Location pistonLoc, Player player){
		
		int clearLocs = 0;
		
		final Block pistonBlock = pistonLoc.getBlock();
		// Location.add changes pistonLoc itself, so pistonBlock has to be read first.
		final Block invBlock = pistonLoc.add(0, 1, 0).getBlock();
		
		if(invBlock.getType() == Material.AIR ||
		   invBlock.getType() == Material.WATER ||
		   invBlock.getType() == Material.STATIONARY_WATER ||
		   invBlock.getType() == Material.LONG_GRASS)
					clearLocs++;					
				
		// clearLocs can only be 0 or 1 here.
		if(clearLocs != 1)
			return false;
		
		Block leverBlock = getClearBlockForLever(invBlock);
		if(leverBlock != null){
			invBlock.setType(Material.OBSIDIAN);
			pistonBlock.setType(Material.PISTON_BASE);
			leverBlock.setType(Material.LEVER);
		} else {
			return false;
		}
		
		// Set direction of lever
		
		if (leverBlock.getRelative(BlockFace.NORTH).getLocation().distance(invBlock.getLocation()) == 0.0)
			setDirectionOfLever(leverBlock, BlockFace.SOUTH);
		else if (leverBlock.getRelative(BlockFace.EAST).getLocation().distance(invBlock.getLocation()) == 0.0)
			setDirectionOfLever(leverBlock, BlockFace.WEST);
		else if (leverBlock.getRelative(BlockFace.SOUTH).getLocation().distance(invBlock.getLocation()) == 0.0)
			setDirectionOfLever(leverBlock, BlockFace.NORTH);
		else if (leverBlock.getRelative(BlockFace.WEST).getLocation().distance(invBlock.getLocation()) == 0.0)
			setDirectionOfLever(leverBlock, BlockFace.EAST);
		
				
		// The piston is set to face DOWN one tick later, not right away.
		plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

			@Override
			public void run() {				
				pistonBlock.setData((byte)0);							
			}			
			
		}, 1);
		
		SerializableLocation serPistonLoc = new SerializableLocation(pistonBlock.getLocation());
		SerializableLocation serInvLoc = new SerializableLocation(invBlock.getLocation());
		SerializableLocation serLeverLoc = new SerializableLocation(leverBlock.getLocation());
		// Machine takes the body, piston and lever locations in that order.
		Machine m = new Machine(serInvLoc, serPistonLoc, serLeverLoc);
		allMachines.add(m);
		
		return true;
	}
	
	/**
	 * Maps piston data 0 to 5 to DOWN, UP, NORTH, SOUTH, WEST and EAST; any other value reads as
	 * DOWN.
	 */
	public BlockFace getDirectionOfPiston(Block piston){
		if(piston.getData() == 0)
			return BlockFace.DOWN;
		else if(piston.getData() == 1)
			return BlockFace.UP;
		else if(piston.getData() == 2)
			return BlockFace.NORTH;
		else if(piston.getData() == 3)
			return BlockFace.SOUTH;
		else if(piston.getData() == 4)
			return BlockFace.WEST;
		else if(piston.getData() == 5)
			return BlockFace.EAST;
		else
			return BlockFace.DOWN;
	}
	
	/**
	 * The inverse of getDirectionOfPiston; any other face leaves the data unchanged.
	 */
	public void setDirectionOfPiston(Block piston, BlockFace bf){
		if(bf == BlockFace.DOWN)
			piston.setData((byte)0);
		else if(bf == BlockFace.UP)
			piston.setData((byte)1);			
		else if(bf == BlockFace.NORTH)
			piston.setData((byte)2);
		else if(bf == BlockFace.SOUTH)
			 piston.setData((byte)3);
		else if(bf == BlockFace.WEST)
			piston.setData((byte)4);
		else if(bf == BlockFace.EAST)
			piston.setData((byte)5);
	}
	
	/**
	 * Sets the lever data for each of the four horizontal faces; any other face leaves it
	 * unchanged.
	 */
	public void setDirectionOfLever(Block lever, BlockFace bf) {
		if(bf == BlockFace.NORTH)
			lever.setData((byte)4);
		else if(bf == BlockFace.EAST)
			lever.setData((byte)1);
		else if(bf == BlockFace.SOUTH)
			lever.setData((byte)3);
		else if(bf == BlockFace.WEST)
			lever.setData((byte)2);
	}
		
	public Inventory getInventory(Location machineBaseLoc){
		if(machineInventories.containsKey(machineBaseLoc))
			return machineInventories.get(machineBaseLoc);
		else return null;
	}
	
	public void setInventory(Location machineBaseLoc, Inventory i){
		machineInventories.put(machineBaseLoc, i);
	}
	
	/**
	 * Moves the entry from the old location to the new one; if there is no entry, null is stored
	 * under the new key.
	 */
	public void changeInventory(Location oldMachineInvLoc, Location newMachineInvLoc){
		Inventory transfer = machineInventories.get(oldMachineInvLoc);
		machineInventories.put(newMachineInvLoc, transfer);
		machineInventories.remove(oldMachineInvLoc);		
	}
	
	/**
	 * Cancels the task registered at loc, which is 0 when none is, before storing the new id.
	 * Passing 0 therefore stops a machine, and passing a new id replaces the old task.
	 */
	public void setMachineTaskID(Location loc, Integer taskID) {
		plugin.getServer().getScheduler().cancelTask(getMachineTaskID(loc));
		machineTasks.put(loc, taskID);		
	}
		
	/**
	 * Moves the task id to the new location and does nothing when none is stored; unlike
	 * setMachineTaskID, it cancels no task.
	 */
	public void changeTaskLocation(Location oldTaskLoc, Location newTaskLoc){
		if(!machineTasks.containsKey(oldTaskLoc))
			return;
		
		int taskId = machineTasks.get(oldTaskLoc);
		machineTasks.put(newTaskLoc, taskId);
		machineTasks.remove(oldTaskLoc);
		
	}
	
	/**
	 * Returns the first neighbour of b, checked in the order north, east, south, west, that is
	 * air, water or tall grass, or null if none is.
	 */
	public Block getClearBlockForLever(Block b){
		
		Block nb = b.getRelative(BlockFace.NORTH);
		Block eb = b.getRelative(BlockFace.EAST);
		Block sb = b.getRelative(BlockFace.SOUTH);
		Block wb = b.getRelative(BlockFace.WEST);
		
		if(nb.getType() == Material.AIR || nb.getType() == Material.WATER || nb.getType() == Material.STATIONARY_WATER || nb.getType() == Material.LONG_GRASS){
			return nb;
		} else if(nb.getType() == Material.AIR || nb.getType() == Material.WATER || nb.getType() == Material.STATIONARY_WATER || nb.getType() == Material.LONG_GRASS){
			return nb;
		} else if(eb.getType() == Material.AIR || eb.getType() == Material.WATER || eb.getType() == Material.STATIONARY_WATER || eb.getType() == Material.LONG_GRASS){
			return eb;
		} else if(sb.getType() == Material.AIR || sb.getType() == Material.WATER || sb.getType() == Material.STATIONARY_WATER || sb.getType() == Material.LONG_GRASS){
			return sb;
		} else if(wb.getType() == Material.AIR || wb.getType() == Material.WATER || wb.getType() == Material.STATIONARY_WATER || wb.getType() == Material.LONG_GRASS){
			return wb;
		} else return null;
		
		
	}
	
	/**
	 * Returns 0 when no id is stored for loc.
	 */
	public Integer getMachineTaskID(Location loc){
		if(machineTasks.containsKey(loc))
			return machineTasks.get(loc);
		else return 0;
	}
		
}
