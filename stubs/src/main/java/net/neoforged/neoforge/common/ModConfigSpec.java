// Stand-in for NeoForge's config spec: values defined under dotted paths, each starting at its default. The
// loader hands the spec its file: values found there are read (out-of-range or unreadable ones fall back to the
// default, and the file is then written, as it is when missing), and save() writes every value back to it as TOML.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() {
        return file != null;
    }

    /**
     * The loader's part: reads the values kept in the file, if it exists, and keeps the file for save(). A missing
     * file, or one with missing or corrected values, is written back with the values in force.
     */
    public void acceptConfig(Path file) {
        Map<String, String> read = new HashMap<>();
        if (Files.exists(file)) {
            try {
                // Only flat "key = value" lines are read, with the whole dotted path as the key
                // and every double quote stripped. NeoForge reads the file with a full TOML parser
                // instead, so table headers, inline comments and escapes are understood there but
                // not here.
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (!line.startsWith("#") && eq > 0) {
                        read.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\"", ""));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read config " + file, e);
            }
        }
        boolean correct = true;
        for (ConfigValue<?> value : values) {
            correct &= value.load(read.get(value.path));
        }
        this.file = file;
        if (!correct) {
            save();
        }
    }

    /** Writes every value to the file; does nothing before the config is loaded. */
    public void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            if (value.comment != null) {
                out.append("# ").append(value.comment).append('\n');
            }
            Object current = value.get();
            // Each value goes out as one flat dotted key, with enums quoted, rather than grouped
            // under [section] tables as NeoForge writes them.
            out.append(value.path).append(" = ")
                    .append(current instanceof Enum<?> e ? "\"" + e.name() + "\"" : String.valueOf(current)).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save config " + file, e);
        }
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            path.addLast(name);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(key(name), comment, defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        private T value;

        ConfigValue(String path, String comment, T defaultValue, Function<String, T> parser, Predicate<T> valid) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.valid = valid;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        private boolean load(String text) {
            T parsed = null;
            try {
                parsed = text == null ? null : parser.apply(text);
            } catch (RuntimeException ignored) {
                // unreadable: corrected to the default below
            }
            boolean correct = parsed != null && valid.test(parsed);
            value = correct ? parsed : defaultValue;
            return correct;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, text -> text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null,
                    v -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, Integer::valueOf, v -> v >= min && v <= max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, String comment, T defaultValue) {
            super(path, comment, defaultValue, text -> Enum.valueOf(defaultValue.getDeclaringClass(), text), v -> true);
        }
    }
}
