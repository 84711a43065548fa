/*
 * Network payload that names a container, an action code and a target string. STREAM_CODEC writes
 * it as two varints followed by a UTF string of at most 64 characters and reads it back in the
 * same order.
 */
package net.zalvinex.universal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResearchActionPayload(int containerId, int action, String target) implements CustomPacketPayload {
    /**
     * Action codes carried in the action field. The codec does not check that a decoded value is
     * one of them.
     */
    public static final int REQUEST = 0, RESEARCH = 1, UPGRADE = 2, CALL = 3, MODE = 4, UNLOCK_ALL = 5,
            EQUIP = 6, UNEQUIP = 7, PREPARE = 8;
    public static final Type<ResearchActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "headquarters_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchActionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.containerId);
                buffer.writeVarInt(payload.action);
                buffer.writeUtf(payload.target, 64);
            }, buffer -> new ResearchActionPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
