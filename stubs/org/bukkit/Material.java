// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit;

/** The materials that MiningMachine names and a flat world's ground, with their Minecraft 1.6.4 ids. */
public enum Material {
	AIR(0), STONE(1), GRASS(2), DIRT(3), WOOD(5), BEDROCK(7), WATER(8), STATIONARY_WATER(9), LAVA(10),
	STATIONARY_LAVA(11), LOG(17), DISPENSER(23), NOTE_BLOCK(25), BED_BLOCK(26), POWERED_RAIL(27), DETECTOR_RAIL(28),
	PISTON_STICKY_BASE(29), LONG_GRASS(31), PISTON_BASE(33), PISTON_EXTENSION(34), PISTON_MOVING_PIECE(36),
	OBSIDIAN(49), FIRE(51), MOB_SPAWNER(52), CHEST(54), REDSTONE_WIRE(55), FURNACE(61), BURNING_FURNACE(62),
	SIGN_POST(63), WOODEN_DOOR(64), WALL_SIGN(68), LEVER(69), IRON_DOOR_BLOCK(71), REDSTONE_TORCH_OFF(75),
	REDSTONE_TORCH_ON(76), PORTAL(90), LOCKED_CHEST(95), TRAP_DOOR(96), PUMPKIN_STEM(104), MELON_STEM(105),
	ENCHANTMENT_TABLE(116), BREWING_STAND(117), CAULDRON(118), ENDER_PORTAL(119), ENDER_PORTAL_FRAME(120),
	DRAGON_EGG(122), ENDER_CHEST(130), BEACON(138), FLOWER_POT(140), IRON_PICKAXE(257, 1), COAL(263), SIGN(323),
	WOOD_DOOR(324), BUCKET(325, 16), WATER_BUCKET(326, 1), LAVA_BUCKET(327, 1), IRON_DOOR(330), BLAZE_ROD(369);

	private final int id;
	private final int maxStack;

	Material(int id) {
		this(id, 64);
	}

	Material(int id, int maxStack) {
		this.id = id;
		this.maxStack = maxStack;
	}

	public int getId() {
		return id;
	}

	public int getMaxStackSize() {
		return maxStack;
	}

	/** @return the material with this id, or null */
	public static Material getMaterial(int id) {
		for (Material material : values())
			if (material.id == id)
				return material;
		return null;
	}
}
