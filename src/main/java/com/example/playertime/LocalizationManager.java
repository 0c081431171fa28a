/*
 * Loads one language's key-to-format entries from the mod's bundled assets and formats messages
 * from them. The constructor tries the configured language and, only when its file is absent,
 * loads en_us instead. A file that exists but fails to read or parse still counts as found, so no
 * fallback runs and the map stays empty.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

public class LocalizationManager {
    private static final Gson GSON = new Gson();
    private final Map<String, String> translations = new HashMap<>();

    public LocalizationManager(String language) {
        if (!load(language)) {
            PlayerTimeMod.LOGGER.warn("[在线时间] 语言文件 {}.json 未找到, 使用默认语言 (en_us.json)", language);
            load("en_us");
        }
    }

    private boolean load(String language) {
        Optional<Path> path = FabricLoader.getInstance().getModContainer("playertime")
                .flatMap(container -> container.findPath(String.format("assets/playertime/lang/%s.json", language)));
        if (path.isEmpty()) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(path.get())) {
            // Gson gives null for an empty file, which leaves the map as it was.
            Map<String, String> entries = GSON.fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
            if (entries != null) {
                translations.putAll(entries);
            }
        } catch (IOException | JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取语言文件 {}.json", language, e);
        }
        return true;
    }

    /**
     * Formats the entry for this key with the arguments. A key that no entry has returns the key.
     */
    public String getString(String key, Object... args) {
        String format = translations.get(key);
        // The args fill the format's specifiers, so "%s h" with 5 gives "5 h"; a format asking for
        // more arguments than given makes String.format throw.
        return format == null ? key : String.format(format, args);
    }
}
