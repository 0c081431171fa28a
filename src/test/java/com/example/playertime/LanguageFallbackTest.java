/*
 * Checks that an unknown configured language, xx_xx, falls back to English in both the served
 * language entries and the formatted stats line.
 */
package com.example.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LanguageFallbackTest extends ModTestSupport {
    @Test
    void anUnknownLanguageFallsBackToEnglish() throws Exception {
        port = freePort();
        Path runDirectory = launch("{\"language\": \"xx_xx\", \"webPort\": " + port + "}");
        startServer(runDirectory);
        // Whitelisting puts Alice in the stats, and the join gives her a record.
        server.command("whitelist add Alice");
        server.command("join Alice");

        assertEquals("Player Time", getJson("/api/lang").getAsJsonObject().get("playertime.web.title").getAsString());
        assertEquals("Total: 0h 00m | Last 30 days: 0h 00m | Last 7 days: 0h 00m",
                getJson("/api/stats").getAsJsonObject().get("Alice").getAsString());
    }
}
