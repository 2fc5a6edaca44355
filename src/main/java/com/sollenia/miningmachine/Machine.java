package com.sollenia.miningmachine;

import java.io.Serializable;

import org.bukkit.block.BlockFace;

/**
 * Data Structure representing a MiningMachine. binds together location of an
 * inventory, a piston, and a lever, which are all needed in an operational
 * instance of a MiningMachine.
 * 
 * 
 */
public class Machine implements Serializable {
	/**
	 * Used for serialization of this class.
	 */
	private static final long serialVersionUID = 1235046487997062300L;

	/**
	 * Location of targeted inventory in this machine.
	 */
	public SerializableLocation invLoc = null; // location of the inventory that produces fuel
	/**
	 * Location of this machine's piston
	 */
	public SerializableLocation pistonLoc = null; // location of the machine's piston
	/**
	 * Location of this machine's Lever
	 */
	public SerializableLocation leverLoc = null; // location of the machine's lever
	/**
	 * The direction of this machine. Defaults to Down.
	 */
	public BlockFace facing = BlockFace.DOWN; // direction the machine is mining
	/**
	 * Whether or not this machine is currently in use. starts disabled and later
	 * overwritten to enable this Machine. Not saved, since no task runs after a
	 * restart.
	 */
	public transient boolean isMining = false; // whether or not the machine is running

	/**
	 * Creates a Machine object from three Locations, in a designated order.
	 * 
	 * @param inv
	 *            where the Machine takes operational fuel from.
	 * @param piston
	 *            the piston that pushes the Machine
	 * @param lever
	 *            the lever that enables operation of the Machine
	 */
	public Machine(SerializableLocation inv, SerializableLocation piston, SerializableLocation lever) {
		// The three locations are stored as given with no null check; the machine starts facing
		// DOWN and not mining until a caller changes those fields.
		invLoc = inv;
		// Swapping arguments at the call site silently mixes up roles, since all three parameters
		// share one type.
		pistonLoc = piston;
		leverLoc = lever;
	}
}
