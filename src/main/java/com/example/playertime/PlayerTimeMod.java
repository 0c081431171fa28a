/*
 * Wires the mod into the server's lifecycle. Config and language are read once at load into static
 * fields served by the getters, while each server start builds a fresh time tracker and tries to
 * open the web server. Joins and leaves feed the tracker; on shutdown the web server stops before
 * the tracker saves and shuts down.
 */
package com.example.playertime;

import java.io.IOException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerTimeMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("playertime");
    private static ModConfig config;
    private static LocalizationManager localizationManager;
    private PlayerTimeTracker timeTracker;
    private WebServer webServer;

    @Override
    public void onInitialize() {
        config = ModConfig.load();
        localizationManager = new LocalizationManager(config.getLanguage());

        // 服务器启动后才有玩家管理器, 所以在这里创建计时器和网页服务器
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            timeTracker = new PlayerTimeTracker(server);
            try {
                // A port outside the accepted range throws IllegalArgumentException here, and a
                // failed start throws IOException. Both leave webServer null, so stopping skips
                // it.
                webServer = new WebServer(timeTracker, config.getWebPort(), server);
                webServer.start();
                LOGGER.info("[在线时间] 网页服务器已在端口 {} 启动", config.getWebPort());
            } catch (IllegalArgumentException | IOException e) {
                webServer = null;
                LOGGER.error("[在线时间] 无法在端口 {} 启动网页服务器, 服务器将在没有网页服务器的情况下继续运行", config.getWebPort(), e);
            }
        });
        // The listeners read timeTracker at call time, so they reach whichever tracker the latest
        // start built; a join before any server start would find it null.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> timeTracker.onPlayerJoin(handler.method_32311()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> timeTracker.onPlayerLeave(handler.method_32311()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (webServer != null) {
                webServer.stop();
            }
            timeTracker.saveAll();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> timeTracker.shutdown());

        LOGGER.info("[在线时间] 模组已加载, 语言: {}", config.getLanguage());
    }

    public static ModConfig getConfig() {
        return config;
    }

    public static LocalizationManager getLocalizationManager() {
        return localizationManager;
    }
}
