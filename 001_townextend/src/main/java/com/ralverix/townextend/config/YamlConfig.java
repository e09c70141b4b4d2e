package com.ralverix.townextend.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The mod's config.yml, read with SnakeYAML. Keys use dots for nesting ("discord.client-id").
 */
public class YamlConfig {

    private final Path file;
    private Map<String, Object> data = new HashMap<>();

    public YamlConfig(Path file) {
        this.file = file;
    }

    /** Reads the file again, replacing what was loaded before. */
    public void load() {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            Map<String, Object> map = new HashMap<>();
            if (root instanceof Map<?, ?> m) {
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    map.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            data = map;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load config " + file, e);
        }
    }

    /** The value at a dotted key, or null when a part of the path is absent. */
    private Object get(String dottedKey) {
        Object current = data;
        for (String part : dottedKey.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    public String getString(String dottedKey) {
        Object value = get(dottedKey);
        return value == null ? null : String.valueOf(value);
    }

    /** 0 when the key is absent or not a number. */
    public int getInt(String dottedKey) {
        Object value = get(dottedKey);
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /** Never null: an empty list when the key is absent or not a list. */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        if (get(key) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) {
                    list.add(String.valueOf(value));
                }
            }
        }
        return list;
    }
}
