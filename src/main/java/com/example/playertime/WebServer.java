/*
 * Runs an embedded JDK HTTP server beside a running MinecraftServer, serving read-only JSON
 * endpoints and static web files bundled in the playertime mod. The constructor binds the port and
 * registers every context. start() then begins serving, and stop() tears down both the listener
 * and the shared four-thread pool that runs every handler. Each API handler follows the same
 * sequence: add CORS headers, answer OPTIONS with 204, reject non-GET with 405, build a Gson tree
 * and send it through sendResponse, turning any exception into a 500. Online-player lists are
 * copied on minecraftServer acting as an Executor, while time data comes from the shared
 * PlayerTimeTracker.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.server.MinecraftServer;

public class WebServer {
    private final HttpServer server;
    private final PlayerTimeTracker timeTracker;
    /**
     * Gson instances are thread-safe, so one pretty-printing instance is shared by all handler
     * threads, and every JSON reply comes out indented and multi-line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Handler pool shared by every context: at most four requests are processed at once and
     * further ones queue. It is handed to the server at the end of setupContexts and shut down in
     * stop().
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Used both to read player and server state and as the Executor on which online-player lists
     * are snapshotted.
     */
    private final MinecraftServer minecraftServer;

    // MIME类型映射
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(
        Map.entry("html", "text/html"),
        Map.entry("css", "text/css"),
        Map.entry("js", "application/javascript"),
        Map.entry("json", "application/json"),
        Map.entry("png", "image/png"),
        Map.entry("jpg", "image/jpeg"),
        Map.entry("jpeg", "image/jpeg"),
        Map.entry("gif", "image/gif"),
        Map.entry("svg", "image/svg+xml"),
        Map.entry("woff", "application/font-woff"),
        Map.entry("woff2", "application/font-woff2"),
        Map.entry("ttf", "application/font-sfnt"),
        Map.entry("eot", "application/vnd.ms-fontobject")
    );

    /**
     * Throws IllegalArgumentException for ports outside 1 to 65535 before anything is bound, and
     * IOException if HttpServer.create cannot bind, for example when the port is already taken.
     * The server does not accept requests until start() is called.
     */
    public WebServer(PlayerTimeTracker timeTracker, int port, MinecraftServer minecraftServer) throws IOException {
        this.minecraftServer = minecraftServer;
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid port number: " + port);
        }
        this.timeTracker = timeTracker;
        // Binds all local interfaces on the given port; a backlog of 0 tells the JDK to use its
        // system default queue length.
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        // Contexts and the executor must be registered before start(), which is why this runs
        // inside the constructor.
        setupContexts();
    }

    /**
     * Registers one handler per path prefix. HttpServer routes each request to the context with
     * the longest matching prefix, so "/" only receives paths that no /api/... context claims:
     * /api/stats goes to the stats handler, while /app.js falls through to static files.
     */
    private void setupContexts() {
        // API endpoint for player stats
        server.createContext("/api/stats", exchange -> {
            // CORS headers go first because headers must be set before sendResponseHeaders commits
            // them, and the OPTIONS preflight reply needs them too.
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                // A length of -1 declares that there is no response body, so the preflight reply
                // is complete without writing to the stream.
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            // Any method other than GET or OPTIONS, such as POST or HEAD, gets a 405 with a
            // text/plain body.
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                // 获取所有白名单玩家的时间统计
                Map<String, String> stats = timeTracker.getWhitelistedPlayerStats();
                // The Map<String, String> serializes as one flat JSON object whose property names
                // are the map's keys and whose values are its strings.
                String response = GSON.toJson(stats);
                // Encoding explicitly as UTF-8 makes the byte count sent as the length match what
                // is written.
                sendResponse(exchange, 200, response.getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to get stats data", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Language file endpoint
        server.createContext("/api/lang", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                // Builds a path inside the mod's resources: a configured language of zh_cn gives
                // assets/playertime/lang/zh_cn.json.
                String langCode = PlayerTimeMod.getConfig().getLanguage();
                String resourcePath = String.format("assets/playertime/lang/%s.json", langCode);

                // Use FabricLoader to get the InputStream
                String configuredResourcePath = resourcePath; // Need a final variable for the lambda
                // Resolves the path through the playertime mod container. An absent container, a
                // missing path or a failure while opening the URL all collapse to null, which
                // triggers the en_us fallback below.
                InputStream is = FabricLoader.getInstance().getModContainer("playertime")
                        .flatMap(container -> container.findPath(configuredResourcePath))
                        .map(path -> {
                            try {
                                return path.toUri().toURL().openStream();
                            } catch (Exception e) {
                                // Return null to try default
                                return null;
                            }
                        })
                        .orElse(null);

                // Fallback order is the configured language, then en_us. Only when both fail does
                // the client get a 500 with a plain-text body.
                if (is == null) {
                    // Configured language file not found, try default
                    langCode = "en_us";
                    resourcePath = String.format("assets/playertime/lang/%s.json", langCode);
                    String finalResourcePath = resourcePath; // Re-assign final variable for lambda
                    is = FabricLoader.getInstance().getModContainer("playertime")
                            .flatMap(container -> container.findPath(finalResourcePath))
                            .map(path -> {
                                try {
                                    return path.toUri().toURL().openStream();
                                } catch (Exception e) {
                                    // Return null to indicate failure
                                    return null;
                                }
                            })
                            .orElse(null);

                    if (is == null) {
                        // Default language file also not found
                        PlayerTimeMod.LOGGER.error("[PlayerTime] Default language file (en_us.json) not found!");
                        sendResponse(exchange, 500, "Language file not found");
                        return;
                    } else {
                        // The language is read from config again here because langCode has already
                        // been overwritten with en_us.
                        PlayerTimeMod.LOGGER.warn("[PlayerTime] Configured language file ({}.json) not found, using default (en_us.json).", PlayerTimeMod.getConfig().getLanguage());
                    }
                }

                // Read the stream into a byte array using ByteArrayOutputStream
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                // Copies the resource into memory in 1024-byte chunks so the exact byte count is
                // known before sendResponseHeaders, which needs the length up front.
                byte[] data = new byte[1024]; // Read in chunks
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                is.close(); // Close the input stream

                // The file's bytes are sent unchanged, so the JSON keeps its own encoding.
                sendResponse(exchange, 200, buffer.toByteArray(), "application/json");
                PlayerTimeMod.LOGGER.debug("[PlayerTime] Served language file: {}", resourcePath);

            } catch (IOException e) {
                 // Read failures from the stream end here; anything else, such as a runtime error
                 // from FabricLoader, falls to the generic handler below.
                 PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to read language file", e);
                 sendResponse(exchange, 500, "Error reading language file");
            } catch (Exception e) { // Catch other potential exceptions during loading path
                 PlayerTimeMod.LOGGER.error("[PlayerTime] An unknown error occurred while processing language request", e);
                 sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // 静态资源处理器
        server.createContext("/", exchange -> {
            try {
                // getPath returns the decoded path without the query string, so /index.html?v=2
                // looks up index.html. Unlike the API contexts, this handler adds no CORS headers
                // and does not branch on the request method.
                String requestPath = exchange.getRequestURI().getPath();

                // 拒绝包含上级目录的路径
                if (requestPath.contains("..")) {
                    // Any path containing two consecutive dots is answered as not found, including
                    // names like a..b.js that merely contain the sequence.
                    sendResponse(exchange, 404, "Not Found");
                    return;
                }

                String resourceFileName;

                // 如果是根路径，使用index.html
                if (requestPath.equals("/")) {
                    resourceFileName = "index.html";
                } else {
                    // 取最后一个/之后的文件名
                    resourceFileName = requestPath.substring(requestPath.lastIndexOf('/') + 1);
                }

                // 构造资源路径
                String resourcePath = "assets/playertime/web" + requestPath;
                // resourcePath keeps the full request path, including subdirectories, while
                // resourceFileName only drives the content type. For /css/site.css the lookup is
                // assets/playertime/web/css/site.css and the name is site.css. For / the lookup
                // becomes assets/playertime/web/index.html.
                if (requestPath.equals("/")) {
                    resourcePath = resourcePath + resourceFileName;
                }

                // 读取资源文件 using FabricLoader
                String finalResourcePath = resourcePath; // Need a final variable for the lambda
                InputStream is = FabricLoader.getInstance().getModContainer("playertime")
                        .flatMap(container -> container.findPath(finalResourcePath))
                        .map(path -> {
                            try {
                                return path.toUri().toURL().openStream();
                            } catch (Exception e) {
                                return null;
                            }
                        })
                        .orElse(null);


                // A missing resource and a failure to open it both land here as a 404.
                if (is == null) {
                    PlayerTimeMod.LOGGER.warn("[PlayerTime] Static resource not found: {}", resourcePath);
                    sendResponse(exchange, 404, "Not Found");
                    return;
                }

                String extension = "";
                int dotIndex = resourceFileName.lastIndexOf('.');
                 // The bounds skip names with a leading or trailing dot, such as .htaccess or
                 // file., which keep an empty extension.
                 if (dotIndex > 0 && dotIndex < resourceFileName.length() - 1) {
                    extension = resourceFileName.substring(dotIndex + 1).toLowerCase();
                 }
                // The lookup ignores case because the extension was lowercased, so LOGO.PNG maps
                // to image/png. Unknown or empty extensions fall back to application/octet-stream.
                String contentType = MIME_TYPES.getOrDefault(extension, "application/octet-stream");

                // Read the stream into a byte array using ByteArrayOutputStream
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[1024]; // Read in chunks
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                is.close(); // Close the input stream

                sendResponse(exchange, 200, buffer.toByteArray(), contentType);
                PlayerTimeMod.LOGGER.debug("[PlayerTime] Served static file: {}", resourcePath);
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to serve static resource", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // API endpoint for widget data
        server.createContext("/api/widget-data", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                // 获取在线玩家数
                class_3324 playerManager = minecraftServer.method_3760();
                
                // 获取白名单玩家数据
                JsonObject response = new JsonObject();
                // The count comes straight from method_14574 on the player manager, separately
                // from the snapshot of players taken below.
                response.addProperty("onlineCount", playerManager.method_14574());
                
                // 获取在线白名单玩家
                JsonArray whitelistPlayers = new JsonArray();
                // Filled from the names listed by method_14590().method_14636(), each resolved
                // through method_3793().method_14515. Names that resolve to no profile are left
                // out, so they never match an online player or a tracked entry.
                Set<UUID> whitelistUuids = new HashSet<>();
                
                // 获取白名单UUID集合
                for (String name : playerManager.method_14590().method_14636()) {
                    minecraftServer.method_3793().method_14515(name).ifPresent(profile -> {
                        whitelistUuids.add(profile.getId());
                    });
                }
                
                // 获取在线白名单玩家信息
                for (class_3222 player : CompletableFuture.supplyAsync(() -> List.copyOf(playerManager.method_14571()), minecraftServer).get()) {
                    // A player from the snapshot is listed only when its UUID is in whitelistUuids
                    // and the tracker has stats for it. A player with no stats yet is skipped
                    // rather than shown with zero time.
                    UUID uuid = player.method_5667();
                    if (whitelistUuids.contains(uuid)) {
                        PlayerTimeTracker.PlayerTimeStats stats = timeTracker.getPlayerStats(uuid);
                        if (stats != null) {
                            JsonObject playerJson = new JsonObject();
                            playerJson.addProperty("name", player.method_5477().getString());
                            playerJson.addProperty("time", PlayerTimeTracker.formatTime(stats.totalTime));
                            whitelistPlayers.add(playerJson);
                        }
                    }
                }
                
                response.add("whitelistPlayers", whitelistPlayers);
                
                // 获取累计游玩时间前三名白名单玩家
                JsonArray topPlayers = new JsonArray();
                // Ranks every tracked entry in whitelistUuids, online or not, by totalTime with
                // the largest first (b is compared to a), and keeps three. Totals of 500, 900, 100
                // and 700 give 900, 700, 500; with fewer than three matches the array is just
                // shorter.
                timeTracker.getPlayerData().entrySet().stream()
                    .filter(entry -> whitelistUuids.contains(entry.getKey()))
                    .sorted((a, b) -> Long.compare(b.getValue().totalTime, a.getValue().totalTime))
                    .limit(3)
                    .forEach(entry -> {
                        JsonObject playerJson = new JsonObject();
                        // Names come from the tracker rather than a live player object because
                        // ranked players may be offline.
                        playerJson.addProperty("name", timeTracker.getPlayerName(entry.getKey()));
                        playerJson.addProperty("time", PlayerTimeTracker.formatTime(entry.getValue().totalTime));
                        topPlayers.add(playerJson);
                    });
                
                response.add("topPlayers", topPlayers);
                // Milliseconds since the Unix epoch at the moment the reply is built.
                response.addProperty("timestamp", System.currentTimeMillis());
                
                sendResponse(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to get widget data", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // API endpoint for online players list
        server.createContext("/api/online-players", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                class_3324 playerManager = minecraftServer.method_3760();
                JsonObject response = new JsonObject();
                
                // 获取白名单UUID集合
                Set<UUID> whitelistUuids = new HashSet<>();
                for (String name : playerManager.method_14590().method_14636()) {
                    minecraftServer.method_3793().method_14515(name).ifPresent(profile -> {
                        whitelistUuids.add(profile.getId());
                    });
                }
                
                // 分别存储白名单和非白名单玩家
                JsonArray whitelistedPlayers = new JsonArray();
                JsonArray nonWhitelistedPlayers = new JsonArray();
                
                // 获取所有在线玩家
                for (class_3222 player : CompletableFuture.supplyAsync(() -> List.copyOf(playerManager.method_14571()), minecraftServer).get()) {
                    UUID uuid = player.method_5667();
                    JsonObject playerJson = new JsonObject();
                    playerJson.addProperty("name", player.method_5477().getString());
                    playerJson.addProperty("uuid", uuid.toString());
                    
                    // Every online player lands in exactly one of the two arrays, with the same
                    // name and uuid fields either way.
                    if (whitelistUuids.contains(uuid)) {
                        whitelistedPlayers.add(playerJson);
                    } else {
                        nonWhitelistedPlayers.add(playerJson);
                    }
                }
                
                // 将两个数组添加到响应对象中
                response.add("whitelisted", whitelistedPlayers);
                response.add("non_whitelisted", nonWhitelistedPlayers);
                
                sendResponse(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to get online players list", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // API endpoint for player count statistics
        server.createContext("/api/player-count", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                class_3324 playerManager = minecraftServer.method_3760();
                JsonObject response = new JsonObject();
                
                // 获取白名单UUID集合
                Set<UUID> whitelistUuids = new HashSet<>();
                for (String name : playerManager.method_14590().method_14636()) {
                    minecraftServer.method_3793().method_14515(name).ifPresent(profile -> {
                        whitelistUuids.add(profile.getId());
                    });
                }
                
                // 计算白名单和非白名单玩家数量
                int whitelistedCount = 0;
                int nonWhitelistedCount = 0;
                
                // Both counts come from the same snapshot, so whitelisted plus non_whitelisted
                // always equals the number of players in that copy.
                for (class_3222 player : CompletableFuture.supplyAsync(() -> List.copyOf(playerManager.method_14571()), minecraftServer).get()) {
                    UUID uuid = player.method_5667();
                    if (whitelistUuids.contains(uuid)) {
                        whitelistedCount++;
                    } else {
                        nonWhitelistedCount++;
                    }
                }
                
                // 添加统计信息
                response.addProperty("total", playerManager.method_14574());
                // Unlike these two counts, total was read from method_14574 directly, not derived
                // from the snapshot.
                response.addProperty("whitelisted", whitelistedCount);
                response.addProperty("non_whitelisted", nonWhitelistedCount);
                
                sendResponse(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to get player count", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // API endpoint for whitelist
        server.createContext("/api/whitelist", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                class_3324 playerManager = minecraftServer.method_3760();
                JsonArray whitelist = new JsonArray();
                
                // Each listed name yields one entry, in the order method_14636 returns them,
                // whether or not it resolves to a profile.
                for (String name : playerManager.method_14590().method_14636()) {
                    JsonObject player = new JsonObject();
                    player.addProperty("name", name);
                    
                    // Get UUID if available
                    Optional<GameProfile> profile = minecraftServer.method_3793().method_14515(name);
                    // Only resolved names get a uuid field. online is true when method_14602
                    // returns a non-null player for that id.
                    if (profile.isPresent()) {
                        player.addProperty("uuid", profile.get().getId().toString());
                        // Check if player is currently online
                        class_3222 onlinePlayer = playerManager.method_14602(profile.get().getId());
                        player.addProperty("online", onlinePlayer != null);
                    } else {
                        // An unresolved name cannot be matched to a player, so it is reported
                        // offline and the uuid key is omitted entirely.
                        player.addProperty("online", false);
                    }
                    
                    whitelist.add(player);
                }
                
                sendResponse(exchange, 200, GSON.toJson(whitelist).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to get whitelist", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // API endpoint for server status
        server.createContext("/api/server-status", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                Runtime runtime = Runtime.getRuntime();
                JsonObject status = new JsonObject();
                
                // Memory information
                long maxMemory = runtime.maxMemory();
                long totalMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                // Used memory is what the JVM has reserved minus its free part: a total of 2048
                // MiB with 512 MiB free gives 1536 MiB used.
                long usedMemory = totalMemory - freeMemory;
                
                JsonObject memory = new JsonObject();
                memory.addProperty("max", maxMemory);
                memory.addProperty("total", totalMemory);
                memory.addProperty("used", usedMemory);
                memory.addProperty("free", freeMemory);
                // The percentage is taken against maxMemory, the heap ceiling, not against
                // totalMemory: 1536 MiB used of a 4096 MiB maximum reports 37.5.
                memory.addProperty("usage_percentage", (double)usedMemory / maxMemory * 100);
                status.add("memory", memory);
                
                // CPU information
                status.addProperty("available_processors", runtime.availableProcessors());
                
                // System information
                long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
                // The runtime MXBean reports JVM uptime in milliseconds, sent both raw and as
                // formatted text.
                status.addProperty("uptime", uptime);
                status.addProperty("uptime_formatted", formatUptime(uptime));
                
                // Disk information
                File diskPartition = new File(".");
                // Disk figures describe the partition holding the process working directory, since
                // File(".") resolves relative to it.
                long totalSpace = diskPartition.getTotalSpace();
                long freeSpace = diskPartition.getFreeSpace();
                long usableSpace = diskPartition.getUsableSpace();
                
                JsonObject disk = new JsonObject();
                disk.addProperty("total", totalSpace);
                disk.addProperty("free", freeSpace);
                disk.addProperty("usable", usableSpace);
                // Usage counts everything that is not free, including space this JVM cannot use: a
                // total of 100 GB with 25 GB free gives 75.0.
                disk.addProperty("usage_percentage", (double)(totalSpace - freeSpace) / totalSpace * 100);
                status.add("disk", disk);
                
                // Server information
                JsonObject serverInfo = new JsonObject();
                serverInfo.addProperty("version", minecraftServer.method_3827());
                serverInfo.addProperty("player_count", minecraftServer.method_3788());
                serverInfo.addProperty("max_players", minecraftServer.method_3802());
                serverInfo.addProperty("average_tick_time_ms", minecraftServer.method_54832());
                long[] tickTimes = minecraftServer.method_54835(); // Raw tick times (nanoseconds)
                // When the array is null or empty, both recent_* fields are left out of the reply
                // rather than sent as zero.
                if (tickTimes != null && tickTimes.length > 0) {
                    // Averages the whole array, not only the samples sent below: entries of
                    // 50_000_000 and 30_000_000 average to 40.0 ms.
                    double averageNs = Arrays.stream(tickTimes).average().orElse(0.0);
                    serverInfo.addProperty("recent_avg_tick_time_ms", averageNs / 1_000_000.0); // Convert ns to ms

                    // Include up to the first 10 tick samples in ms
                    JsonArray recentTicks = new JsonArray();
                    // Takes indices 0 through 9 in array order, or fewer when the array is
                    // shorter.
                    int sampleCount = Math.min(10, tickTimes.length);
                    for (int i = 0; i < sampleCount; i++) {
                        recentTicks.add(tickTimes[i] / 1_000_000.0);
                    }
                    serverInfo.add("recent_tick_samples_ms", recentTicks);
                }
                status.add("server", serverInfo);

                sendResponse(exchange, 200, GSON.toJson(status).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Failed to get server status", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Player data file endpoint
        server.createContext("/api/playerdata", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            // Serves the tracker's data file byte for byte, labeled application/json, so clients
            // see exactly what the tracker wrote.
            try {
                // Get the path to the player data file from the PlayerTimeTracker
                Path dataFile = timeTracker.getDataFile();
                
                // Check if the file exists
                if (!Files.exists(dataFile)) {
                    // A file that disappears between this check and the read surfaces as an
                    // IOException and a 500 rather than a 404.
                    PlayerTimeMod.LOGGER.warn("[PlayerTime] Player data file not found: {}", dataFile);
                    sendResponse(exchange, 404, "Data file not found");
                    return;
                }
                
                // Read the file content
                byte[] fileContent = Files.readAllBytes(dataFile);
                
                // Send the file content as the response
                sendResponse(exchange, 200, fileContent, "application/json");
                PlayerTimeMod.LOGGER.debug("[PlayerTime] Successfully served player data file {}", dataFile);
            } catch (IOException e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] Error reading player data file", e);
                sendResponse(exchange, 500, "Error reading data file");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[PlayerTime] An unknown error occurred while processing player data file request", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // The executor has to be set before start(); every context's handler then runs on one of
        // the pool's four threads.
        server.setExecutor(executor);
    }

    /**
     * Lets any origin call GET and OPTIONS with a Content-Type header. Headers are appended with
     * add, and each API handler calls this exactly once, before any response header is sent.
     */
    private void handleCors(HttpExchange exchange) {
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, OPTIONS");
        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
    }

    /**
     * Plain-text variant used for every error body, such as "Not Found"; the string is encoded as
     * UTF-8.
     */
    private void sendResponse(HttpExchange exchange, int code, String response) throws IOException {
        sendResponse(exchange, code, response.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private void sendResponse(HttpExchange exchange, int code, byte[] response, String contentType) throws IOException {
        // set replaces any Content-Type already present rather than adding a second one.
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A positive length is sent as a fixed Content-Length. For an empty array the JDK treats 0
        // as chunked, and closing the stream then ends the body.
        exchange.sendResponseHeaders(code, response.length);
        // Closing the response body through try-with-resources completes the exchange, so callers
        // must not write to it after this returns.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(response);
        }
    }

    /**
     * Begins accepting connections on the port bound in the constructor. Handlers run on the
     * executor, not on the caller's thread, so this returns right away.
     */
    public void start() {
        server.start();
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for in-flight exchanges to finish.
        server.stop(0);
        // 中断仍在等待服务器线程复制在线玩家列表的请求, 服务器停止后那些任务不会再运行
        executor.shutdownNow();
    }

    // Utility method to format uptime
    private String formatUptime(long millis) {
        // Breaks milliseconds into whole days, hours, minutes and seconds, dropping the sub-second
        // rest. For 90061000 ms, 90061 s gives 1 day, the 3661 s left give 1 hour, and the last 61
        // s give 1 minute and 1 second.
        long seconds = millis / 1000;
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        // Days are unpadded and unbounded while the other parts are always two digits, so the
        // example prints 1天 01小时 01分钟 01秒.
        return String.format("%d天 %02d小时 %02d分钟 %02d秒", days, hours, minutes, seconds);
    }
}
