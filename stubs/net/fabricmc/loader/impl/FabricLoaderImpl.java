/*
 * Stand-in for Fabric Loader's own start, which no registry we reach serves. It finds the mod by the
 * fabric.mod.json on the class path, runs each "main" entrypoint that file names, and answers the
 * mod's FabricLoader calls.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir;
    private Path modRoot;
    private String modId;

    private FabricLoaderImpl() {
    }

    /** The loader's part of a start: runs the main entrypoints of the mod on the class path. */
    public void launch(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        modRoot = Path.of(FabricLoaderImpl.class.getClassLoader().getResource("fabric.mod.json").toURI()).getParent();
        JsonObject modJson = JsonParser.parseString(Files.readString(modRoot.resolve("fabric.mod.json"))).getAsJsonObject();
        modId = modJson.get("id").getAsString();
        for (JsonElement entrypoint : modJson.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
        }
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        if (!id.equals(modId)) {
            return Optional.empty();
        }
        return Optional.of(file -> Optional.of(modRoot.resolve(file)).filter(Files::isRegularFile));
    }
}
