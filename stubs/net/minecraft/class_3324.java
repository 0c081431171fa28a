/*
 * Stand-in for Minecraft's PlayerManager (intermediary class_3324), which no registry we reach
 * serves: the online players and the whitelist, safe to read from the web server's threads.
 */
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_3335 whitelist = new class_3335();

    /** The online player with this UUID, or null. */
    public class_3222 method_14602(UUID uuid) {
        return players.stream().filter(player -> player.method_5667().equals(uuid)).findFirst().orElse(null);
    }

    /** The whitelist. */
    public class_3335 method_14590() {
        return whitelist;
    }

    /** How many players are online. */
    public int method_14574() {
        return players.size();
    }

    /** The online players. */
    public List<class_3222> method_14571() {
        return players;
    }
}
