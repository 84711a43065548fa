// Stand-in host: payload registrations and delivery (through each payload's STREAM_CODEC and a netty buffer).
package host;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JVM holds both sides, as in single-player. A payload sent either way is written through its
 * registered STREAM_CODEC into a {@link RegistryFriendlyByteBuf} over {@code Unpooled.buffer()}, read
 * back, and handed at once to the receiving side's handler; work the handler enqueues runs when that
 * side calls {@link #runQueued(boolean)} on its next tick.
 */
public final class Network {
    private static final Logger LOGGER = LoggerFactory.getLogger("host.Network");

    /** One registered payload kind of one direction. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    /** A payload the server sent to a player (the decoded copy when its kind is registered). */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Queue<Runnable> SERVER_WORK = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();

    private static final int SENT_KEPT = 4096;

    /** The payloads last sent to players (up to 4096), oldest first; tests read it, also when no client runs. */
    public static final List<Sent> sentToClient = Collections.synchronizedList(new ArrayList<>());

    /**
     * The client's local player while a client runs (set by the client launcher), else null: then
     * client-bound handlers get the receiving ServerPlayer as their context player.
     */
    public static volatile Supplier<Player> clientPlayer;

    private Network() {
    }

    /** Called by PayloadRegistrar.playToServer / playToClient. */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        Map<ResourceLocation, Registration<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.putIfAbsent(type.id(), new Registration<>(type, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered "
                    + (toServer ? "to the server" : "to the client"));
        }
    }

    /** Whether the client side has a handler for this channel. */
    public static boolean hasClientChannel(ResourceLocation id) {
        return TO_CLIENT.containsKey(id);
    }

    /** Server to client: records the payload and delivers it to the client handler when one is registered. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = TO_CLIENT.get(payload.type().id());
        if (registration == null) {
            record(new Sent(player, payload));
            return;
        }
        Supplier<Player> client = clientPlayer;
        Player receiver = client != null ? client.get() : player;
        if (receiver == null || !receiver.getUUID().equals(player.getUUID())) {
            record(new Sent(player, payload)); // another player's client: none runs in this JVM
            return;
        }
        CustomPacketPayload copy = deliver(registration, payload, player, receiver, CLIENT_WORK);
        record(new Sent(player, copy));
    }

    /**
     * Server to client, a vanilla packet: while a client plays as this player, its connection handles it on the
     * client's next tick (dropped if that connection closed meanwhile).
     */
    public static void toClient(ServerPlayer player, Packet<?> packet) {
        Supplier<Player> client = clientPlayer;
        if (client != null && client.get() instanceof LocalPlayer local && local.getUUID().equals(player.getUUID())) {
            @SuppressWarnings("unchecked")
            Packet<ClientGamePacketListener> clientbound = (Packet<ClientGamePacketListener>) packet;
            ClientPacketListener connection = local.minecraft.getConnection();
            CLIENT_WORK.add(() -> {
                if (connection != null && local.minecraft.getConnection() == connection) {
                    clientbound.handle(connection);
                }
            });
        }
    }

    private static void record(Sent sent) {
        synchronized (sentToClient) {
            if (sentToClient.size() >= SENT_KEPT) sentToClient.remove(0);
            sentToClient.add(sent);
        }
    }

    /** Client to server, as the local player: the sender is that player's ServerPlayer. */
    public static void toServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("No server runs to take " + payload.type().id());
        Supplier<Player> client = clientPlayer;
        Player local = client == null ? null : client.get();
        // With no client running, the first logged-in player sends, so a test can push a payload
        // without a client; a real send always comes from the local player's own connection.
        ServerPlayer sender = local != null ? server.getPlayerList().getPlayer(local.getUUID())
                : server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
        if (sender == null) throw new IllegalStateException("No player is logged in to send " + payload.type().id());
        toServer(sender, payload);
    }

    /** Client to server from the given player. */
    public static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        Registration<?> registration = TO_SERVER.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("No server handler is registered for payload " + payload.type().id());
        }
        deliver(registration, payload, sender, sender, SERVER_WORK);
    }

    /** Runs the work enqueued for one side before this call; work enqueued meanwhile waits for the next tick. */
    public static void runQueued(boolean serverSide) {
        Queue<Runnable> queue = serverSide ? SERVER_WORK : CLIENT_WORK;
        for (int pending = queue.size(); pending > 0; pending--) {
            Runnable work = queue.poll();
            if (work == null) return;
            work.run();
        }
    }

    private static <T extends CustomPacketPayload> T deliver(Registration<T> registration, CustomPacketPayload payload,
            ServerPlayer connection, Player receiver, Queue<Runnable> work) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                connection.level().registryAccess());
        T decoded;
        try {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            registration.codec().encode(buffer, typed);
            decoded = registration.codec().decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + registration.type().id() + " left "
                        + buffer.readableBytes() + " bytes unread");
            }
        } finally {
            buffer.release();
        }
        // The handler runs at once on the sender's own thread, with no bytes in transit, where a
        // real connection first hands the payload to the receiving side's network thread.
        registration.handler().handle(decoded, new Context(receiver, work));
        return decoded;
    }

    private record Context(Player player, Queue<Runnable> work) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            work.add(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    // A failing task is logged and fails its future without being rethrown, so the
                    // tick loop goes on with the rest of the queue.
                    LOGGER.error("Payload work failed", e);
                    done.completeExceptionally(e);
                }
            });
            return done;
        }
    }
}
