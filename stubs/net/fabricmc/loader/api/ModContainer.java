/*
 * Stand-in for Fabric Loader's ModContainer, which no registry we reach serves: a loaded mod and the
 * files under its root.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface ModContainer {
    /** The file at this path under the mod's root, empty when it is not there. */
    Optional<Path> findPath(String file);
}
