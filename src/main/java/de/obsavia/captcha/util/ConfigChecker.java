/*
 * Compares the loaded config's ConfigVersion with Main's expected version. One method logs a
 * console warning and the other messages online operators. Both dereference Main.getPlugin(), so
 * they work only after onEnable has set it. A missing key reads as 0 through getInt, so it counts
 * as outdated.
 */
package de.obsavia.captcha.util;

import de.obsavia.captcha.main.Main;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ConfigChecker {

    public static void checkConfigVersion() {
        FileConfiguration cfg = Main.getPlugin().getConfig();
        if (cfg.getInt("ConfigVersion") != Main.getConfigversion()) {
            Main.getPlugin().getLogger().warning("[Captcha] The config.yml File is outdated please update it by delete the old config.yml and restart the server. If you don't, you may not have access to newer features!");
        }
    }

    public static void checkConfigVersionPlayer() {
        FileConfiguration cfg = Main.getPlugin().getConfig();
        if (cfg.getInt("ConfigVersion") != Main.getConfigversion()) {
            // Only operators get the message; with no operator online nothing is sent.
            for (Player current : Bukkit.getOnlinePlayers()) {
                if (current.isOp()) {
                    // Each operator receives the same warning twice.
                    for (int i = 0; i < 2; i++) {
                        current.sendMessage("§7[Captcha] §cThe config.yml File is outdated please update it by delete the old config.yml and restart the server. If you don't, you may not have access to newer features or the plugin don´t works!");
                    }
                }
            }

        }
    }

}
