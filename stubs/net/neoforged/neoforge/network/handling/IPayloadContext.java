// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext (plain, working).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the delivery. */
public interface IPayloadContext {
    /** The receiving side's player: the sender's ServerPlayer on the server, the local player on the client. */
    Player player();

    /** Runs the work on the receiving side's next tick (handlers themselves run on delivery). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
