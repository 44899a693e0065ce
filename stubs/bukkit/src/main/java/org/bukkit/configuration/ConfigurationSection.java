// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A map read from YAML, whose missing paths ("db.sqlite.file") fall back to its defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> values;
    protected final ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> values, ConfigurationSection defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    private Object find(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private Object get(String path) {
        Object value = find(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = find(path);
        ConfigurationSection fallback = defaults == null ? null : defaults.getConfigurationSection(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value, fallback) : fallback;
    }

    /** Puts into this section every value of the defaults that it lacks. */
    protected void copyDefaults(ConfigurationSection from) {
        copy(from.values, values);
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<String, Object> from, Map<String, Object> into) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object own = into.get(entry.getKey());
            if (own == null)
                into.put(entry.getKey(), entry.getValue());
            else if (own instanceof Map && entry.getValue() instanceof Map)
                copy((Map<String, Object>) entry.getValue(), (Map<String, Object>) own);
        }
    }

    /** The keys of this section and of its defaults; only the top level is listed. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>(values.keySet());
        if (defaults != null)
            keys.addAll(defaults.getKeys(deep));
        return keys;
    }
}
