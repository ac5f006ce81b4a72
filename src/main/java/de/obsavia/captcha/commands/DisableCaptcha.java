/*
 * Lets a player holding captcha.disable switch the captcha off for the running server by setting a
 * static flag that the other commands and listeners read.
 */
package de.obsavia.captcha.commands;

import de.obsavia.captcha.main.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DisableCaptcha implements CommandExecutor { 
/**
 * Static, so it is shared by all readers, and no shown code sets it back to false.
 */
public static boolean disabled;
	
	@Override
	public boolean onCommand(CommandSender commandSender, Command command, String label,String[] args) {	
		// Only players are handled; any other sender gets no message.
		if (commandSender instanceof Player){
			Player p = (Player) commandSender;
			
			if(p.hasPermission("captcha.disable")) {
				Main.getPlugin().getLogger().warning("Captcha has been deactivated by Command and can be reactivated by a server reload!");
				p.sendMessage("§7[Captcha]§c was disabled!");
				disabled = true;
		}
		else {
			p.sendMessage("§cYou do not have permission to perform that command");
			// Returning false makes Bukkit show the command's usage text after the denial message.
			return false;
		}
		
	}
		return true;
	}
	
	public static boolean isPluginDisabled() {
		return disabled;
	}
}
