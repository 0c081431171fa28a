/*
 * Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244), which no registry we
 * reach serves: the connection that Fabric API's JOIN and DISCONNECT events hand to the mod.
 */
package net.minecraft;

public class class_3244 {
    private final class_3222 player;

    public class_3244(class_3222 player) {
        this.player = player;
    }

    /** The connection's player. */
    public class_3222 method_32311() {
        return player;
    }
}
