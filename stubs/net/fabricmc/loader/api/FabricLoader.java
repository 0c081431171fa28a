/*
 * Stand-in for Fabric Loader's FabricLoader, which no registry we reach serves. Like the real one it
 * is an interface; FabricLoaderImpl does the work.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** config/ in the run directory. */
    Path getConfigDir();

    /** The loaded mod with this id, empty for any other id. */
    Optional<ModContainer> getModContainer(String id);
}
