package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload under the id zalvinex:request_terminal_state whose only content is the openScreen
 * boolean, encoded as a single BOOL through StreamCodec.composite.
 */
public record RequestTerminalStatePayload(boolean openScreen) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestTerminalStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "request_terminal_state"));
    public static final StreamCodec<ByteBuf, RequestTerminalStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RequestTerminalStatePayload::openScreen, RequestTerminalStatePayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
