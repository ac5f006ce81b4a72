// Stand-in for the Bukkit API (see README).
package org.bukkit.command;

/** A command that the plug-in's plugin.yml declares. */
public class PluginCommand extends Command {

	private CommandExecutor executor;

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public void execute(CommandSender sender, String label, String[] args) {
		executor.onCommand(sender, this, label, args);
	}
}
