// Stand-in for Minecraft's Language: en_us.json of every loaded mod (mods found by their META-INF/neoforge.mods.toml).
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([a-z0-9_.-]+)\"");
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    /**
     * Only en_us.json is read, so a chosen language never applies, unlike Minecraft, which layers
     * the selected language over en_us.
     */
    private static Language load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher m;
                try (InputStream in = toml.openStream()) {
                    m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                while (m.find()) {
                    for (URL lang : Collections.list(loader.getResources("assets/" + m.group(1) + "/lang/en_us.json"))) {
                        try (var reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new Language(table);
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }
}
