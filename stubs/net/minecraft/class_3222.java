/*
 * Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222), which no registry we reach
 * serves: a connected player with its profile's UUID and name.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class class_3222 {
    private final GameProfile profile;

    public class_3222(GameProfile profile) {
        this.profile = profile;
    }

    /** The player's UUID. */
    public UUID method_5667() {
        return profile.getId();
    }

    /** The player's name. */
    public class_2561 method_5477() {
        return profile::getName;
    }
}
