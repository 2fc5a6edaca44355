// Stand-in for a Bukkit server's world (see README): flat, every block a type and a data byte.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.Lever;
import org.bukkit.material.MaterialData;

/** Bedrock at y 0, stone from 1 to 59, dirt from 60 to 62, grass at 63, air above. */
class StandInWorld implements World {
	private final Map<String, Material> types = new HashMap<String, Material>();
	private final Map<String, Byte> data = new HashMap<String, Byte>();
	/** What has been dropped, described. */
	final List<String> drops = new ArrayList<String>();

	public String getName() {
		return "world";
	}

	public Block getBlockAt(int x, int y, int z) {
		return new StandInBlock(x, y, z);
	}

	public Item dropItemNaturally(Location location, ItemStack item) {
		drops.add(StandInServer.describe(item) + " at " + (int) location.getX() + " " + (int) location.getY() + " " + (int) location.getZ());
		return new Item() {
		};
	}

	public void playEffect(Location location, Effect effect, int data) {
		// Effects are only drawn by a player's client; there is no client here.
	}

	private static Material ground(int y) {
		if (y < 0 || y > 63)
			return Material.AIR;
		return y == 0 ? Material.BEDROCK : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS;
	}

	private class StandInBlock implements Block {
		private final int x;
		private final int y;
		private final int z;
		private final String key;

		StandInBlock(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			key = x + " " + y + " " + z;
		}

		public Material getType() {
			Material type = types.get(key);
			return type == null ? ground(y) : type;
		}

		public int getTypeId() {
			return getType().getId();
		}

		/** Sets the data to 0 as well. */
		public void setType(Material type) {
			types.put(key, type);
			data.remove(key);
		}

		public byte getData() {
			Byte value = data.get(key);
			return value == null ? 0 : value;
		}

		public void setData(byte value) {
			data.put(key, value);
		}

		public void setData(byte value, boolean applyPhysics) {
			// The physics flag is ignored, unlike a Bukkit server, where true also updates the
			// neighbouring blocks.
			setData(value);
		}

		public Location getLocation() {
			return new Location(StandInWorld.this, x, y, z);
		}

		public Block getRelative(BlockFace face) {
			return new StandInBlock(x + face.getModX(), y + face.getModY(), z + face.getModZ());
		}

		public World getWorld() {
			return StandInWorld.this;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getZ() {
			return z;
		}

		/** The block itself, nothing for air. */
		public Collection<ItemStack> getDrops() {
			// A Bukkit server gives the type's usual drops instead, such as cobblestone for stone.
			List<ItemStack> drops = new ArrayList<ItemStack>();
			if (getType() != Material.AIR)
				drops.add(new ItemStack(getType()));
			return drops;
		}

		public BlockState getState() {
			final Material type = getType();
			// Only a lever gets its own MaterialData subclass here; a Bukkit server does so for
			// many other types.
			final MaterialData state = type == Material.LEVER ? new Lever(getData()) : new MaterialData(getData());
			return new BlockState() {
				public MaterialData getData() {
					return state;
				}

				public boolean update(boolean force) {
					if (!force && getType() != type)
						return false;
					setType(type);
					setData(state.getData());
					return true;
				}
			};
		}
	}
}
