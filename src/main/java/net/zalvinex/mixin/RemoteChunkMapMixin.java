/*
 * Hooks three points of the server's chunk tracking so that they ask RemoteViewSubscriptions
 * instead of reading the player's own position: the view distance, the chunk that tracking is
 * centred on, and the chunk used when a player moves.
 */
package net.zalvinex.mixin;

import net.zalvinex.universal.RemoteViewSubscriptions;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Chunk tracking follows a remote view: its radius, its center and the chunk the player's moves count from. */
@Mixin(ChunkMap.class)
public abstract class RemoteChunkMapMixin {
    @Inject(method = "getPlayerViewDistance", at = @At("RETURN"), cancellable = true)
    private void zalvinex$remoteDistance(ServerPlayer player, CallbackInfoReturnable<Integer> result) {
        // Runs after vanilla has computed the distance and passes that value in, so
        // RemoteViewSubscriptions can keep it or replace it.
        result.setReturnValue(RemoteViewSubscriptions.viewDistance(player, result.getReturnValue()));
    }

    @Redirect(method = "updateChunkTracking", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;chunkPosition()Lnet/minecraft/world/level/ChunkPos;"))
    private ChunkPos zalvinex$remoteOrigin(ServerPlayer player) {
        // Replaces the chunkPosition() call inside updateChunkTracking, so the set of chunks sent
        // is centred on the returned chunk.
        return RemoteViewSubscriptions.chunkOrigin(player);
    }

    @Redirect(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;chunkPosition()Lnet/minecraft/world/level/ChunkPos;"))
    private ChunkPos zalvinex$remotePriority(ServerPlayer player) {
        // Replaces the chunkPosition() call inside move with the chunk that
        // RemoteViewSubscriptions gives for this player.
        return RemoteViewSubscriptions.chunkPriority(player);
    }
}
