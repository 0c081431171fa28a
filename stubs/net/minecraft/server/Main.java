/*
 * Stand-in for Minecraft's dedicated server start (net.minecraft.server.Main), which no registry we
 * reach serves. It plays the host's part: the loader starts the mod, the server starts and ticks on
 * its own thread, and standard input feeds the console, one command a line.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public class Main {
    /** The one argument is the run directory, else the current directory. */
    public static void main(String[] args) throws Exception {
        Path runDirectory = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Files.createDirectories(runDirectory);
        FabricLoaderImpl.INSTANCE.launch(runDirectory);
        MinecraftServer server = new MinecraftServer(runDirectory);
        server.start();

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.submit(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();

        Thread serverThread = new Thread(server::runTicks, "Server thread");
        serverThread.start();
        serverThread.join();
    }
}
