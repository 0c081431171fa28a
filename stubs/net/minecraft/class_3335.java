/*
 * Stand-in for Minecraft's Whitelist (intermediary class_3335), which no registry we reach serves:
 * the whitelisted names, safe to read from the web server's threads.
 */
package net.minecraft;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class class_3335 {
    private final Set<String> names = new CopyOnWriteArraySet<>();

    public void add(String name) {
        names.add(name);
    }

    /** The whitelisted names. */
    public String[] method_14636() {
        return names.toArray(new String[0]);
    }
}
