// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerStartedEvent (plain, working).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus once the server has started and is about to tick. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
