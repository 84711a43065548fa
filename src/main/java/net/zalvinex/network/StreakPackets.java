/*
 * Registers payload types on one Forge SimpleChannel and sends payloads to players or to the
 * server. register gives each type the next id and routes encoding and decoding through its
 * StreamCodec. On receipt, client-bound messages use a handler stored by clientHandler under the
 * type id. Messages in other directions use the handler passed to register.
 */
package net.zalvinex.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StreakPackets {
    /**
     * Both sides must report this exact string, because acceptance on client and server is an
     * equals check against it.
     */
    private static final String PROTOCOL = "forge-1.20.1/1.0.0";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);
    private static final Map<ResourceLocation, BiConsumer<?, NetworkContext>> CLIENT_HANDLERS = new HashMap<>();
    /**
     * Message ids come from this counter in registration order, so both sides must register the
     * same types in the same order for the ids to agree.
     */
    private static int nextId;

    private StreakPackets() {
    }

    static <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<T, NetworkContext> handler,
            NetworkDirection direction
    ) {
        CHANNEL.messageBuilder(type.messageClass(), nextId++, direction)
                .encoder((payload, buffer) -> codec.encode(buffer, payload))
                .decoder(codec::decode)
                .consumerNetworkThread((payload, suppliedContext) -> {
                    NetworkEvent.Context context = suppliedContext.get();
                    BiConsumer<T, NetworkContext> target = handler;
                    // For client-bound messages the handler passed to register is ignored, and
                    // CLIENT_HANDLERS is read at receive time, so clientHandler may run after
                    // register. If no handler is stored, the payload is dropped but still marked
                    // handled.
                    if (direction == NetworkDirection.PLAY_TO_CLIENT) {
                        @SuppressWarnings("unchecked")
                        BiConsumer<T, NetworkContext> clientHandler =
                                (BiConsumer<T, NetworkContext>) CLIENT_HANDLERS.get(type.id());
                        target = clientHandler;
                    }
                    if (target != null) {
                        target.accept(payload, new NetworkContext(context));
                    }
                    context.setPacketHandled(true);
                })
                .add();
    }

    static <T extends CustomPacketPayload> void clientHandler(
            CustomPacketPayload.Type<T> type,
            BiConsumer<T, NetworkContext> handler
    ) {
        CLIENT_HANDLERS.put(type.id(), handler);
    }

    public static boolean connected(ServerPlayer player) {
        // A FakePlayer, or a player whose f_8906_ is null, fails early, before the later checks
        // would dereference f_8906_.
        return !(player instanceof FakePlayer)
                && player.f_8906_ != null
                && player.f_8906_.m_6198_()
                && player.f_8906_.f_9742_.channel() != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (connected(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        CHANNEL.sendToServer(payload);
    }
}
