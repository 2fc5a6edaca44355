// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.configuration.file;

import java.util.Collections;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Values read from YAML by SnakeYAML; a section is a nested map. */
public abstract class FileConfiguration implements ConfigurationSection {
	private final Map<?, ?> values;

	protected FileConfiguration(Map<?, ?> values) {
		this.values = values == null ? Collections.emptyMap() : values;
	}

	public int getInt(String path) {
		// Dots are not split into sections, unlike Bukkit.
		Object value = values.get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = values.get(path);
		return value instanceof Map ? new FileConfiguration((Map<?, ?>) value) {
		} : null;
	}
}
