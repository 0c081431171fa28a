/*
 * Holds the mod's two settings, language and web port, read from config/playertime.json through
 * Gson. Each failure path in load ends with an object carrying the field defaults rather than an
 * exception.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson builds the object through the no-argument constructor, so a key missing from the file
     * keeps this default; a file holding only {"webPort": 25580} still gives en_us.
     */
    private String language = "en_us";
    private int webPort = 8080;

    /**
     * Reads config/playertime.json, writing it with the defaults when it is missing. A file that
     * cannot be read or parsed gives the defaults.
     */
    public static ModConfig load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("playertime.json");
        if (!Files.exists(file)) {
            ModConfig defaults = new ModConfig();
            try {
                Files.createDirectories(file.getParent());
                // Writing the defaults gives the user a file to edit; if this fails, the defaults
                // are still returned.
                Files.writeString(file, GSON.toJson(defaults));
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件未找到, 已写入默认配置: {}", file);
            } catch (IOException e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 无法写入默认配置文件", e);
            }
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            ModConfig config = GSON.fromJson(reader, ModConfig.class);
            // Gson gives null for an empty file.
            if (config != null) {
                return config;
            }
            PlayerTimeMod.LOGGER.warn("[在线时间] 配置文件为空, 使用默认配置");
        } catch (IOException | JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取配置文件, 使用默认配置", e);
        }
        return new ModConfig();
    }

    public String getLanguage() {
        return language;
    }

    public int getWebPort() {
        return webPort;
    }
}
