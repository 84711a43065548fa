/*
 * Payload asking for paged whitelist data. It carries a request UUID, a teammate page, an online
 * page and a page size, sent as the UUID followed by three VarInts. The compact constructor checks
 * every value, so both direct construction and decoding throw on a bad request.
 */
package net.zalvinex.universal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestWhitelistPayload(UUID request, int teammatePage, int onlinePage, int pageSize)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestWhitelistPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "request_whitelist"));
    /**
     * The decoder reads in the same order the encoder writes, and goes through the validating
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestWhitelistPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeUUID(p.request); b.writeVarInt(p.teammatePage); b.writeVarInt(p.onlinePage); b.writeVarInt(p.pageSize); },
            b -> new RequestWhitelistPayload(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readVarInt()));

    /**
     * Pages must lie between 0 and 1,000,000 and the page size between 1 and 12. For example, a
     * page size of 13 or an online page of -1 throws IllegalArgumentException.
     */
    public RequestWhitelistPayload {
        if (request == null || teammatePage < 0 || onlinePage < 0 || teammatePage > 1_000_000
                || onlinePage > 1_000_000 || pageSize < 1 || pageSize > 12) {
            throw new IllegalArgumentException("Invalid teammate page request");
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
