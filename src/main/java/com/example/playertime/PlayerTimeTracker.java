/*
 * Keeps each player's play time in memory, keyed by UUID, and saves it to a JSON file resolved
 * once from the server. A join stores the current epoch second in lastLogin. A leave turns the gap
 * into session seconds, adds them to the all-time total and to a 30-day and a 7-day rolling
 * window, resets lastLogin to 0 and queues a save of that one player. Every file write runs on one
 * single-thread executor, so writes happen one at a time in the order they were queued. Stats
 * readers add the open session of a player who is online right now.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class PlayerTimeTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    private final Path dataFile;
    /**
     * Having a single worker keeps the read-modify-write in saveAsync and the full rewrite in
     * writeAllData from overlapping on the same file.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The server thread, the save executor and stats readers all reach this map, which is why it
     * is concurrent.
     */
    private final Map<UUID, PlayerTimeData> playerData = new ConcurrentHashMap<>();

    public PlayerTimeTracker(MinecraftServer server) {
        this.server = server;
        this.dataFile = server.method_3831().resolve("player_time_data.json");
        // Loading runs inside the constructor, so the map is filled before any join or leave can
        // reach this instance.
        loadData();
    }

    public void onPlayerJoin(class_3222 player) {
        // A first-time player gets a zeroed record. A second join without a leave in between
        // overwrites the earlier start, and that earlier time is never counted.
        PlayerTimeData data = playerData.computeIfAbsent(player.method_5667(), uuid -> new PlayerTimeData());
        data.lastLogin = Instant.now().getEpochSecond();
        PlayerTimeMod.LOGGER.info("[在线时间] 玩家 {} 加入, 开始计时", player.method_5477().getString());
    }

    public void onPlayerLeave(class_3222 player) {
        PlayerTimeData data = playerData.get(player.method_5667());
        // A lastLogin of 0 means no session is open. A leave with no recorded start, for example
        // one after a load reset, adds nothing.
        if (data != null && data.lastLogin > 0) {
            long now = Instant.now().getEpochSecond();
            // For example, a join at 1000 and a leave at 4600 give 3600 seconds. The whole session
            // is stamped with the leave time, so it stays in a window until that window's length
            // has passed since the leave.
            long sessionTime = now - data.lastLogin;
            if (sessionTime > 0) {
                data.totalTime += sessionTime;
                data.rolling30Days.addPlayTime(now, sessionTime);
                data.rolling7Days.addPlayTime(now, sessionTime);
                PlayerTimeMod.LOGGER.info("[在线时间] 玩家 {} 离开, 会话时间 {} 秒, 总计时间 {}", player.method_5477().getString(), sessionTime, data.totalTime);
            } else {
                PlayerTimeMod.LOGGER.warn("[在线时间] 玩家 {} 离开, 但计算出的会话时间不正常 ({}), 可能是由于时间同步问题或快速重新连接导致", player.method_5477().getString(), sessionTime);
            }
            // This is cleared even when the session was not positive, so a later leave cannot
            // reuse a stale start.
            data.lastLogin = 0;
            // Only this player's key is rewritten in the file.
            saveAsync(player.method_5667());
        } else {
            PlayerTimeMod.LOGGER.warn("[在线时间] 玩家 {} 已离开，但上次登录时间为0或数据不存在，跳过会话时间计算。", player.method_5477().getString());
        }
    }

    public PlayerTimeStats getPlayerStats(UUID uuid) {
        PlayerTimeData data = playerData.get(uuid);
        // An unknown UUID returns null rather than zeroed stats, so callers must check.
        if (data == null) return null;
        
        long now = Instant.now().getEpochSecond();
        PlayerTimeStats stats = new PlayerTimeStats();
        stats.totalTime = data.totalTime;
        
        // An open session counts only while method_14602 finds the player. It is added to the
        // total but not to either window, because the windows only gain time on leave.
        if (data.lastLogin > 0 && server.method_3760().method_14602(uuid) != null) {
            long currentSessionTime = now - data.lastLogin;
            if (currentSessionTime > 0) {
                stats.totalTime += currentSessionTime;
            }
        }
        
        // Reading a window also prunes its expired entries.
        stats.last30Days = data.rolling30Days.getTotalTime(now);
        stats.last7Days = data.rolling7Days.getTotalTime(now);
        
        return stats;
    }

    public Map<String, String> getWhitelistedPlayerStats() {
        Map<String, String> stats = new LinkedHashMap<>();
        long now = Instant.now().getEpochSecond();

        Set<UUID> whitelistUuids = new HashSet<>();
        // Each whitelist name is turned into a UUID through method_3793. A name with no profile
        // found is skipped.
        for (String name : server.method_3760().method_14590().method_14636()) {
            server.method_3793().method_14515(name).ifPresent(profile -> whitelistUuids.add(profile.getId()));
        }

        // A player appears here only if they are whitelisted and have tracked data. Whitelisted
        // players who never joined are left out.
        playerData.forEach((uuid, data) -> {
            if (whitelistUuids.contains(uuid)) {
                // The result is keyed by name, so two UUIDs that resolve to the same name, such as
                // "Unknown", leave only the later one.
                String playerName = getPlayerName(uuid);
                long totalTime = data.totalTime;
                
                if (data.lastLogin > 0 && server.method_3760().method_14602(uuid) != null) {
                    long currentSessionTime = now - data.lastLogin;
                    if (currentSessionTime > 0) {
                        totalTime += currentSessionTime;
                    }
                }
                
                long last30DaysTime = data.rolling30Days.getTotalTime(now);
                long last7DaysTime = data.rolling7Days.getTotalTime(now);

                stats.put(playerName, PlayerTimeMod.getLocalizationManager().getString("playertime.stats.format",
                    formatTime(totalTime),
                    formatTime(last30DaysTime),
                    formatTime(last7DaysTime)));
            }
        });
        return stats;
    }

    /**
     * The online player's name is used first, then a profile lookup by UUID, and otherwise the
     * literal "Unknown".
     */
    public String getPlayerName(UUID uuid) {
        class_3222 player = server.method_3760().method_14602(uuid);
        if (player != null) {
            return player.method_5477().getString();
        }
        Optional<GameProfile> profile = server.method_3793().method_14512(uuid);
        if (profile.isPresent()) {
            return profile.get().getName();
        }
        return "Unknown";
    }

    private void loadData() {
        // On a first run the map simply starts empty.
        if (!Files.exists(dataFile)) {
            PlayerTimeMod.LOGGER.info("[在线时间] 数据文件未找到，跳过加载");
            return;
        }
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            JsonElement jsonElement = JsonParser.parseReader(reader);
            if (jsonElement != null && jsonElement.isJsonObject()) {
                JsonObject root = jsonElement.getAsJsonObject();
                int resetCount = 0;
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    // Each entry is parsed in its own try, so one bad key or value drops only that
                    // player.
                    try {
                        UUID uuid = UUID.fromString(entry.getKey());
                        PlayerTimeData data = GSON.fromJson(entry.getValue(), PlayerTimeData.class);
                        
                        // A stored positive lastLogin comes from a session that no leave closed.
                        // It is zeroed so the gap until now is not counted, which means that
                        // session's time is lost.
                        if (data.lastLogin > 0) {
                            PlayerTimeMod.LOGGER.warn("[在线时间] 在数据加载过程中发现玩家{}（UUID：{}）的最后登录时间大于0（{}）。将其重置为0。", getPlayerName(uuid), uuid, data.lastLogin);
                            data.lastLogin = 0L;
                            resetCount++;
                        }
                        playerData.put(uuid, data);
                    } catch (IllegalArgumentException e) {
                        PlayerTimeMod.LOGGER.error("[在线时间] I数据文件中的 UUID 格式无效: " + entry.getKey(), e);
                    } catch (JsonParseException e) {
                        PlayerTimeMod.LOGGER.error("[在线时间] 解析玩家数据失败(UUID: " + entry.getKey() + ")", e);
                    }
                }
                PlayerTimeMod.LOGGER.info("[在线时间] 成功加载了 {} 名玩家的数据，重置了 {} 名玩家的上次登录时间", playerData.size(), resetCount);
            } else {
                PlayerTimeMod.LOGGER.warn("[在线时间] 数据文件为空或格式错误，跳过加载");
            }
        } catch (IOException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取玩家在线时间数据文件", e);
        } catch (JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 玩家在线时间数据文件格式错误", e);
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 加载玩家在线时间数据时发生未知错误", e);
        }
    }

    public void saveAll() {
        // Runs on the save executor, after the saves already queued there, so its write never
        // interleaves with their read-modify-write passes on the file.
        try {
            executor.submit(this::writeAllData).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法保存所有玩家在线时间数据", e);
        }
    }

    private void writeAllData() {
        PlayerTimeMod.LOGGER.info("[在线时间] 开始保存所有玩家数据...");
        JsonObject root = new JsonObject();
        // Every in-memory record is written and the file is replaced whole, so keys present only
        // on disk are dropped.
        playerData.forEach((uuid, data) -> root.add(uuid.toString(), GSON.toJsonTree(data)));
        
        try (Writer writer = Files.newBufferedWriter(dataFile)) {
            GSON.toJson(root, writer);
            PlayerTimeMod.LOGGER.info("[在线时间] 所有玩家数据已成功保存");
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法保存所有玩家在线时间数据", e);
        }
    }

    private void saveAsync(UUID uuid) {
        // The file is read, this player's key is replaced, and the result is written back. Other
        // players' entries stay as they were on disk, not as they are in memory.
        executor.execute(() -> {
            // The record is fetched when the task runs, not when it was queued, so the newest
            // state is written.
            PlayerTimeData data = playerData.get(uuid);
            if (data == null) return;
            
            JsonObject root;
            try {
                if (Files.exists(dataFile)) {
                    try (Reader reader = Files.newBufferedReader(dataFile)) {
                        JsonElement jsonElement = JsonParser.parseReader(reader);
                        if (jsonElement != null && jsonElement.isJsonObject()) {
                            root = jsonElement.getAsJsonObject();
                        } else {
                            root = new JsonObject();
                        }
                    }
                } else {
                    root = new JsonObject();
                }
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 在异步保存期间无法读取数据文件，正在创建新对象", e);
                // After a failed read, the write below leaves a file holding only this player.
                root = new JsonObject();
            }
            
            root.add(uuid.toString(), GSON.toJsonTree(data));
            
            try (Writer writer = Files.newBufferedWriter(dataFile)) {
                GSON.toJson(root, writer);
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 无法异步保存玩家的在线时间数据 " + getPlayerName(uuid) + " (UUID: " + uuid + ")", e);
            }
        });
    }
    
    /**
     * Stops the save executor once its queued saves have finished, so its thread no longer keeps a
     * stopped server's process alive.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * For example, 3725 seconds gives "1h 02m". Leftover seconds are dropped and negative input
     * shows as "0h 00m".
     */
    public static String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        return String.format("%dh %02dm", hours, minutes);
    }

    /**
     * Gson reads and writes these fields directly, so the field names are the JSON keys, and each
     * window is stored with its day count and entries.
     */
    public static class PlayerTimeData {
        long totalTime = 0;
        long lastLogin = 0;
        RollingTimeWindow rolling30Days = new RollingTimeWindow(30);
        RollingTimeWindow rolling7Days = new RollingTimeWindow(7);
    }

    public static class PlayerTimeStats {
        public long totalTime;
        public long last30Days;
        public long last7Days;
    }

    private static class RollingTimeWindow {
        private final int days;
        // The web server's threads and the save executor read the entries while the server thread
        // adds them: iteration works on a snapshot, and cleanUp runs one call at a time.
        private final CopyOnWriteArrayList<TimeEntry> entries = new CopyOnWriteArrayList<>();

        public RollingTimeWindow(int days) {
            this.days = days;
        }

        public void addPlayTime(long timestamp, long seconds) {
            // Zero or negative time is ignored, so no empty entries build up.
            if (seconds <= 0) return;
            entries.add(new TimeEntry(timestamp, seconds));
            // Pruning stops at the first entry still inside the window. It therefore assumes
            // entries were added in non-decreasing time, as the leave path does with the current
            // time.
            cleanUp(timestamp);
        }

        public long getTotalTime(long currentTime) {
            cleanUp(currentTime);
            return entries.stream().mapToLong(e -> e.seconds).sum();
        }

        private synchronized void cleanUp(long currentTime) {
            // The product is computed in int before the subtraction; for 30 days it is 2,592,000
            // seconds. Entries strictly older than the cutoff are removed, and one exactly at it
            // is kept.
            long cutoff = currentTime - days * 24 * 60 * 60;
            while (!entries.isEmpty() && entries.get(0).timestamp < cutoff) {
                entries.remove(0);
            }
        }

        private static class TimeEntry {
            final long timestamp;
            final long seconds;

            TimeEntry(long timestamp, long seconds) {
                this.timestamp = timestamp;
                this.seconds = seconds;
            }
        }
    }

    public Map<UUID, PlayerTimeData> getPlayerData() {
        // The view cannot be changed through this map, but it reflects later changes, and the
        // records it returns can still be modified.
        return Collections.unmodifiableMap(playerData);
    }

    public Path getDataFile() {
        return dataFile;
    }
}
