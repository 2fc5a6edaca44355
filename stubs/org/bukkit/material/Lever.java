// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.material;

public class Lever extends MaterialData {
	public Lever(byte data) {
		super(data);
	}

	/** Bit 0x8 of the data is the powered flag. */
	public void setPowered(boolean powered) {
		setData((byte) (powered ? getData() | 0x8 : getData() & ~0x8));
	}
}
