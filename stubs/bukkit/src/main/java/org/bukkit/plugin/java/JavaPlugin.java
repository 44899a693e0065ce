// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader resources;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server once, before the plug-in is enabled; resources reads its own jar. */
    public final void init(final Server server, PluginDescriptionFile description, File dataFolder, ClassLoader resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        final String name = description.getName();
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Marks the plug-in enabled or disabled, then calls onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        // Bukkit does nothing when the state is unchanged, but this calls onEnable or onDisable
        // again on every call.
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    public Server getServer() {
        return server;
    }

    public PluginLoader getPluginLoader() {
        return server.getPluginLoader();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null)
            reloadConfig();
        return config;
    }

    /** Reads config.yml from the plug-in's folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            ConfigurationSection defaults = new ConfigurationSection(Server.readYaml(resources.getResourceAsStream("config.yml")), null);
            config = new FileConfiguration(file.exists() ? Server.readYaml(new FileInputStream(file))
                    : new LinkedHashMap<String, Object>(), defaults);
        } catch (IOException e) {
            // After a read error, config keeps its old value, which is null on the first load, so
            // getConfig can return null; Bukkit logs the error and goes on with an empty
            // configuration.
            logger.log(Level.SEVERE, "Could not load " + file + ": " + e, e);
        }
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file + ": " + e, e);
        }
    }
}
