/*
 * Puts an addition question to joining players once the online count reaches a configured limit,
 * and kicks them after a delay unless they answer it in chat. A join without the bypass permission
 * puts the name into Bot, stores that player's numbers in questions and schedules a kick task.
 * onChatMessage removes the name from Bot when the reply matches the sum, which makes the kick
 * task do nothing. While a name is still in Bot, breaking blocks, interacting, taking damage and
 * dealing damage are cancelled, and the question is sent again. Every handler first returns if the
 * captcha was disabled by command.
 */
package de.obsavia.captcha.listener;

import de.obsavia.captcha.commands.DisableCaptcha;
import de.obsavia.captcha.main.Main;
import de.obsavia.captcha.util.ConfigChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public class JoinListener implements Listener {

	private static Player joinedPlayer;

	private static int result;
	/**
	 * Numbers of the most recent question put to any player; questionOf falls back to them when a
	 * name has no entry in questions.
	 */
	private static int lastZahl1;
	private static int lastZahl2;

	/**
	 * The message and number fields below are computed once when the listener is constructed, so
	 * they keep the values read then.
	 */
	FileConfiguration cfg = Main.getPlugin().getConfig();

	String prefix = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.prefix"));
	String msgConfirmByPermission = ChatColor.translateAlternateColorCodes('&',
			cfg.getString("Messages.confirmbypermission"));
	String automaticConfirm = ChatColor.translateAlternateColorCodes('&',
			cfg.getString("Messages.automaticalconfirm"));
	String confirm = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.confirm"));
	String wrong = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.wrong"));
	String kick = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.kick"));
	/**
	 * Exclusive upper bound for each question number. It must be positive, or Random.nextInt
	 * throws.
	 */
	int MaxValueOfNumbers = cfg.getInt("Captcha.MaxValueOfNumbers");
	/**
	 * Seconds until an unanswered player is kicked. The scheduler counts 20 ticks per second, so
	 * 30 gives a delay of 600 ticks.
	 */
	int secondstoverify = cfg.getInt("Captcha.TimeToVerify");
	Plugin plugin = Main.getPlugin();

	/**
	 * Bot holds names with an open question. NotBot holds names that answered or bypassed, and is
	 * consulted only when KeppPlayersAfterDisconnect is true. Both are synchronized, since
	 * onChatMessage changes them on the asynchronous chat thread.
	 */
	List<String> Bot = Collections.synchronizedList(new ArrayList<String>());
	List<String> NotBot = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Concurrent map, because the chat handler reads and removes entries off the main thread.
	 */
	private final Map<String, int[]> questions = new ConcurrentHashMap<String, int[]>();

	private int[] questionOf(String name) {
		int[] q = questions.get(name);
		return q != null ? q : new int[] { lastZahl1, lastZahl2 };
	}

	/**
	 * Also records the name in NotBot, so with KeppPlayersAfterDisconnect a later join is
	 * confirmed automatically even without the permission.
	 */
	private void confirmbypermission(Player p) {
		p.sendMessage(prefix + msgConfirmByPermission);
		NotBot.add(p.getName());
		Bot.remove(p.getName());
	}

	private void confirmautomatical(Player p) {

		p.sendMessage(prefix + automaticConfirm);
		Bot.remove(p.getName());

	}

	/**
	 * Reloads only while Main.reload is set; math clears the flag, so its second call does
	 * nothing.
	 */
	private void reloadConfig() {
		if (Main.reload == true) {
			Main.getPlugin().reloadConfig();
		}
	}

	private void math(Player p) {
		String mathmessage = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.mathquestion"));

		Random wuerfel = new Random();
		// nextInt(n) yields 0 to n-1, so with a limit of 10 each number is 0 to 9 and the expected
		// sum is 0 to 18.
		int zahl1 = wuerfel.nextInt(MaxValueOfNumbers);
		int zahl2 = wuerfel.nextInt(MaxValueOfNumbers);

		// replaceAll reads its first argument as a regex; these placeholder words contain no
		// special characters, so they match literally.
		mathmessage = mathmessage.replaceAll("zahl1", Integer.toString(zahl1));
		mathmessage = mathmessage.replaceAll("zahl2", Integer.toString(zahl2));
		mathmessage = mathmessage.replaceAll("secondstoverify", Integer.toString(secondstoverify));
		
		reloadConfig();
		
		Main.reload = false;
		 
		result = (zahl1 + zahl2);
		lastZahl1 = zahl1;
		lastZahl2 = zahl2;
		// Stored per name so the answer check and the reminders use this player's numbers even
		// after another join overwrites lastZahl1 and lastZahl2.
		questions.put(p.getName(), new int[] { zahl1, zahl2 });

		reloadConfig();

		p.sendMessage(prefix + mathmessage);

	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onJoin(PlayerJoinEvent e) {
		// Clears pending state left from an earlier session before deciding whether to ask again;
		// NotBot is kept.
		Bot.remove(e.getPlayer().getName());
		questions.remove(e.getPlayer().getName());

		reloadConfig();

		if (DisableCaptcha.isPluginDisabled() == true)
			return;
		Player p = e.getPlayer();
		joinedPlayer = e.getPlayer();
		int playersconfig = cfg.getInt("Captcha.PlayerLimit");
		
		ConfigChecker.checkConfigVersionPlayer();
		
		// -1 turns the question off. Any other value is the online count from which joins are
		// checked: with 20, a join is checked once 20 or more players are online.
		if (cfg.getInt("Captcha.PlayerLimit") == -1)
			return;
		else {
			
			// With this option, names already in NotBot skip the question. Without it, each
			// qualifying join without bypass gets a new question.
			if (cfg.getBoolean("Captcha.KeppPlayersAfterDisconnect") == true) {
				if (Bukkit.getOnlinePlayers().size() >= playersconfig) {

					if (p.hasPermission("Captcha.bypass")) {
						confirmbypermission(p);
						return;
					} else {
						if (NotBot.contains(p.getName())) {
							confirmautomatical(p);
							return;
						}
						Bot.add(p.getName());
						if (Bot.contains(p.getName())) {

							math(p);

							if (!Bot.contains(p.getName())) {
								return;
							}

							else {
								if (Bot.contains(p.getName())) {

									// Kick task: it runs on the main thread after 20 *
									// secondstoverify ticks and kicks only if the name is still in
									// Bot and the captcha was not disabled in the meantime.
									Main.getPlugin().getServer().getScheduler().scheduleSyncDelayedTask(plugin,
											new Runnable() {

												@Override
												public void run() {

													if (DisableCaptcha.isPluginDisabled() == true)
														return;

													else if (Bot.contains(p.getName())) {

														p.kickPlayer(prefix + kick);
														System.out.println(secondstoverify);

													}

												}
											}, 20 * secondstoverify);
								}

							}
						}
					}
				}

			} else {

				if (Bukkit.getOnlinePlayers().size() >= playersconfig) {

					if (p.hasPermission("Captcha.bypass")) {
						confirmbypermission(p);
						return;
					} else {
						Bot.add(p.getName());
						if (Bot.contains(p.getName())) {
							math(p);
						} else {
							return;
						}

						if (Bot.contains(p.getName())) {
							// Same kick task as in the other branch; it reads only Bot, so an
							// earlier correct answer counts only if it came after this join.
							Main.getPlugin().getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

								@Override
								public void run() {
									if (DisableCaptcha.isPluginDisabled() == true)
										return;

									else if (Bot.contains(p.getName())) {

										p.kickPlayer(prefix + kick);

									}

								}
							}, 20 * secondstoverify);
						}
					}
				}
			}

		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onChatMessage(AsyncPlayerChatEvent e) {

		reloadConfig();

		if (DisableCaptcha.isPluginDisabled() == true)
			return;

		FileConfiguration cfg = Main.getPlugin().getConfig();

		Main.getPlugin().reloadConfig();
		Main.getPlugin().saveConfig();

		int playersconfig = cfg.getInt("Captcha.PlayerLimit");

		if (cfg.getInt("Captcha.PlayerLimit") == -1)
			return;
		else {

			// Chat from pending players is checked even when the online count has dropped below the
			// limit.
			if (Bukkit.getOnlinePlayers().size() >= playersconfig || Bot.contains(e.getPlayer().getName())) {

				Player sender = e.getPlayer();

				if (Bot.contains(sender.getName())) {

					// Example: for 3 and 4 the string is "7". The reply must equal it exactly
					// apart from case, so " 7" or "07" counts as wrong.
					int[] question = questionOf(sender.getName());
					String res = Integer.toString(question[0] + question[1]);

					if (!e.getMessage().equalsIgnoreCase(res)) {

						// literal replacement, the template itself stays untouched
						String wrongMessage = wrong.replace("playerresult", e.getMessage());

						sender.sendMessage(prefix + wrongMessage);

						// Cancelling keeps the wrong answer out of public chat. The player stays
						// pending and may try again until the kick task runs.
						e.setCancelled(true);

					} else if (e.getMessage().equalsIgnoreCase(res)) {
						// Removing the name from Bot is what disarms the pending kick. Adding it
						// to NotBot lets a later join skip the question when
						// KeppPlayersAfterDisconnect is on.
						Bot.remove(sender.getName());
						NotBot.add(sender.getName());
						questions.remove(sender.getName());

						sender.sendMessage(prefix + confirm);

						// The correct answer is hidden from other players as well.
						e.setCancelled(true);
					}

				}
			}

		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onBreak(BlockBreakEvent e) {

		reloadConfig();

		if (DisableCaptcha.isPluginDisabled() == true)
			return;

		FileConfiguration cfg = Main.getPlugin().getConfig();
		if (cfg.getInt("Captcha.PlayerLimit") == -1)
			return;
		else {

			// A pending player cannot break blocks; each attempt resends their own question
			// instead.
			if (Bot.contains(e.getPlayer().getName())) {
				// The template is read from the current config each time, while prefix and
				// secondstoverify come from the fields fixed at construction.
				String mathmessage = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.mathquestion"));
				int[] question = questionOf(e.getPlayer().getName());

				mathmessage = mathmessage.replaceAll("zahl1", Integer.toString(question[0]));
				mathmessage = mathmessage.replaceAll("zahl2", Integer.toString(question[1]));
				mathmessage = mathmessage.replaceAll("secondstoverify", Integer.toString(secondstoverify));

				e.getPlayer().sendMessage(prefix + mathmessage);

				e.setCancelled(true);

			}
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onInteract(PlayerInteractEvent e) {

		reloadConfig();

		if (DisableCaptcha.isPluginDisabled() == true)
			return;

		FileConfiguration cfg = Main.getPlugin().getConfig();
		if (cfg.getInt("Captcha.PlayerLimit") == -1)
			return;
		else {

			// Any interaction by a pending player is cancelled the same way, with the question
			// repeated.
			if (Bot.contains(e.getPlayer().getName())) {
				String mathmessage = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.mathquestion"));
				int[] question = questionOf(e.getPlayer().getName());

				mathmessage = mathmessage.replaceAll("zahl1", Integer.toString(question[0]));
				mathmessage = mathmessage.replaceAll("zahl2", Integer.toString(question[1]));
				mathmessage = mathmessage.replaceAll("secondstoverify", Integer.toString(secondstoverify));

				e.getPlayer().sendMessage(prefix + mathmessage);

				e.setCancelled(true);

			}
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onEntityDamage(EntityDamageEvent e) {

		reloadConfig();

		if (DisableCaptcha.isPluginDisabled() == true)
			return;

		FileConfiguration cfg = Main.getPlugin().getConfig();
		if (cfg.getInt("Captcha.PlayerLimit") == -1)
			return;
		else {

			// Pending players take no damage from any cause, and each hit resends the question to
			// them.
			if (e.getEntity() instanceof Player) {
				Player p = (Player) e.getEntity();
				if (Bot.contains(p.getName())) {

					String mathmessage = ChatColor.translateAlternateColorCodes('&',
							cfg.getString("Messages.mathquestion"));

					int[] question = questionOf(p.getName());
					mathmessage = mathmessage.replaceAll("zahl1", Integer.toString(question[0]));
					mathmessage = mathmessage.replaceAll("zahl2", Integer.toString(question[1]));
					mathmessage = mathmessage.replaceAll("secondstoverify", Integer.toString(secondstoverify));

					p.sendMessage(prefix + mathmessage);

					e.setCancelled(true);
				}
			}

		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onDamageEntity(EntityDamageByEntityEvent e) {

		reloadConfig();

		if (DisableCaptcha.isPluginDisabled() == true)
			return;

		// Only the attacking player is checked here. This handler does not look at PlayerLimit and
		// takes its template from the field cfg.
		if (e.getDamager() instanceof Player) {
			Player p = (Player) e.getDamager();

			if (Bot.contains(p.getName())) {

				String mathmessage = ChatColor.translateAlternateColorCodes('&', cfg.getString("Messages.mathquestion"));
				int[] question = questionOf(p.getName());

				mathmessage = mathmessage.replaceAll("zahl1", Integer.toString(question[0]));
				mathmessage = mathmessage.replaceAll("zahl2", Integer.toString(question[1]));
				mathmessage = mathmessage.replaceAll("secondstoverify", Integer.toString(secondstoverify));

				p.sendMessage(prefix + mathmessage);

				e.setCancelled(true);
			}
		}

	}
}
