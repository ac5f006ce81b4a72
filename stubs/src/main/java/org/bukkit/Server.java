// Stand-in for the Bukkit server (see README): loads each jar in plugins/ through its plugin.yml, ticks the
// scheduler 20 times a second and plays players from console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

	public final Map<String, Player> players = new LinkedHashMap<>();
	/** Every line the server printed: log lines, messages to players and to the console, kicks. */
	public final List<String> output = new ArrayList<>();
	final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final CommandSender console = this::print;

	public Server() {
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.enable(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			for (String line; (line = lines.poll()) != null;) {
				if (!server.line(line)) {
					return;
				}
			}
			server.scheduler.tick(1);
			Thread.sleep(50);
		}
	}

	/** Loads the plug-in whose plugin.yml the loader holds, and enables it. */
	public void enable(ClassLoader loader) throws ReflectiveOperationException, IOException {
		JavaPlugin plugin = JavaPlugin.load(this, loader);
		plugins.add(plugin);
		plugin.setEnabled(true);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public void print(String line) {
		output.add(line);
		System.out.println(line);
	}

	/** Runs one console line (see README); false once the server stops. */
	public boolean line(String line) {
		String[] words = line.trim().split(" ", 3);
		try {
			switch (words[0]) {
			case "join" -> {
				Set<String> permissions = Set.of(words.length > 2 ? words[2].toLowerCase().split(" ") : new String[0]);
				Player player = new Player(this, words[1], permissions);
				players.put(words[1], player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			}
			case "chat" -> chat(players.get(words[1]), words[2]);
			case "break" -> report(new BlockBreakEvent(players.get(words[1])));
			case "interact" -> report(new PlayerInteractEvent(players.get(words[1])));
			case "hit" -> report(new EntityDamageByEntityEvent(players.get(words[1]), players.get(words[2])));
			// Removes the player without calling any event, whereas Bukkit calls PlayerQuitEvent
			// when a player leaves.
			case "quit" -> players.remove(words[1]);
			case "stop" -> {
				plugins.forEach(plugin -> plugin.setEnabled(false));
				return false;
			}
			default -> dispatch(console, line.trim());
			}
		} catch (RuntimeException e) {
			print(e.toString());
		}
		return true;
	}

	/** Runs a command line without its slash for the sender. */
	public void dispatch(CommandSender sender, String command) {
		String[] words = command.split(" ");
		for (JavaPlugin plugin : plugins) {
			PluginCommand found = plugin.getCommand(words[0].toLowerCase());
			if (found != null) {
				found.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	private void chat(Player player, String text) {
		if (text.startsWith("/")) {
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				dispatch(player, text.substring(1));
			}
		} else {
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				// This stub calls the chat event on the calling thread and sends the fixed "<name>
				// text" to every online player, while Bukkit usually fires it off the main thread
				// and sends the event's format to the event's recipients.
				players.values().forEach(other -> other.sendMessage("<" + player.getName() + "> " + text));
			}
		}
	}

	private void report(Event event) {
		pluginManager.callEvent(event);
		print(event.getClass().getSimpleName() + (event.isCancelled() ? " was cancelled" : " went through"));
	}
}
