/*
 * Requests an add or a remove of a named teammate, tagged with a request UUID and the paging the
 * sender is viewing. The codec writes the UUID and then VarInts, with the target string limited to
 * 64 characters when written and when read. The compact constructor rejects bad paging, unknown
 * actions and null or over-long targets. page rebuilds the paging request from the same fields.
 */
package net.zalvinex.universal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WhitelistActionPayload(UUID request, int action, String target, int teammatePage,
                                     int onlinePage, int pageSize) implements CustomPacketPayload {
    public static final int ADD = 0;
    public static final int REMOVE = 1;
    public static final Type<WhitelistActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "whitelist_action"));
    /**
     * Bounding the target to 64 characters matches the constructor's check. The decoder uses that
     * same limit, so a string too long to encode can never be produced by a valid payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WhitelistActionPayload> STREAM_CODEC = StreamCodec.of(
            (b,p)->{b.writeUUID(p.request);b.writeVarInt(p.action);b.writeUtf(p.target,64);
            b.writeVarInt(p.teammatePage);b.writeVarInt(p.onlinePage);b.writeVarInt(p.pageSize);},
            b->new WhitelistActionPayload(b.readUUID(),b.readVarInt(),b.readUtf(64),
                    b.readVarInt(),b.readVarInt(),b.readVarInt()));
    public WhitelistActionPayload {
        // validates the paging fields, throwing if they are out of range
        new RequestWhitelistPayload(request,teammatePage,onlinePage,pageSize);
        // Only ADD and REMOVE are accepted. A null target fails here, before the codec could try
        // to write it.
        if ((action!=ADD&&action!=REMOVE)||target==null||target.length()>64)
            throw new IllegalArgumentException("Invalid teammate action");
    }
    /**
     * Builds a fresh paging request from this action's fields. Those fields already passed the
     * same construction when this payload was made.
     */
    RequestWhitelistPayload page() { return new RequestWhitelistPayload(request,teammatePage,onlinePage,pageSize); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
