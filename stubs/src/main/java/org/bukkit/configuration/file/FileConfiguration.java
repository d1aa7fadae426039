// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A plugin's config.yml. Bukkit's is abstract with YamlConfiguration behind it; here one class
 * does both, and only top-level (flat) keys are read and written.
 */
public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The value's text, or def when the key is absent or null. */
    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    /** The value when it is a boolean, else def (as Bukkit does). */
    public boolean getBoolean(String path, boolean def) {
        Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** Sets a value; null removes the key. */
    public void set(String path, Object value) {
        if (value == null) values.remove(path);
        else values.put(path, value);
    }

    /** Replaces every value with the file's. */
    public void load(File file) throws IOException {
        Object root;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml().load(in);
        } catch (RuntimeException e) {      // SnakeYAML's parse errors are unchecked
            throw new IOException("Invalid YAML in " + file + ": " + e.getMessage(), e);
        }
        values.clear();
        if (root instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) values.put(String.valueOf(e.getKey()), e.getValue());
        } else if (root != null) {
            throw new IOException("Top level of " + file + " is not a map");
        }
    }

    /** Writes every value as block-style YAML, creating the folder. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (!values.isEmpty()) new Yaml(options).dump(values, out);
        }
    }
}
