/*
 * Runs a Bukkit plugin that adds a crafted Mining Machine furnace item, keeps machine and
 * machine-inventory data across restarts, and answers the mm and machine commands. onEnable
 * registers the listener, makes the data files, reads saved machines into machineMap and saved
 * inventories into the listener, adds the recipe, then fills the fuel map from config and the
 * hard-coded no-pickup list. onDisable reverses this: it removes the recipe, writes the listener's
 * machine list and inventories back through Java object serialization, and resets the static
 * collections. The static lever helpers edit a block's raw data value directly.
 */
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

public class MiningMachine extends JavaPlugin{
    /**
     * Built with this plugin as its argument; onEnable registers it and fills its allMachines and
     * machineInventories, and onDisable reads both back out.
     */
    public final MachineListener alisten = new MachineListener(this);
    public static MiningMachine plugin;
    protected FileConfiguration config;
    protected File machineFile = null;
    protected File inventoryFile = null;
    
    public static boolean usePerms = false;
    /**
     * The only key this class writes is "load", which holds the listener's full machine list when
     * the plugin is disabled.
     */
    public static HashMap<String, ArrayList<Machine>> machineMap = new HashMap<String, ArrayList<Machine>>();
    /**
     * Maps each fuel material to the integer read for it from the FuelTypes config section.
     */
    public static HashMap<Material, Integer> fuelTypes = new HashMap<Material, Integer>();
    public static ArrayList<Material> noPickupBlocks = new ArrayList<Material>();
    /**
     * A fixed order of the six block faces: down, up, west, east, north, south.
     */
    public static final BlockFace[]directionOrder = {BlockFace.DOWN, BlockFace.UP, 
                                                     BlockFace.WEST, BlockFace.EAST, 
                                                     BlockFace.NORTH,BlockFace.SOUTH};
    /**
     * Recipe used to create the Mining Machine block.
     */
    public static ShapedRecipe mmRecipe;
    
    public void onEnable(){
        getServer().getPluginManager().registerEvents(alisten, this);
        
        //Load Metrics
        try {
            // A failing Metrics start is caught and ignored, so the plugin still enables without
            // it.
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
        }
        
        File configFile = new File(getDataFolder() + "/config.yml");
        if(!configFile.exists()){
            // Writes the bundled default config only when no config.yml exists, so an edited
            // config is never overwritten.
            saveDefaultConfig();
        }
            
        File fileDirectory = new File(getDataFolder(),"Data");
        if (!fileDirectory.exists()) {
            boolean success = fileDirectory.mkdirs();
            if (!success) {
                //File Directory creation failed.
                getServer().getConsoleSender().sendMessage("[Mining Machine]"+ChatColor.RED+" Data folder could not be created.");
            }
        }
        // Both data files hold Java object serialization output, not YAML text, whatever their
        // extension.
        machineFile = new File(fileDirectory + "/machines.yml");
        if(!machineFile.exists()){
            try {
                machineFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // An empty file, such as one just made by createNewFile, is skipped because reading it
            // would fail.
            if(machineFile.length()>0){
                // The load returns an empty map on any read or class error, so machineMap is
                // empty after this line.
                machineMap = loadHashMapFrom(machineFile);
            }
        }
        // Set after machineMap may have been replaced by the load; onDisable writes this same list
        // back under the "load" key.
        alisten.allMachines = alisten.getAllMachines();
        
        inventoryFile = new File(fileDirectory + "/inventories.yml");
        if(!inventoryFile.exists()){
            try {
                inventoryFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            if(inventoryFile.length()>0){
                // Keys were stored as SerializableLocation and values as inventory strings, so
                // each pair is turned back into a Location and an Inventory here.
                HashMap<SerializableLocation,String> temp = loadHashMapFrom(inventoryFile);
                for(Map.Entry<SerializableLocation,String> entry:temp.entrySet()){
                    SerializableLocation serLoc = entry.getKey();
                    String invString = entry.getValue();
                    Inventory inv = InventoryStringDeSerializer.StringToInventory(invString);
                    // If the load above failed, temp is empty and the loop puts nothing.
                    alisten.machineInventories.put(serLoc.deserialize(), inv);
                }
            }
        }
        
        //Create the mining machine recipe item
        ItemStack result = new ItemStack(Material.FURNACE);
        ItemMeta im = result.getItemMeta();
        im.setDisplayName(ChatColor.GOLD+"Mining Machine");
        ArrayList<String> lore = new ArrayList<String>();
        lore.add(ChatColor.WHITE+""+ChatColor.ITALIC+"Automatic Mining!");
        im.setLore(lore);
        result.setItemMeta(im);
        // The grid reads wood, piston, wood on top; wood, obsidian, wood in the middle; iron
        // pickaxe, furnace, iron pickaxe at the bottom, and gives the named furnace built above.
        mmRecipe = new ShapedRecipe(result)
            .shape(new String[]{"WPW","WOW","IFI"})
            .setIngredient('W', Material.WOOD,-1)
            .setIngredient('P', Material.PISTON_BASE)
            .setIngredient('O', Material.OBSIDIAN)
            .setIngredient('I', Material.IRON_PICKAXE)
            .setIngredient('F', Material.FURNACE);
        getServer().addRecipe(mmRecipe);
        
        // A missing usePermissions key reads as false.
        usePerms = getConfig().getBoolean("usePermissions");
        defineFuelTypes();
        defineNoPickupBlocks();
    }
 
    public void onDisable(){
        // Only the recipe added in onEnable is removed; the server's other recipes stay.
        Iterator<Recipe> recipes = getServer().recipeIterator();
        while(recipes.hasNext()){
            // Matches on the full result stack, name and lore included, so any recipe whose result
            // equals that named furnace is removed.
            if(recipes.next().getResult().equals(mmRecipe.getResult()))
                recipes.remove();
        }
        
        // Every Machine in the list must be serializable, or the save below prints an error and
        // the file is not fully written.
        machineMap.put("load", alisten.allMachines);
        saveHashMapTo(machineMap,machineFile);
        
        // Locations and inventories are turned into SerializableLocation keys and string values
        // first, since the save uses Java object serialization.
        HashMap<SerializableLocation,String> machineStringInventories = new HashMap<SerializableLocation, String>();
        for(Map.Entry<Location, Inventory> entry:alisten.machineInventories.entrySet()){
            Location loc = entry.getKey();
            SerializableLocation serLoc = new SerializableLocation(loc);
            Inventory inv = entry.getValue();
            String invString = InventoryStringDeSerializer.InventoryToString(inv);
            machineStringInventories.put(serLoc, invString);
        }
        saveHashMapTo(machineStringInventories,inventoryFile);            
        
        plugin = null;
        // The static fields are emptied on disable, so a later onEnable in the same class loader
        // fills fresh ones.
        machineMap = new HashMap<String, ArrayList<Machine>>();
        fuelTypes = new HashMap<Material, Integer>();
        noPickupBlocks = new ArrayList<Material>();
    }
    
    
    /**
     * Returns true for any single argument, even an unknown one, and false otherwise; a sender
     * that is not a player gets no reply.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        if(args.length == 1){
            if((cmd.getName().equalsIgnoreCase("mm") && (args[0].equalsIgnoreCase("list")))
                    ||(cmd.getName().equalsIgnoreCase("machine") && (args[0].equalsIgnoreCase("list")))){
                if(sender instanceof Player){
                    Player player = (Player)sender;
                    player.sendMessage("There are " +ChatColor.GOLD+alisten.allMachines.size()+ChatColor.WHITE+" machines registered.");
                }
            }else if((cmd.getName().equalsIgnoreCase("mm") && (args[0].equalsIgnoreCase("give")))
                    ||(cmd.getName().equalsIgnoreCase("machine") && (args[0].equalsIgnoreCase("give")))){
                if(sender instanceof Player){
                    Player player = (Player)sender;
                    // The item is given only to an op who, when permissions are on, also holds
                    // miningmachine.give.
                    if((usePerms && !player.hasPermission("miningmachine.give")) || (!player.isOp())){
                        player.sendMessage(ChatColor.RED+"You are not authorized to do that.");
                    }else{
                        // Builds the same named furnace as the recipe result, so a given item and
                        // a crafted one look alike.
                        ItemStack result = new ItemStack(Material.FURNACE);
                        ItemMeta im = result.getItemMeta();
                        im.setDisplayName(ChatColor.GOLD+"Mining Machine");
                        ArrayList<String> lore = new ArrayList<String>();
                        lore.add(ChatColor.WHITE+""+ChatColor.ITALIC+"Automatic Mining!");
                        im.setLore(lore);
                        result.setItemMeta(im);
                        player.getInventory().addItem( result );
                    }
                }
                
            }
            return true;
        }
        return false;
    }
    
    /**
     * Replaces the file's whole contents with the serialized map; errors are printed and not
     * thrown, so the caller cannot tell whether the save worked.
     */
    public <K,V> void saveHashMapTo(HashMap<K, V> hashmap, File file){
        ObjectOutputStream oos = null;
        try
        {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(hashmap);
            oos.flush();
            oos.close();
        }
        catch(FileNotFoundException f){
            f.printStackTrace();
        }
        catch(IOException f){
            f.printStackTrace();
        }finally{
            if(oos != null){
                try{
                    oos.close();
                }catch(IOException p){
                    p.printStackTrace();
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public <K,V> HashMap<K,V> loadHashMapFrom(File file){
        // Starts as an empty map, so any caught read or class error returns an empty map rather
        // than null.
        HashMap<K, V> result = new HashMap<K, V>();
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            // The cast is unchecked: the keys and values are whatever types were written, and a
            // mismatch shows only when an entry is used.
            result = (HashMap<K, V>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }finally{
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    public void defineFuelTypes(){
        // Each value comes from the FuelTypes section; a missing key there reads as 0.
        fuelTypes.put(Material.COAL,        getConfig().getConfigurationSection("FuelTypes").getInt("Coal"      ));
        fuelTypes.put(Material.LAVA_BUCKET, getConfig().getConfigurationSection("FuelTypes").getInt("Lava Bucket"));
        fuelTypes.put(Material.BLAZE_ROD,   getConfig().getConfigurationSection("FuelTypes").getInt("Blaze Rod"  ));
        fuelTypes.put(Material.LOG,         getConfig().getConfigurationSection("FuelTypes").getInt("Wood Log"   ));
        fuelTypes.put(Material.WOOD,        getConfig().getConfigurationSection("FuelTypes").getInt("Wood Plank" ));
    }
    
    public void defineNoPickupBlocks(){
        // Appends to the list each time it is called; onDisable swaps in a fresh list, so one
        // enable adds each entry once. Null is listed, so a lookup with a null material also
        // matches.
        noPickupBlocks.add(null);
        noPickupBlocks.add(Material.AIR);
        noPickupBlocks.add(Material.BEDROCK);
        noPickupBlocks.add(Material.BED_BLOCK);
        noPickupBlocks.add(Material.PISTON_BASE);
        noPickupBlocks.add(Material.PISTON_STICKY_BASE);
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
     * 
     * @param lever the lever block
     * @param down - Is the Lever Downwards?
     */
    public static void setLever(Block lever, boolean down) {
        // Bit 0x8 is set for down and cleared for up, keeping the low three bits: data 3 with down
        // gives 11, data 11 with up gives 3.
        byte data = lever.getData();
        int newData;
        if (down) {
            newData = data | 0x8;
        } else {
            newData = data & 0x7;
        }
        // The block is written, with physics, only when the value changes.
        if (newData != data) {
            lever.setData((byte) newData, true);
        }
    }
    
    public static void setLeverPowered(Block block, boolean powered){
        // The block's state data must be a Lever, or this cast throws.
        Lever lever = (Lever) block.getState().getData();      
        lever.setPowered(powered);
        block.setData(lever.getData(), true);
    }
    
    public static void updateLeverBlock(Block leverBlock){
        byte oldData = leverBlock.getData();
        // Writes a different value and then the old one, both with physics, so neighbours are
        // updated while the data ends unchanged: 5 becomes 6, then 5 again; 127 wraps to -128.
        byte notData = (byte) (oldData+1);
        leverBlock.setData(notData,true);
        leverBlock.setData(oldData, true);
    }
}
