/*
 * Replies to any sender with the plugin's credit line, but only while the captcha is not disabled;
 * the command is always reported as handled.
 */
package de.obsavia.captcha.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class InfoCaptcha implements CommandExecutor{
	
	@Override
	public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {

		if(!DisableCaptcha.isPluginDisabled()) {
			commandSender.sendMessage("§aCaptcha§7 by §aSampleDev§7 website: §ahttps://plugin-author.example/");
		}
		return true;
	}

}
