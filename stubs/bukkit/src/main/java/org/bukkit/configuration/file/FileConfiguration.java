// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public FileConfiguration(Map<String, Object> values, ConfigurationSection defaults) {
        super(values, defaults);
    }

    public Options options() {
        return options;
    }

    /** Writes the values, and with copyDefaults(true) every default that they lack. */
    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null)
            copyDefaults(defaults);
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new FileWriter(file)) {
            new Yaml(style).dump(values, out);
        }
    }

    public class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}
