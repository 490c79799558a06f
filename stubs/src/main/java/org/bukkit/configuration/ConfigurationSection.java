/*
 * Stand-in for Bukkit's ConfigurationSection, not the real API: a view on nested maps with dotted
 * paths. set creates the sections on the way; a null value removes the entry.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ConfigurationSection {
    protected final Map<String, Object> data;

    protected ConfigurationSection(Map<String, Object> data) {
        this.data = data;
    }

    /** Nur die Schluessel dieser Ebene. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only this level's keys come back, unlike Bukkit, where true
        // also lists nested paths.
        return data.keySet();
    }

    private Object get(String path) {
        Object v = data;
        for (String key : path.split("\\.")) v = v instanceof Map<?, ?> m ? m.get(key) : null;
        return v;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = data;
        for (int i = 0; i < keys.length - 1; i++)
            m = (Map<String, Object>) m.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        if (value == null) m.remove(keys[keys.length - 1]);
        else m.put(keys[keys.length - 1], value);
    }
}
