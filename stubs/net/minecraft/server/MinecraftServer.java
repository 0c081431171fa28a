/*
 * Stand-in for Minecraft's dedicated server (net.minecraft.server.MinecraftServer), which no registry
 * we reach serves. It is not a game: it holds the run directory, the player list, the whitelist and
 * the user cache, runs the console's commands and the tasks other threads hand it as an Executor,
 * ticks 20 times a second, and fires Fabric API's events where a real server would.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final long TICK_NANOS = 50_000_000L;

    private final Path runDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    /** The run directory. */
    public Path method_3831() {
        return runDirectory;
    }

    /** The player manager. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** The user cache. */
    public class_3312 method_3793() {
        return userCache;
    }

    /** The game version. */
    public String method_3827() {
        return "1.21";
    }

    /** How many players are online. */
    public int method_3788() {
        return playerManager.method_14574();
    }

    /** The most players that may be online, the vanilla default. */
    public int method_3802() {
        return 20;
    }

    /** The average time of the recent ticks, in milliseconds. */
    public float method_54832() {
        return (float) (Arrays.stream(method_54835()).average().orElse(0) / 1_000_000.0);
    }

    /** The times of the recent ticks, in nanoseconds. */
    public long[] method_54835() {
        synchronized (tickTimes) {
            return Arrays.copyOf(tickTimes, Math.min(tickCount, tickTimes.length));
        }
    }

    /** The server has started: fires SERVER_STARTED. */
    public void start() {
        LOGGER.info("Done! Commands: whitelist add <name>, join <name>, leave <name>, stop");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Queues a console line for the next tick. */
    public void submit(String line) {
        execute(() -> LOGGER.info(command(line)));
    }

    /** Queues a task for the next tick, to run on the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Ticks 20 times a second, running the queued console lines and tasks, until stop. */
    public void runTicks() {
        while (running) {
            long start = System.nanoTime();
            for (Runnable task; running && (task = tasks.poll()) != null; ) {
                task.run();
            }
            long took = System.nanoTime() - start;
            synchronized (tickTimes) {
                tickTimes[tickCount++ % tickTimes.length] = took;
            }
            LockSupport.parkNanos(TICK_NANOS - took);
        }
    }

    /** The host's operations, one console line each; answers with a one-line message. */
    public String command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length == 3 && words[0].equals("whitelist") && words[1].equals("add")) {
            GameProfile profile = offlineProfile(words[2]);
            playerManager.method_14590().add(profile.getName());
            userCache.add(profile);
            return "Added " + profile.getName() + " to the whitelist";
        }
        if (words.length == 2 && words[0].equals("join")) {
            GameProfile profile = offlineProfile(words[1]);
            if (playerManager.method_14602(profile.getId()) != null) {
                return profile.getName() + " is already online";
            }
            class_3222 player = new class_3222(profile);
            userCache.add(profile);
            playerManager.method_14571().add(player);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, this);
            return profile.getName() + " joined the game";
        }
        if (words.length == 2 && words[0].equals("leave")) {
            class_3222 player = playerManager.method_14602(offlineProfile(words[1]).getId());
            if (player == null) {
                return words[1] + " is not online";
            }
            disconnect(player);
            return words[1] + " left the game";
        }
        if (words.length == 1 && words[0].equals("stop")) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            playerManager.method_14571().forEach(this::disconnect);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
            running = false;
            return "Server stopped";
        }
        return "Unknown command: " + line.trim() + " (whitelist add <name>, join <name>, leave <name>, stop)";
    }

    private void disconnect(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), this);
        playerManager.method_14571().remove(player);
    }

    /** The profile an offline-mode server gives a name. */
    private static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
