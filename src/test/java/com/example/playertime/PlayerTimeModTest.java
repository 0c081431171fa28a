/*
 * Drives the mod end to end. The mod is loaded once for the class with zh_cn and a free port; each
 * test then starts a server in its own temporary directory, feeds it console commands and checks
 * the saved player_time_data.json or the HTTP routes. All tests share that port and language.
 */
package com.example.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerTimeModTest extends ModTestSupport {
    /**
     * A fresh directory per test, so each server starts with no saved data unless the test writes
     * the file first.
     */
    @TempDir
    Path runDirectory;

    /**
     * The config goes into launch's own directory, apart from each test's runDirectory, so it
     * holds for every test while the player data stays per test.
     */
    @BeforeAll
    static void launchMod() throws Exception {
        port = freePort();
        launch("{\"language\": \"zh_cn\", \"webPort\": " + port + "}");
    }

    private JsonObject storedRecords() throws Exception {
        return JsonParser.parseString(Files.readString(runDirectory.resolve("player_time_data.json"))).getAsJsonObject();
    }

    /**
     * Lands 20 ms past the next whole second: at 1700 ms it sleeps 1020 - 700 = 320 ms, reaching
     * 2020, so times before and after differ by at least one second.
     */
    private static void sleepIntoNextSecond() throws InterruptedException {
        Thread.sleep(1020 - System.currentTimeMillis() % 1000);
    }

    @Test
    void aSessionIsTimedAndALeaveInTheSameSecondAddsNothing() throws Exception {
        startServer(runDirectory);
        server.command("join Alice");
        sleepIntoNextSecond();
        // Bob joins and leaves right after the sleep, inside one second, so his session rounds to
        // zero and adds no rolling entry.
        server.command("join Bob");
        server.command("leave Bob");
        server.command("leave Alice");
        // Stopping fires the save, so the file exists before it is read.
        stopServer();

        JsonObject alice = storedRecords().getAsJsonObject(uuid("Alice"));
        assertTrue(alice.get("totalTime").getAsLong() >= 1);
        assertEquals(1, alice.getAsJsonObject("rolling30Days").getAsJsonArray("entries").size());
        assertEquals(1, alice.getAsJsonObject("rolling7Days").getAsJsonArray("entries").size());
        JsonObject bob = storedRecords().getAsJsonObject(uuid("Bob"));
        assertEquals(0, bob.get("totalTime").getAsLong());
        assertEquals(0, bob.getAsJsonObject("rolling30Days").getAsJsonArray("entries").size());
    }

    @Test
    void loadingSkipsBadKeysResetsOpenSessionsAndAgesRollingEntries() throws Exception {
        String carol = uuid("Carol");
        // One entry ten days old falls inside the 30-day window and outside the 7-day one, so it
        // shows as 0h 10m and 0h 00m, while the total of 3600 gives 1h 00m.
        String window = "{\"days\": %d, \"entries\": [{\"timestamp\": " + (Instant.now().getEpochSecond() - 10 * 86400) + ", \"seconds\": 600}]}";
        Files.writeString(runDirectory.resolve("player_time_data.json"), "{\"" + carol + "\": {\"totalTime\": 3600, \"lastLogin\": 12345, "
                + "\"rolling30Days\": " + String.format(window, 30) + ", \"rolling7Days\": " + String.format(window, 7) + "}, "
                + "\"not-a-uuid\": {\"totalTime\": 5}}");
        startServer(runDirectory);
        // Carol never joins; whitelisting only makes her record from the file appear in the stats.
        server.command("whitelist add Carol");

        assertEquals("总计: 1h 00m | 近30天: 0h 10m | 近7天: 0h 00m", getJson("/api/stats").getAsJsonObject().get("Carol").getAsString());
        stopServer();
        // The key that is not a UUID was dropped on load and is gone after the save, and the
        // stored lastLogin of 12345 comes back as 0.
        assertEquals(Set.of(carol), storedRecords().keySet());
        assertEquals(0, storedRecords().getAsJsonObject(carol).get("lastLogin").getAsLong());
    }

    @Test
    void stopSavesThePlayersStillOnline() throws Exception {
        startServer(runDirectory);
        server.command("join Alice");
        sleepIntoNextSecond();
        // Stop fires the save before it disconnects the players, so Alice's open session is
        // counted while she is still online.
        stopServer();

        assertTrue(storedRecords().getAsJsonObject(uuid("Alice")).get("totalTime").getAsLong() >= 1);
    }

    @Test
    void statsListWhitelistedPlayersWithRecordsInTheConfiguredLanguage() throws Exception {
        startServer(runDirectory);
        server.command("whitelist add Alice");
        // Dave is whitelisted with no record, and Eve has a record but no whitelist entry, so only
        // Alice is listed.
        server.command("whitelist add Dave");
        server.command("join Alice");
        server.command("join Eve");

        assertEquals(JsonParser.parseString("{\"Alice\": \"总计: 0h 00m | 近30天: 0h 00m | 近7天: 0h 00m\"}"), getJson("/api/stats"));
    }

    @Test
    void langServesTheConfiguredLanguage() throws Exception {
        startServer(runDirectory);
        assertEquals("玩家在线时间", getJson("/api/lang").getAsJsonObject().get("playertime.web.title").getAsString());
    }

    @Test
    void rootServesThePageAndRefusesMissingFilesAndParentPaths() throws Exception {
        startServer(runDirectory);
        HttpResponse<String> page = request("GET", "/");
        assertEquals(200, page.statusCode());
        assertEquals("text/html", page.headers().firstValue("Content-Type").orElse(""));
        assertTrue(page.body().contains("/api/stats"));
        assertEquals(404, request("GET", "/missing.css").statusCode());
        // %2E%2E is an encoded parent step; it gets the same 404 as a missing file.
        assertEquals(404, request("GET", "/%2E%2E/web/index.html").statusCode());
    }

    @Test
    void playerRoutesSortWhitelistedOnlineOtherAndOfflinePlayers() throws Exception {
        startServer(runDirectory);
        server.command("whitelist add Alice");
        server.command("whitelist add Bob");
        server.command("join Alice");
        server.command("join Eve");
        // Left without its closing brace so each expected value can add its own fields.
        String alice = "{\"name\": \"Alice\", \"uuid\": \"" + uuid("Alice") + "\"";

        JsonObject widget = getJson("/api/widget-data").getAsJsonObject();
        // Counts Eve too, while the lists keep whitelisted players with records, so Bob, who never
        // joined, is missing from them and shows as offline in /api/whitelist.
        assertEquals(2, widget.get("onlineCount").getAsInt());
        assertEquals(JsonParser.parseString("[{\"name\": \"Alice\", \"time\": \"0h 00m\"}]"), widget.get("whitelistPlayers"));
        assertEquals(widget.get("whitelistPlayers"), widget.get("topPlayers"));
        assertEquals(JsonParser.parseString("{\"whitelisted\": [" + alice + "}], \"non_whitelisted\": [{\"name\": \"Eve\", \"uuid\": \"" + uuid("Eve") + "\"}]}"),
                getJson("/api/online-players"));
        assertEquals(JsonParser.parseString("{\"total\": 2, \"whitelisted\": 1, \"non_whitelisted\": 1}"), getJson("/api/player-count"));
        assertEquals(JsonParser.parseString("[" + alice + ", \"online\": true}, {\"name\": \"Bob\", \"uuid\": \"" + uuid("Bob") + "\", \"online\": false}]"),
                getJson("/api/whitelist"));
    }

    @Test
    void serverStatusDescribesTheServer() throws Exception {
        startServer(runDirectory);
        server.command("join Alice");

        JsonObject serverInfo = getJson("/api/server-status").getAsJsonObject().getAsJsonObject("server");
        assertEquals("1.21", serverInfo.get("version").getAsString());
        assertEquals(1, serverInfo.get("player_count").getAsInt());
        assertEquals(20, serverInfo.get("max_players").getAsInt());
    }

    @Test
    void playerDataIsMissingBeforeTheFirstSaveAndTheFileAfter() throws Exception {
        startServer(runDirectory);
        // Nothing has been saved yet, so the route answers 404.
        assertEquals(404, request("GET", "/api/playerdata").statusCode());
        server.command("join Alice");
        server.command("leave Alice");

        HttpResponse<String> response = request("GET", "/api/playerdata");
        // The save runs on the tracker's own thread: wait until it has written the file.
        for (int tries = 0; !response.body().contains(uuid("Alice")) && tries < 50; tries++) {
            Thread.sleep(100);
            response = request("GET", "/api/playerdata");
        }
        assertEquals(200, response.statusCode());
        assertTrue(JsonParser.parseString(response.body()).getAsJsonObject().has(uuid("Alice")));
    }

    @Test
    void optionsAnswersCorsAndPostIsRefused() throws Exception {
        startServer(runDirectory);
        HttpResponse<String> options = request("OPTIONS", "/api/stats");
        assertEquals(204, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("GET, OPTIONS", options.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
        assertEquals(405, request("POST", "/api/stats").statusCode());
    }

    @Test
    void webServerRefusesPortsOutsideTheRange() {
        // 0 and 65536 each sit just past one end of the TCP port range 1 to 65535.
        assertThrows(IllegalArgumentException.class, () -> new WebServer(null, 0, null));
        assertThrows(IllegalArgumentException.class, () -> new WebServer(null, 65536, null));
    }

    @Test
    void formatTimeShowsHoursAndMinutes() {
        // A negative time shows as zero. 3725 s is 1 h plus 125 s, so 2 whole minutes with the
        // seconds dropped. 90000 s is 25 h, so hours do not wrap at a day.
        assertEquals("0h 00m", PlayerTimeTracker.formatTime(-5));
        assertEquals("1h 02m", PlayerTimeTracker.formatTime(3725));
        assertEquals("25h 00m", PlayerTimeTracker.formatTime(90000));
    }
}
