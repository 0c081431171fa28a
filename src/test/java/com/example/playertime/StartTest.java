/*
 * Starts the mod with no config file and checks that it writes the default one, with en_us as the
 * language, and serves HTTP on the port that file names.
 */
package com.example.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest extends ModTestSupport {
    @Test
    void startWritesTheDefaultConfigAndServesTheWebServer() throws Exception {
        Path runDirectory = launch(null);
        JsonObject config = JsonParser.parseString(Files.readString(runDirectory.resolve("config/playertime.json"))).getAsJsonObject();
        assertEquals("en_us", config.get("language").getAsString());
        // The port comes from the written default, so the test needs that port free on the
        // machine.
        port = config.get("webPort").getAsInt();

        startServer(runDirectory);
        assertEquals(200, request("GET", "/api/stats").statusCode());
    }
}
