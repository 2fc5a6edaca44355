// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/** Called by the host when it starts. */
	public static void setServer(Server server) {
		// Unlike Bukkit, which throws on a second call, this replaces the server.
		Bukkit.server = server;
	}
}
