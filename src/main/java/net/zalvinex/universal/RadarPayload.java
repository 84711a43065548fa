/*
 * Network payload that carries the radar's active, advanced and jammed flags plus an int array of
 * contacts under the id zalvinex:radar. The codec writes the three booleans in field order and
 * hands the array to TacticalMapPayload's shared writeArray and readArray helpers.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RadarPayload(boolean active, boolean advanced, boolean jammed,
                           int[] contacts) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RadarPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "radar"));
    public static final StreamCodec<ByteBuf, RadarPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeBoolean(p.active); b.writeBoolean(p.advanced); b.writeBoolean(p.jammed);
                TacticalMapPayload.writeArray(b, p.contacts); },
            b -> new RadarPayload(b.readBoolean(), b.readBoolean(), b.readBoolean(), TacticalMapPayload.readArray(b, 512)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
