// Stand-in for the MCStats Metrics class (see README): the statistics service it reports to
// cannot be reached here, so it collects and sends nothing.
package com.sollenia.miningmachine;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {
	public Metrics(Plugin plugin) throws IOException {
	}

	/** @return false: no reporting is started */
	public boolean start() {
		return false;
	}
}
