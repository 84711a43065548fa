// Stand-in for NeoForge 21.1's game launcher: loads the mod, runs an integrated server with one player (plain, working).
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The start: loads the mod as NeoForge does ({@link ModLoader}), opens the world in {@code <gameDir>/world} on an
 * integrated server with a flat overworld, logs the player {@value #PLAYER_NAME} in (as the single-player owner, an
 * operator), joins the client to it as single-player does, and ticks server and client 20 times a second, rendering
 * a frame each tick. Tests use {@link #start}, {@link #command}, {@link #tick}, {@link #minecraft} and
 * {@link #restart} in-process.
 */
public final class Launcher {
    public static final String PLAYER_NAME = "Dev";
    private static final long TICK_MILLIS = 50;
    /** The client: one a JVM, as the mod loads once. */
    private static Minecraft minecraft;

    private final Path gameDir;
    private MinecraftServer server;
    private ServerPlayer player;

    private Launcher(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Loads the mod (once a JVM, as the game does) and opens the world with the player logged in. */
    public static Launcher start(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        boolean first = minecraft == null;
        if (first) {
            minecraft = new Minecraft(); // as in the game, the client exists before the mods load
        }
        ModLoader.load(Dist.CLIENT, gameDir);
        if (first) {
            minecraft.loadClient(ModLoader.modBus());
        }
        Launcher game = new Launcher(gameDir);
        game.open();
        return game;
    }

    private void open() {
        if (minecraft.level != null) {
            minecraft.leaveWorld();
        }
        Path world = gameDir.resolve("world");
        ModLoader.loadServerConfigs(world);
        server = new MinecraftServer(world, DataPacks.load(), new Commands());
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.getAllLevels().forEach(level -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = server.logIn(PLAYER_NAME);
        server.getPlayerList().op(player.getGameProfile());
        minecraft.joinWorld(player.serverLevel(), player);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The client, joined to this world as the player. */
    public Minecraft minecraft() {
        return minecraft;
    }

    /** Runs a line typed in chat as the player's command (a leading '/' is optional). */
    public void command(String line) {
        server.getCommands().performPrefixedCommand(
                new CommandSourceStack(server, player, player.getPermissionLevel()), line);
    }

    /** Runs server and client for {@code ticks} ticks, a frame each; the client follows a respawned player. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            ServerPlayer current = server.getPlayerList().getPlayer(player.getUUID());
            if (current != null && current != player) {
                player = current;
                minecraft.respawn(current.serverLevel(), current);
            }
            minecraft.tick();
            minecraft.renderFrame(1.0F);
        }
    }

    /** Saves and stops the server. */
    public void stop() {
        minecraft.leaveWorld();
        server.stopServer();
        ModLoader.unloadServerConfigs();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Stops the server and opens the same world again, as quitting and reloading a single-player world. */
    public void restart() {
        stop();
        open();
    }

    public static void main(String[] args) throws InterruptedException {
        Launcher game = start(Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath());
        System.out.println("Zalvinex loaded; " + PLAYER_NAME + " joined the world. Type commands (/killstreak), or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // the input closed: stop as after "stop"
            }
            lines.add("stop");
        }, "Input");
        input.setDaemon(true);
        input.start();
        String shown = "";
        while (true) {
            long next = System.currentTimeMillis() + TICK_MILLIS;
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                if (line.strip().equals("stop")) {
                    game.stop();
                    return;
                }
                game.command(line.strip());
            }
            game.tick(1);
            shown = printScreen(shown);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Prints the open screen and the text it draws when they changed; returns what is shown now. */
    private static String printScreen(String shown) {
        String now = "";
        if (minecraft.screen != null) {
            GuiGraphics screenOnly = new GuiGraphics(minecraft);
            minecraft.screen.render(screenOnly, -1, -1, 1.0F);
            now = minecraft.screen.getTitle().getString() + "\n  " + String.join("\n  ", screenOnly.drawnText);
        }
        if (!now.equals(shown)) {
            System.out.println(now.isEmpty() ? "[screen] closed" : "[screen] " + now);
        }
        return now;
    }
}
