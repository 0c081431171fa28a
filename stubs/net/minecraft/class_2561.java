/*
 * Stand-in for Minecraft's Text (intermediary class_2561), which no registry we reach serves. Like
 * the real one it is an interface; the mod only reads it as a plain string.
 */
package net.minecraft;

public interface class_2561 {
    String getString();
}
