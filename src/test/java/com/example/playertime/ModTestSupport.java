package com.example.playertime;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;

/**
 * Runs the mod as the stand-in server does. Fabric API's events are static, so the loader starts the
 * mod once per test JVM (surefire forks one for each test class); each test then starts a server of
 * its own, which fires SERVER_STARTED again as a restarted server would.
 */
abstract class ModTestSupport {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    static int port;
    MinecraftServer server;

    /** The loader's part of a start, in a new run directory, with this config written first unless null. */
    static Path launch(String config) throws Exception {
        Path gameDirectory = Files.createTempDirectory("playertime");
        if (config != null) {
            Files.createDirectories(gameDirectory.resolve("config"));
            Files.writeString(gameDirectory.resolve("config/playertime.json"), config);
        }
        FabricLoaderImpl.INSTANCE.launch(gameDirectory);
        return gameDirectory;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void startServer(Path runDirectory) {
        server = new MinecraftServer(runDirectory);
        server.start();
        new Thread(server::runTicks, "Server thread").start();
    }

    void stopServer() {
        server.command("stop");
        server = null;
    }

    @AfterEach
    void stopServerLeftRunning() {
        if (server != null) {
            stopServer();
        }
    }

    HttpResponse<String> request(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    JsonElement getJson(String path) throws Exception {
        return JsonParser.parseString(request("GET", path).body());
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
