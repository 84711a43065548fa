// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf (plain, working).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A buffer that also knows the game's registries (kept for payloads that encode registry entries). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
    }
}
