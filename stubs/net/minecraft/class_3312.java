/*
 * Stand-in for Minecraft's UserCache (intermediary class_3312), which no registry we reach serves:
 * the profiles the server has seen, found by name (ignoring case) or by UUID.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3312 {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    /** The profile with this name. */
    public Optional<GameProfile> method_14515(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    /** The profile with this UUID. */
    public Optional<GameProfile> method_14512(UUID uuid) {
        return Optional.ofNullable(byId.get(uuid));
    }
}
