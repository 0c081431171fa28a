/*
 * Stand-in for Fabric Loader's ModInitializer, which no registry we reach serves: the "main"
 * entrypoint that the loader runs at start.
 */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
