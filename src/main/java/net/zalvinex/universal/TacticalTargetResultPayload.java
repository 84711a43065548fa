/*
 * Carries one accepted flag, encoded by STREAM_CODEC as a single boolean, that answers a target
 * placement under the channel id zalvinex:target_result.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tells whether a target placement was accepted. */
public record TacticalTargetResultPayload(boolean accepted) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TacticalTargetResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "target_result"));
    public static final StreamCodec<ByteBuf, TacticalTargetResultPayload> STREAM_CODEC =
            StreamCodec.of((buffer, value) -> buffer.writeBoolean(value.accepted),
                    buffer -> new TacticalTargetResultPayload(buffer.readBoolean()));
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
