// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A plug-in loaded through its plugin.yml, with plugins/NAME/config.yml and the jar's config.yml as defaults. */
public abstract class JavaPlugin implements Plugin {

	private Server server;
	private String name;
	private boolean enabled;
	private FileConfiguration config;
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Logger logger = new Logger(null, null) {
		@Override
		public void log(LogRecord record) {
			server.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
		}
	};

	/** Reads plugin.yml from the loader, creates its main class and its commands. */
	@SuppressWarnings("unchecked")
	public static JavaPlugin load(Server server, ClassLoader loader) throws ReflectiveOperationException, IOException {
		Map<String, Object> description = read(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor()
				.newInstance();
		plugin.server = server;
		plugin.name = (String) description.get("name");
		// A plugin.yml with no commands section throws here, whereas Bukkit loads such a plug-in
		// with no commands.
		for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
			plugin.commands.put(command, new PluginCommand());
		}
		return plugin;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	/** Calls onEnable or onDisable when the state changes. */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getServer() {
		return server;
	}

	public PluginCommand getCommand(String name) {
		// Looks the name up exactly as given, while Bukkit lowercases it first, so a capitalised
		// name finds nothing in this stub.
		return commands.get(name);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		File file = configFile();
		try {
			config = new FileConfiguration(read(file.exists() ? new FileInputStream(file) : null),
					read(getClass().getResourceAsStream("/config.yml")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the jar's config.yml where no config file exists. */
	public void saveDefaultConfig() {
		File file = configFile();
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
				Files.copy(bundled, file.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public void saveConfig() {
		try (Writer out = new FileWriter(configFile(), StandardCharsets.UTF_8)) {
			DumperOptions options = new DumperOptions();
			options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
			new Yaml(options).dump(getConfig().toSave(), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private File configFile() {
		return new File("plugins/" + name, "config.yml");
	}

	/** The YAML map in the stream, empty where there is none; closes the stream. */
	private static Map<String, Object> read(InputStream in) throws IOException {
		try (in) {
			Map<String, Object> map = in == null ? null : new Yaml().load(in);
			return map == null ? new LinkedHashMap<>() : map;
		}
	}
}
