// Stand-in for the Bukkit API (see README).
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** An online player played from the console; an operator has every permission. */
public class Player implements Entity, CommandSender {

	private final Server server;
	private final String name;
	private final Set<String> permissions;

	/** The permissions are in lower case; "op" makes an operator. */
	public Player(Server server, String name, Set<String> permissions) {
		this.server = server;
		this.name = name;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	public boolean isOp() {
		return permissions.contains("op");
	}

	public boolean hasPermission(String permission) {
		return isOp() || permissions.contains(permission.toLowerCase());
	}

	public void kickPlayer(String reason) {
		if (server.players.remove(name, this)) {
			server.print(name + " was kicked: " + reason);
		}
	}

	public void performCommand(String command) {
		server.dispatch(this, command);
	}
}
