// Stand-in for the Bukkit API (see README).
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/** A YAML file's values, read on dotted paths, falling back to the defaults where the file lacks a key. */
public class FileConfiguration {

	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private boolean copyDefaults;

	public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
		this.values = values;
		this.defaults = defaults;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public FileConfiguration options() {
		return this;
	}

	/** Whether saving also writes the defaults that the values lack. */
	public void copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
	}

	/** What saving writes. */
	public Map<String, Object> toSave() {
		return copyDefaults ? merge(values, defaults) : values;
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object section, String path) {
		for (String key : path.split("\\.")) {
			section = section instanceof Map<?, ?> map ? map.get(key) : null;
		}
		return section;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> merge(Map<String, Object> values, Map<String, Object> defaults) {
		Map<String, Object> merged = new LinkedHashMap<>(values);
		defaults.forEach((key, fallback) -> merged.merge(key, fallback, (value, unused) -> value instanceof Map
				&& fallback instanceof Map ? merge((Map<String, Object>) value, (Map<String, Object>) fallback) : value));
		return merged;
	}
}
