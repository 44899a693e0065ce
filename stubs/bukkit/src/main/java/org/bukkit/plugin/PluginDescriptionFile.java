// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.plugin;

import java.util.Collections;
import java.util.Map;

/** A plug-in's plugin.yml: name, version, main class and commands. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getFullName() {
        return getName() + " v" + yaml.get("version");
    }

    public Map<?, ?> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<?, ?>) commands : Collections.emptyMap();
    }
}
