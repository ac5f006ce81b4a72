/*
 * Catches the exact messages /infocaptcha and /disablecaptcha, ignoring case, reruns them through
 * performCommand, and cancels the original so normal dispatch does not run them a second time.
 */
package de.obsavia.captcha.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandPreProcess implements Listener {


	@EventHandler
	public void onPreProcess(PlayerCommandPreprocessEvent e) {

		
		if(e.getMessage().equalsIgnoreCase("/infocaptcha")){
			e.getPlayer().performCommand("infocaptcha");
			e.setCancelled(true);
}
		
	
	}
	@EventHandler
	public void onPreProcessDisable(PlayerCommandPreprocessEvent e) {

		
		if(e.getMessage().equalsIgnoreCase("/disablecaptcha")){
			e.getPlayer().performCommand("disablecaptcha");
			e.setCancelled(true);
}
		
	
	}
	
	
	
}
