/* Stand-in for Bukkit's YamlConfiguration, not the real API: SnakeYAML reads and writes, key order kept. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Leer, wenn die Datei fehlt. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.isFile() && new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)) instanceof Map<?, ?> m)
                c.data.putAll(keysAsText(m));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return c;
    }

    /** Schluessel wie 100: (Prioritaeten) werden Text, damit Pfade sie finden. */
    private static Map<String, Object> keysAsText(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> n ? keysAsText(n) : v));
        return out;
    }

    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(o).dump(data), StandardCharsets.UTF_8);
    }
}
