/*
 * Exposes private members of the server's ChunkMap through Mixin-generated methods: re-running one
 * player's chunk tracking, reading that player's view distance, and reading the server-wide view
 * distance field.
 */
package net.zalvinex.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface RemoteChunkMapAccess {
    @Invoker("updateChunkTracking") void killstreak$updateChunkTracking(ServerPlayer player);
    @Invoker("getPlayerViewDistance") int killstreak$getPlayerViewDistance(ServerPlayer player);
    @Accessor("serverViewDistance") int killstreak$serverViewDistance();
}
