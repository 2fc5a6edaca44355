// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.configuration;

public interface ConfigurationSection {
	int getInt(String path);

	boolean getBoolean(String path);

	/** @return null when absent */
	ConfigurationSection getConfigurationSection(String path);
}
