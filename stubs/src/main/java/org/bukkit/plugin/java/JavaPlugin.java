// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/** The base class of a plugin: the server makes one from plugin.yml's main class. */
public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /**
     * For the host only: hands the plugin its server, plugin.yml and data folder, once, right
     * after it is made and before onEnable. Bukkit does this in a constructor of its own.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = pluginLogger(description.getName());
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Handles this plugin's commands; false makes the server show the command's usage. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml again; a file that cannot be read gives an empty config, as in Bukkit. */
    public void reloadConfig() {
        config = new FileConfiguration();
        File file = configFile();
        if (!file.exists()) return;
        try {
            config.load(file);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        // Look in this plugin's own jar only, not in the server's or another plugin's.
        ClassLoader loader = getClass().getClassLoader();
        URL url = loader instanceof URLClassLoader
                ? ((URLClassLoader) loader).findResource("config.yml") : loader.getResource("config.yml");
        if (url == null) {
            getLogger().severe("The embedded resource 'config.yml' cannot be found");
            return;
        }
        try (InputStream in = url.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    /** Lines go into the server console as "[<name>] <message>". */
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    /** A logger of the plugin's own (not in JUL's registry) that writes to log4j's root logger. */
    private static Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);             // log4j's level decides what shows
        SimpleFormatter format = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                int level = r.getLevel().intValue();
                org.apache.logging.log4j.Level to = level >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                        : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                        : level >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO
                        : org.apache.logging.log4j.Level.DEBUG;
                LogManager.getRootLogger().log(to, "[" + name + "] " + format.formatMessage(r), r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
