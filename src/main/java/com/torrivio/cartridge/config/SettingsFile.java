/*
 * Holds one settings object of type T and moves it between memory and a UTF-8 JSON file through a
 * Gson instance built for this file. The object starts as a default. load swaps in the file's
 * content, or a fresh default when the file is missing, empty or unreadable. save writes the held
 * object back, with each annotated top-level field's comment as // lines above that field. Fields
 * declared in T are read and written only when they carry SerialEntry.
 */
package com.torrivio.cartridge.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.torrivio.cartridge.Cartridge;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/** Reads, writes, and defaults one `.json` file, comments included. */
final class SettingsFile<T> {

    private final Path path;
    private final Class<T> type;
    private final Supplier<T> defaults;
    private final Gson gson;
    private T instance;

    SettingsFile(Path path, Class<T> type, Supplier<T> defaults) {
        this.path = path;
        this.type = type;
        this.defaults = defaults;
        instance = defaults.get();
        gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .setExclusionStrategies(new ExclusionStrategy() {
                    public boolean shouldSkipField(FieldAttributes field) {
                        // Only fields declared in T itself are filtered; fields of its
                        // superclasses and of nested objects are serialized whether or not they
                        // carry SerialEntry.
                        return field.getDeclaringClass() == type
                                && field.getAnnotation(SerialEntry.class) == null;
                    }

                    public boolean shouldSkipClass(Class<?> c) {
                        return false;
                    }
                })
                .create();
    }

    T instance() {
        return instance;
    }

    T defaults() {
        return defaults.get();
    }

    void load() {
        if (!Files.exists(path)) {
            instance = defaults.get();
            return;
        }
        try {
            var reader = new JsonReader(new StringReader(Files.readString(path, StandardCharsets.UTF_8)));
            // Lenient mode lets the reader skip the // comment lines that save puts above fields,
            // so a saved file loads back.
            reader.setLenient(true);
            T read = gson.fromJson(reader, type);
            // fromJson yields null for an empty file, which falls back to the defaults like a
            // missing one.
            instance = read != null ? read : defaults.get();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            Cartridge.LOGGER.error("Couldn't read {}; using the defaults", path, e);
            instance = defaults.get();
        }
    }

    void save() {
        String json = gson.toJson(instance, type);
        var out = new StringBuilder();
        // The -1 limit keeps trailing empty pieces, so no line of the JSON is dropped before the
        // comment pass.
        for (String line : json.split("\n", -1)) {
            String comment = commentFor(line);
            if (comment != null) {
                for (String part : comment.split("\n")) {
                    out.append("  // ").append(part).append('\n');
                }
            }
            out.append(line).append('\n');
        }
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, out.toString().stripTrailing() + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            Cartridge.LOGGER.error("Couldn't write {}", path, e);
        }
    }

    /** The {@code @SerialEntry} comment on the top-level field this line starts, if any. */
    private String commentFor(String line) {
        // Pretty printing indents top-level keys by two spaces and nested keys by more, so only a
        // line opening with exactly two spaces and a quote names a field of T.
        if (!line.startsWith("  \"") || line.startsWith("   ")) {
            return null;
        }
        int end = line.indexOf('"', 3);
        if (end < 0) {
            return null;
        }
        try {
            // For a line such as "volume": 3, the name is the text from index 3 up to the closing
            // quote; getField finds only public fields, so any other field gets no comment.
            Field field = type.getField(line.substring(3, end));
            SerialEntry entry = field.getAnnotation(SerialEntry.class);
            return entry != null && !entry.comment().isEmpty() ? entry.comment() : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
