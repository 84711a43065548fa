// Stand-in for NeoForge 21.1's net.neoforged.neoforge.server.ServerLifecycleHooks (plain, working).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host: the launcher sets the server as it starts and null once it stopped. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
