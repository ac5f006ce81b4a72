/*
 * Bukkit plugin entry point that, on enable, publishes itself through a static field, loads
 * config.yml, warns if its ConfigVersion differs from the expected value, and registers the two
 * command executors and two event listeners. The static plugin and configversion fields are shared
 * with other classes, so they must be set before any of those classes run.
 */
package de.obsavia.captcha.main;

import de.obsavia.captcha.commands.DisableCaptcha;
import de.obsavia.captcha.commands.InfoCaptcha;
import de.obsavia.captcha.listener.CommandPreProcess;
import de.obsavia.captcha.listener.JoinListener;
import de.obsavia.captcha.util.ConfigChecker;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements CommandExecutor {

    public static Main plugin;
    public static int configversion;

    public void onDisable() {
        Logger log = this.getLogger();
        log.info("The Plugin was deactivated successfully!");
    this.setEnabled(false);
    }

    private void checkFolder() {
        // Relative path, so it resolves against the server's working directory, not the plugin's
        // data folder.
        File folder = new File("plugins/Captcha");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }


    public void onEnable() {
        Main.plugin = this;
        // Expected ConfigVersion value, compared by ConfigChecker against the config.yml key.
        Main.configversion = 3;
        FileConfiguration cfg = this.getConfig();
        this.saveDefaultConfig();
        // Fills keys missing from the loaded config in memory from the bundled defaults; no
        // saveConfig follows, so config.yml on disk is unchanged.
        cfg.options().copyDefaults(true);
        ConfigChecker.checkConfigVersion();
        JoinListener joinListener = new JoinListener();
        PluginManager pm = Bukkit.getPluginManager();
        this.getCommand("infocaptcha").setExecutor(new InfoCaptcha());
        this.getCommand("disablecaptcha").setExecutor(new DisableCaptcha());
        pm.registerEvents(new CommandPreProcess(), this);
        pm.registerEvents(joinListener, this);
        this.checkFolder();
        Logger log = this.getLogger();
        log.info("The Plugin was successfully activated!");


    }

    public static Main getPlugin() {
        return plugin;
    }

    public static int getConfigversion() {
        return Main.configversion;
    }

    public static boolean reload = false;
}
