package com.sollenia.miningmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * Each test loads the plug-in as the stand-in server does, plays player1's
 * actions and checks what he was told and what the world, the inventories and
 * the data folder hold.
 */
public class MiningMachineTest {
	/**
	 * These are the filler slots a machine inventory prints, 4 to 8 and 13 to 16. Expected
	 * listings put slots 0 to 3 before this text and slot 17 after it, in slot order.
	 */
	private static final String FILLERS = "  4: ENDER_PORTAL x1\n  5: ENDER_PORTAL x1\n  6: ENDER_PORTAL x1\n  7: ENDER_PORTAL x1\n"
			+ "  8: ENDER_PORTAL x1\n  13: ENDER_PORTAL x1\n  14: ENDER_PORTAL x1\n  15: ENDER_PORTAL x1\n  16: ENDER_PORTAL x1\n";
	private static final String MACHINE_ITEM = "FURNACE x1 named \"&6Mining Machine\"";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Collects everything the server prints. play resets it, so each result holds only the output
	 * of its own actions.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private StandInServer server;

	/** Starts the server, with this config.yml in the data folder when it is not null. */
	private void start(String config) throws IOException {
		if (config != null)
			Files.write(new File(folder.getRoot(), "config.yml").toPath(), config.getBytes("UTF-8"));
		// Autoflush makes each line readable from output as soon as it is printed.
		server = new StandInServer(folder.getRoot(), new PrintStream(output, true, "UTF-8"));
		server.enable();
	}

	/** @return what the actions printed, which holds no error */
	private String play(String... actions) throws UnsupportedEncodingException {
		output.reset();
		for (String action : actions)
			server.perform(action);
		// Dropping \r lets expected text use \n on every platform.
		String printed = output.toString("UTF-8").replace("\r", "");
		// Any "error:" line fails the test, so every play call also checks that no action failed.
		assertFalse(printed, printed.contains("error:"));
		return printed;
	}

	/** A machine with its piston at 0 64 0, its body at 0 65 0 and its lever at 0 65 -1. */
	private void startWithMachine() throws IOException {
		start(null);
		play("op", "cmd mm give", "place 0 64 0", "tick 1");
	}

	private Block block(int x, int y, int z) {
		return server.getWorld("world").getBlockAt(x, y, z);
	}

	@Test
	public void enableWritesConfigAndDataFiles() throws IOException {
		start(null);
		assertTrue(new File(folder.getRoot(), "config.yml").isFile());
		assertTrue(new File(folder.getRoot(), "Data/machines.yml").isFile());
		assertTrue(new File(folder.getRoot(), "Data/inventories.yml").isFile());
		// Data files that cannot be read leave no machines, and those placed after are saved.
		server.disable();
		Files.write(new File(folder.getRoot(), "Data/machines.yml").toPath(), "not a map".getBytes("UTF-8"));
		Files.write(new File(folder.getRoot(), "Data/inventories.yml").toPath(), "not a map".getBytes("UTF-8"));
		start(null);
		String printed = play("cmd mm list", "op", "cmd mm give", "place 0 64 0", "restart", "cmd mm list");
		// Before op the list shows 0 machines. The final count of 1 after the restart shows the
		// new machine was saved over the unreadable file.
		assertTrue(printed, printed.contains("There are 0 machines") && printed.endsWith("There are 1 machines registered.\n"));
	}

	@Test
	public void craftingGivesTheMachineItem() throws IOException {
		start(null);
		// The server's other recipes outlive a restart of the plug-in.
		server.addRecipe(new ShapedRecipe(new ItemStack(Material.FURNACE)).shape("SSS", "S S", "SSS").setIngredient('S', Material.STONE));
		String printed = play("restart", "craft STONE STONE STONE STONE - STONE STONE STONE STONE",
				"craft WOOD PISTON_BASE WOOD WOOD OBSIDIAN WOOD IRON_PICKAXE FURNACE IRON_PICKAXE", "inv");
		// Slot 0 holds the plain furnace and slot 1 the machine, so both recipes still craft after
		// the restart.
		assertTrue(printed, printed.endsWith("  0: FURNACE x1\n  1: " + MACHINE_ITEM + "\n"));
	}

	@Test
	public void craftingWithoutCreatePermissionGivesNothing() throws IOException {
		// A config given here needs the whole FuelTypes section, because defineFuelTypes throws
		// when it is missing.
		start("usePermissions: true\nFuelTypes: {Coal: 8, Lava Bucket: 100, Blaze Rod: 12, Wood Log: 2, Wood Plank: 1}\n");
		String printed = play("craft WOOD PISTON_BASE WOOD WOOD OBSIDIAN WOOD IRON_PICKAXE FURNACE IRON_PICKAXE", "inv");
		assertTrue(printed, printed.contains("player1: You are not authorized to create machines.\n"));
		assertTrue(printed, printed.endsWith("inventory:\n"));
	}

	@Test
	public void giveIsForOpsOnly() throws IOException {
		start(null);
		// The first give comes before op and is refused, so only one machine item ends up in the
		// inventory.
		String printed = play("cmd machine give", "op", "cmd mm give", "inv");
		assertTrue(printed, printed.contains("player1: You are not authorized to do that.\n"));
		assertTrue(printed, printed.endsWith("  0: " + MACHINE_ITEM + "\n"));
	}

	@Test
	public void listCountsMachinesAndBareCommandShowsUsage() throws IOException {
		startWithMachine();
		// A bare "mm" has no argument, so onCommand returns false and the usage line is printed.
		String printed = play("cmd mm list", "cmd mm");
		assertTrue(printed, printed.contains("player1: There are 1 machines registered.\n"));
		assertTrue(printed, printed.endsWith("player1: /mm <list|give>\n"));
	}

	@Test
	public void placingBuildsPistonBodyAndLever() throws IOException {
		startWithMachine();
		assertEquals(Material.PISTON_BASE, block(0, 64, 0).getType());
		assertEquals(Material.OBSIDIAN, block(0, 65, 0).getType());
		assertEquals(Material.LEVER, block(0, 65, -1).getType());
	}

	@Test
	public void placingWhereTheBodyCannotGoBuildsNothing() throws IOException {
		start(null);
		// Stone at 0 65 0 takes the body's place, so nothing of the machine is built, not even the
		// piston.
		String printed = play("op", "cmd mm give", "set 0 65 0 STONE", "place 0 64 0", "cmd mm list");
		assertTrue(printed, printed.contains("player1: The mining machine cannot be set up here. The area is not clear.\n"));
		assertTrue(printed, printed.endsWith("There are 0 machines registered.\n"));
		assertEquals(Material.AIR, block(0, 64, 0).getType());
		assertEquals(Material.AIR, block(0, 65, -1).getType());
	}

	@Test
	public void inventoryKeepsWhatIsPutInAndItsFillers() throws IOException {
		startWithMachine();
		// Slot 5 is a filler, so taking from it is cancelled. The dirt put in slot 0 is still
		// there after closing and reopening.
		String printed = play("click 0 65 0", "take 5", "put 0 DIRT 5", "close", "click 0 65 0", "inv");
		assertTrue(printed, printed.contains("the click on slot 5 was cancelled"));
		assertTrue(printed, printed.endsWith("Mine Machine:\n  0: DIRT x5\n" + FILLERS));
	}

	@Test
	public void miningUsesFuelByItsCountThenStops() throws IOException {
		start("usePermissions: false\nFuelTypes: {Coal: 2, Lava Bucket: 2, Blaze Rod: 12, Wood Log: 2, Wood Plank: 1}\n");
		// Coal goes into slot 17, and clicking the lever at 0 65 -1 starts the machine.
		play("op", "cmd mm give", "place 0 64 0", "tick 1", "click 0 65 0", "put 17 COAL 3", "close", "click 0 65 -1");
		// One coal at the start and one every second block: three pay for five blocks.
		String printed = play("tick 300", "click 0 65 0", "inv");
		assertTrue(printed, printed.endsWith("Mine Machine:\n  0: GRASS x1\n  1: DIRT x3\n  2: STONE x1\n" + FILLERS));
		// Five blocks below the piston were mined, from y 63 down to 59: one grass, three dirt and
		// one stone. y 58 is untouched.
		assertEquals(Material.AIR, block(0, 59, 0).getType());
		assertEquals(Material.STONE, block(0, 58, 0).getType());
		printed = play("close", "click 0 65 -1");
		assertTrue(printed, printed.contains("player1: There is no fuel in the machine.\n"));
		// The lava bucket pays for its blocks; the empty bucket left in its place is no fuel.
		play("set 0 61 0 STONE", "click 0 65 0", "put 17 LAVA_BUCKET 1", "close", "click 0 65 -1", "tick 300");
		printed = play("click 0 65 0", "inv");
		assertTrue(printed, printed.endsWith("  2: STONE x1\n" + FILLERS + "  17: BUCKET x1\n"));
		assertEquals(Material.STONE, block(0, 61, 0).getType());
	}

	@Test
	public void pullingTheLeverAgainStopsMining() throws IOException {
		startWithMachine();
		// The second lever click after 10 ticks stops the machine. Only y 63 is mined, and y 62
		// stays dirt even after 200 more ticks.
		play("click 0 65 0", "put 17 COAL 2", "close", "click 0 65 -1", "tick 10", "click 0 65 -1", "tick 200");
		assertEquals(Material.AIR, block(0, 63, 0).getType());
		assertEquals(Material.DIRT, block(0, 62, 0).getType());
	}

	@Test
	public void clickingThePistonTurnsTheMachine() throws IOException {
		startWithMachine();
		play("click 0 64 0");
		assertEquals(Material.PISTON_BASE, block(0, 65, 0).getType());
		assertEquals(1, block(0, 65, 0).getData());
		assertEquals(Material.OBSIDIAN, block(0, 64, 0).getType());
		assertEquals(Material.LEVER, block(0, 64, -1).getType());
		assertEquals(Material.AIR, block(0, 65, -1).getType());
		play("click 0 65 0");
		assertEquals(4, block(0, 65, 0).getData());
		assertEquals(Material.OBSIDIAN, block(0, 64, 0).getType());
	}

	@Test
	public void onlyBreakingTheBodyTakesTheMachineApart() throws IOException {
		startWithMachine();
		String printed = play("click 0 65 0", "put 0 DIRT 5", "close", "break 0 64 0", "break 0 65 -1");
		// Splitting on the message gives one more part than the number of times it occurs. A count
		// of 2 means both the piston and the lever refused.
		assertEquals(2, printed.split("player1: You must break the body of the machine\n", -1).length - 1);
		assertEquals(Material.PISTON_BASE, block(0, 64, 0).getType());
		assertEquals(Material.LEVER, block(0, 65, -1).getType());
		printed = play("break 0 65 0", "drops", "cmd mm list");
		assertEquals(Material.AIR, block(0, 64, 0).getType());
		assertEquals(Material.AIR, block(0, 65, 0).getType());
		assertEquals(Material.AIR, block(0, 65, -1).getType());
		// Both drops land at the body, the inventory contents first and the machine item after.
		assertTrue(printed, printed.contains("dropped:\n  DIRT x5 at 0 65 0\n  " + MACHINE_ITEM + " at 0 65 0\nplayer1 types"));
		assertTrue(printed, printed.endsWith("There are 0 machines registered.\n"));
	}

	@Test
	public void breakingTheBodyInCreativeDropsNoMachineItem() throws IOException {
		startWithMachine();
		String printed = play("mode creative", "break 0 65 0", "drops");
		assertTrue(printed, printed.endsWith("nothing was dropped\n"));
		assertEquals(Material.AIR, block(0, 64, 0).getType());
	}

	@Test
	public void restartKeepsMachinesAndInventories() throws IOException {
		startWithMachine();
		play("click 0 65 0", "put 17 COAL 2", "put 2 DIRT 7", "close", "click 0 65 -1", "tick 10");
		// After the restart the machine, its inventory and its fuel come back. One of the two coal
		// was used before the restart.
		String printed = play("restart", "cmd machine list", "click 0 65 0", "inv", "close", "click 0 65 -1", "tick 30");
		assertTrue(printed, printed.contains("There are 1 machines registered."));
		assertTrue(printed, printed.contains("Mine Machine:\n  0: GRASS x1\n  2: DIRT x7\n" + FILLERS + "  17: COAL x1\n"));
		assertEquals(Material.AIR, block(0, 62, 0).getType());
	}

	@Test
	public void miningStopsAtLowBedrockAndSkipsNoPickupBlocks() throws IOException {
		start("usePermissions: false\nFuelTypes: {Coal: 100, Lava Bucket: 100, Blaze Rod: 12, Wood Log: 2, Wood Plank: 1}\n");
		// The chest at y 60 is on the no-pickup list, so the machine passes it and mines on down.
		play("op", "cmd mm give", "set 0 60 0 CHEST", "place 0 64 0", "tick 1", "click 0 65 0", "put 17 COAL 2", "close", "click 0 65 -1");
		play("tick 1400");
		assertEquals(Material.CHEST, block(0, 60, 0).getType());
		// Everything above bedrock is mined down to y 1, and the bedrock at y 0 stays.
		assertEquals(Material.AIR, block(0, 1, 0).getType());
		assertEquals(Material.BEDROCK, block(0, 0, 0).getType());
	}

	@Test
	public void aBucketInTheMachineFillsWithWater() throws IOException {
		startWithMachine();
		play("set 0 62 0 WATER", "click 0 65 0", "put 0 BUCKET 1", "put 17 COAL 2", "close", "click 0 65 -1", "tick 30");
		String printed = play("click 0 65 0", "inv");
		assertTrue(printed, printed.contains("  0: WATER_BUCKET x1\n  1: GRASS x1\n"));
	}

	@Test
	public void blocksBucketsAndWaterCannotChangeAMachine() throws IOException {
		startWithMachine();
		String printed = play("hand STONE", "place 1 65 0 0 65 0", "bucket 0 65 0", "bucket 0 64 0", "flow 0 65 -1");
		assertTrue(printed, printed.contains("placing STONE was cancelled"));
		// There are two bucket actions, so the cancel message must appear exactly twice.
		assertEquals(2, printed.split("emptying the bucket was cancelled", -1).length - 1);
		assertTrue(printed, printed.contains("the flow was cancelled"));
		assertEquals(Material.AIR, block(1, 65, 0).getType());
		assertEquals(Material.LEVER, block(0, 65, -1).getType());
	}
}
