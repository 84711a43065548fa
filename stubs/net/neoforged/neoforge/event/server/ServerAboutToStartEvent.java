// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerAboutToStartEvent (plain, working).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus before the levels are created (server configs are loaded just before). */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
