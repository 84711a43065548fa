// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (plain, working).
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: its UUID and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * Null id or name is stored here as given, unlike authlib, which rejects a null id or name.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GameProfile profile && profile.id.equals(id) && profile.name.equals(name);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
