// Stand-in for a Bukkit server (see README): it loads the plug-in named by plugin.yml into one flat
// world with one player, and plays that player's actions, one a line, from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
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
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
	/** Where everything the server and its player are told is printed. */
	final PrintStream out;
	private final File dataFolder;
	private final StandInWorld world = new StandInWorld();
	private final StandInPlayer player = new StandInPlayer(this);
	private final List<Recipe> recipes = new ArrayList<Recipe>();
	private final List<Handler> handlers = new ArrayList<Handler>();
	private final Map<Integer, Task> tasks = new TreeMap<Integer, Task>();
	private int nextTaskId = 1;
	private long currentTick;
	private Map<?, ?> description;
	private JavaPlugin plugin;

	public StandInServer(File dataFolder, PrintStream out) {
		this.dataFolder = dataFolder;
		this.out = out;
		Bukkit.setServer(this);
	}

	/** Arguments: the plug-in's data folder, by default target/server/plugins/MiningMachine. */
	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "target/server/plugins/MiningMachine"), System.out);
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
			if (!server.perform(line))
				return;
		server.disable();
	}

	/** Loads the main class of plugin.yml afresh, as a server does for every load, and enables it. */
	public void enable() {
		ClassLoader parent = StandInServer.class.getClassLoader();
		try (InputStream in = parent.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
			String main = (String) description.get("main");
			URL location = Class.forName(main, false, parent).getProtectionDomain().getCodeSource().getLocation();
			final String pluginPackage = main.substring(0, main.lastIndexOf('.') + 1);
			ClassLoader loader = new URLClassLoader(new URL[] { location }, parent) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					if (!name.startsWith(pluginPackage))
						return super.loadClass(name, resolve);
					synchronized (getClassLoadingLock(name)) {
						Class<?> loaded = findLoadedClass(name);
						return loaded != null ? loaded : findClass(name);
					}
				}
			};
			plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Could not load the plug-in", e);
		}
		plugin.initialize(this, dataFolder);
		plugin.onEnable();
		out.println("enabled " + description.get("name"));
	}

	/** Disables the plug-in, then cancels its tasks and drops its listeners. */
	public void disable() {
		plugin.onDisable();
		for (Iterator<Task> i = tasks.values().iterator(); i.hasNext();)
			if (i.next().plugin == plugin)
				i.remove();
		for (Iterator<Handler> i = handlers.iterator(); i.hasNext();)
			if (i.next().plugin == plugin)
				i.remove();
		out.println("disabled " + description.get("name"));
	}

	/**
	 * Plays one action of the player; a # starts a comment.
	 * 
	 * @return false at stop
	 */
	public boolean perform(String line) {
		String[] a = line.replaceAll("#.*", "").trim().split("\\s+");
		if (a[0].isEmpty())
			return true;
		try {
			switch (a[0]) {
			case "op":
			case "deop":
				player.op = a[0].equals("op");
				out.println("player1 is " + (player.op ? "" : "not ") + "op");
				break;
			case "perm":
				player.permissions.add(a[1]);
				out.println("player1 has " + a[1]);
				break;
			case "mode":
				player.gameMode = GameMode.valueOf(a[1].toUpperCase());
				out.println("player1 is in " + player.gameMode);
				break;
			case "cmd":
				command(Arrays.copyOfRange(a, 1, a.length));
				break;
			case "hand":
				player.inventory.setItem(0, new ItemStack(Material.valueOf(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1, (short) 0));
				out.println("in hand: " + describe(player.inventory.getItem(0)));
				break;
			case "craft":
				craft(a);
				break;
			case "place":
				place(a);
				break;
			case "click":
				click(block(a, 1));
				break;
			case "break":
				breakBlock(block(a, 1));
				break;
			case "put":
			case "take":
				clickSlot(a);
				break;
			case "close":
				if (player.openInventory == null) {
					out.println("no inventory is open");
					break;
				}
				callEvent(new InventoryCloseEvent(player, player.openInventory));
				out.println("closed " + player.openInventory.getTitle());
				player.openInventory = null;
				break;
			case "bucket":
				PlayerBucketEmptyEvent bucket = new PlayerBucketEmptyEvent(block(a, 1));
				callEvent(bucket);
				if (!bucket.isCancelled())
					bucket.getBlockClicked().getRelative(BlockFace.UP).setType(Material.WATER);
				out.println(bucket.isCancelled() ? "emptying the bucket was cancelled" : "water poured above " + at(bucket.getBlockClicked()));
				break;
			case "flow":
				BlockFromToEvent flow = new BlockFromToEvent(block(a, 1));
				callEvent(flow);
				if (!flow.isCancelled())
					flow.getToBlock().setType(Material.WATER);
				out.println(flow.isCancelled() ? "the flow was cancelled" : "water flowed into " + at(flow.getToBlock()));
				break;
			case "set":
				Block set = block(a, 1);
				set.setType(Material.valueOf(a[4]));
				set.setData(a.length > 5 ? Byte.parseByte(a[5]) : 0);
				out.println("set " + at(set) + " to " + show(set));
				break;
			case "tick":
				tick(Integer.parseInt(a[1]));
				out.println("tick " + currentTick);
				break;
			case "show":
				out.println(at(block(a, 1)) + ": " + show(block(a, 1)));
				break;
			case "inv":
				Inventory inventory = player.openInventory != null ? player.openInventory : player.inventory;
				out.println(inventory.getTitle() + ":");
				for (int slot = 0; slot < inventory.getSize(); slot++)
					if (inventory.getItem(slot) != null)
						out.println("  " + slot + ": " + describe(inventory.getItem(slot)));
				break;
			case "drops":
				out.println(world.drops.isEmpty() ? "nothing was dropped" : "dropped:");
				for (String drop : world.drops)
					out.println("  " + drop);
				break;
			case "restart":
				disable();
				enable();
				break;
			case "stop":
				disable();
				return false;
			default:
				out.println("unknown action: " + a[0]);
			}
		} catch (RuntimeException e) {
			report("could not " + line.trim(), e);
		}
		return true;
	}

	/** The command is looked up in plugin.yml; its usage is shown when onCommand returns false. */
	private void command(String[] words) {
		out.println("player1 types /" + String.join(" ", words));
		Map<?, ?> command = (Map<?, ?>) ((Map<?, ?>) description.get("commands")).get(words[0].toLowerCase());
		if (command == null) {
			out.println("unknown command: /" + words[0]);
			return;
		}
		if (!plugin.onCommand(player, new Command(words[0].toLowerCase()) {
		}, words[0], Arrays.copyOfRange(words, 1, words.length)))
			player.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
	}

	/** a[1..9]: the crafting grid row by row, - for empty. */
	private void craft(String[] a) {
		Material[] grid = new Material[9];
		for (int i = 0; i < 9; i++)
			grid[i] = a[i + 1].equals("-") ? null : Material.valueOf(a[i + 1]);
		for (Recipe recipe : recipes) {
			// Only shaped recipes are tried, so a shapeless recipe never fits here, whereas a
			// Bukkit server matches shapeless recipes too.
			if (!(recipe instanceof ShapedRecipe) || !fits((ShapedRecipe) recipe, grid))
				continue;
			CraftItemEvent event = new CraftItemEvent(player, new StandInInventory(10, "Crafting"), recipe.getResult());
			callEvent(event);
			if (event.isCancelled()) {
				out.println("crafting was cancelled");
			} else {
				player.inventory.addItem(event.getCurrentItem());
				out.println("crafted " + describe(event.getCurrentItem()));
			}
			return;
		}
		out.println("no recipe fits");
	}

	/** Whether the shape, at some place in the grid, matches it and leaves the rest empty. */
	private static boolean fits(ShapedRecipe recipe, Material[] grid) {
		String[] shape = recipe.getShape();
		Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
		for (int top = 0; top + shape.length <= 3; top++) {
			for (int left = 0; left + shape[0].length() <= 3; left++) {
				boolean fits = true;
				for (int i = 0; i < 9; i++) {
					int row = i / 3 - top, column = i % 3 - left;
					ItemStack wanted = row >= 0 && row < shape.length && column >= 0 && column < shape[row].length()
							? ingredients.get(shape[row].charAt(column)) : null;
					fits &= wanted == null ? grid[i] == null : wanted.getType() == grid[i];
				}
				if (fits)
					return true;
			}
		}
		return false;
	}

	/** place X Y Z [AX AY AZ]: against the block below unless one is named; undone when cancelled. */
	private void place(String[] a) {
		ItemStack hand = player.inventory.getItem(0);
		if (hand == null) {
			out.println("nothing in hand");
			return;
		}
		Block block = block(a, 1);
		Block against = a.length > 6 ? block(a, 4) : block.getRelative(BlockFace.DOWN);
		Material oldType = block.getType();
		byte oldData = block.getData();
		block.setType(hand.getType());
		BlockPlaceEvent event = new BlockPlaceEvent(block, against, hand, player);
		callEvent(event);
		if (event.isCancelled()) {
			block.setType(oldType);
			block.setData(oldData);
			out.println("placing " + hand.getType() + " was cancelled");
			return;
		}
		out.println("placed " + hand.getType() + " at " + at(block));
		if (player.gameMode == GameMode.CREATIVE)
			return;
		if (hand.getAmount() > 1)
			hand.setAmount(hand.getAmount() - 1);
		else
			player.inventory.setItem(0, null);
	}

	/** A right click; a lever whose event is not cancelled flips. */
	private void click(Block block) {
		PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
		callEvent(event);
		if (event.isCancelled()) {
			out.println("clicked " + block.getType() + " at " + at(block) + ", cancelled");
		} else if (block.getType() == Material.LEVER) {
			block.setData((byte) (block.getData() ^ 0x8), true);
			out.println("flipped the lever at " + at(block) + ((block.getData() & 0x8) != 0 ? " on" : " off"));
		} else {
			out.println("clicked " + block.getType() + " at " + at(block));
		}
	}

	/** When not cancelled, the block drops itself and becomes air. */
	private void breakBlock(Block block) {
		Material type = block.getType();
		BlockBreakEvent event = new BlockBreakEvent(block, player);
		callEvent(event);
		if (event.isCancelled()) {
			out.println("breaking " + type + " at " + at(block) + " was cancelled");
			return;
		}
		out.println("broke " + type + " at " + at(block));
		for (ItemStack drop : block.getDrops())
			world.dropItemNaturally(block.getLocation(), drop);
		block.setType(Material.AIR);
	}

	/** put SLOT MATERIAL AMOUNT, or take SLOT, in the open inventory, after a click on the slot. */
	private void clickSlot(String[] a) {
		Inventory inventory = player.openInventory;
		if (inventory == null) {
			out.println("no inventory is open");
			return;
		}
		int slot = Integer.parseInt(a[1]);
		ItemStack current = inventory.getItem(slot);
		InventoryClickEvent event = new InventoryClickEvent(player, inventory, current == null ? new ItemStack(Material.AIR) : current);
		callEvent(event);
		if (event.isCancelled()) {
			out.println("the click on slot " + slot + " was cancelled");
		} else if (a[0].equals("put")) {
			inventory.setItem(slot, new ItemStack(Material.valueOf(a[2]), Integer.parseInt(a[3]), (short) 0));
			out.println("put " + describe(inventory.getItem(slot)) + " in slot " + slot);
		} else if (current == null) {
			out.println("slot " + slot + " is empty");
		} else {
			inventory.setItem(slot, null);
			player.inventory.addItem(current);
			out.println("took " + describe(current) + " from slot " + slot);
		}
	}

	private void tick(int count) {
		for (int i = 0; i < count; i++) {
			currentTick++;
			for (Integer id : new ArrayList<Integer>(tasks.keySet())) {
				Task task = tasks.get(id);
				if (task == null || task.due > currentTick)
					continue;
				// Only a positive period repeats here, so a repeating task given period 0 runs
				// once and is dropped; a Bukkit server's scheduler treats a period of 0 as 1 and
				// runs that task every tick.
				if (task.period > 0)
					task.due = currentTick + task.period;
				else
					tasks.remove(id);
				try {
					task.runnable.run();
				} catch (RuntimeException e) {
					report("task " + id + " failed", e);
				}
			}
		}
	}

	private Block block(String[] a, int from) {
		return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
	}

	private static String at(Block block) {
		return block.getX() + " " + block.getY() + " " + block.getZ();
	}

	private static String show(Block block) {
		return block.getType() + " " + block.getData();
	}

	/** Type, damage, amount and display name, with & for the colour sign. */
	static String describe(ItemStack item) {
		String name = item.getItemMeta().getDisplayName();
		return item.getType() + (item.getDurability() != 0 ? ":" + item.getDurability() : "") + " x" + item.getAmount()
				+ (name != null ? " named \"" + name.replace('\u00A7', '&') + "\"" : "");
	}

	/** Printed as a server logs it: a line here, the stack trace on standard error. */
	private void report(String what, Throwable e) {
		out.println("error: " + what + ": " + e);
		e.printStackTrace();
	}

	// The Server

	public PluginManager getPluginManager() {
		return this;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public boolean addRecipe(Recipe recipe) {
		return recipes.add(recipe);
	}

	public Iterator<Recipe> recipeIterator() {
		return recipes.iterator();
	}

	/**
	 * The owner is not passed on, so this inventory cannot report it as its holder, unlike a
	 * Bukkit server, whose created inventory returns that owner from getHolder.
	 */
	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		return new StandInInventory(size, title);
	}

	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	// The console

	public void sendMessage(String message) {
		out.println("console: " + message.replaceAll("\u00A7.", ""));
	}

	public boolean hasPermission(String name) {
		return true;
	}

	public boolean isOp() {
		return true;
	}

	// The plugin manager: handlers in priority order; one's exception is reported and the next still runs

	private static final class Handler {
		final Plugin plugin;
		final Listener listener;
		final Method method;
		final EventHandler annotation;

		Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
			this.annotation = annotation;
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// getMethods finds only public methods, so a non-public @EventHandler method is never
		// registered; a Bukkit server also registers the listener class's own non-public handler
		// methods.
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterTypes().length == 1)
				handlers.add(new Handler(plugin, listener, method, annotation));
		}
		handlers.sort(new Comparator<Handler>() {
			public int compare(Handler a, Handler b) {
				return a.annotation.priority().compareTo(b.annotation.priority());
			}
		});
	}

	public void callEvent(Event event) {
		for (Handler handler : new ArrayList<Handler>(handlers)) {
			if (!handler.method.getParameterTypes()[0].isInstance(event))
				continue;
			if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled())
				continue;
			try {
				handler.method.invoke(handler.listener, event);
			} catch (InvocationTargetException e) {
				report("could not pass " + event.getClass().getSimpleName() + " to " + handler.method.getName(), e.getCause());
			} catch (IllegalAccessException e) {
				report("could not pass " + event.getClass().getSimpleName() + " to " + handler.method.getName(), e);
			}
		}
	}

	// The scheduler: ids from 1, run by ticks

	private static final class Task {
		final Plugin plugin;
		final Runnable runnable;
		final long period;
		long due;

		Task(Plugin plugin, Runnable runnable, long due, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.due = due;
			this.period = period;
		}
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return scheduleSyncRepeatingTask(plugin, task, delay, -1);
	}

	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.put(nextTaskId, new Task(plugin, task, currentTick + Math.max(1, delay), period));
		return nextTaskId++;
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}
}
