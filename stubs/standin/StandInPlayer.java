// Stand-in for a Bukkit server's player (see README): player1, in survival, not op, with no permissions.
package standin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInPlayer implements Player {
	private final StandInServer server;
	/** Slot 0 is the hand. */
	final StandInInventory inventory = new StandInInventory(36, "player1's inventory");
	final Set<String> permissions = new HashSet<String>();
	boolean op;
	GameMode gameMode = GameMode.SURVIVAL;
	/** The inventory that player1 is looking at, or null. */
	Inventory openInventory;

	StandInPlayer(StandInServer server) {
		this.server = server;
	}

	public String getName() {
		return "player1";
	}

	public void sendMessage(String message) {
		server.out.println("player1: " + message.replaceAll("\u00A7.", ""));
	}

	public boolean hasPermission(String name) {
		// An op has every name here; in Bukkit, not those whose default is false.
		return op || permissions.contains(name);
	}

	public boolean isOp() {
		return op;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	/** An AIR stack when the hand is empty. */
	public ItemStack getItemInHand() {
		ItemStack hand = inventory.getItem(0);
		return hand == null ? new ItemStack(Material.AIR) : hand;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public InventoryView openInventory(Inventory inventory) {
		openInventory = inventory;
		server.out.println("player1 sees " + inventory.getTitle());
		return new InventoryView() {
		};
	}
}
