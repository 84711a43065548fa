/*
 * A network payload that carries one page of teammates and one page of online players, plus page
 * counters, a writable flag and two short text fields. The codec writes the fixed fields in
 * declaration order and then each member list as a count followed by its entries. The decoder
 * reads them back in the same order and passes them through the compact constructor, so decoded
 * data must pass the same checks as locally built values. The lists are validated first and then
 * copied into unmodifiable lists.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WhitelistStatePayload(UUID request, int teammatePage, int teammatePages, int teammateTotal,
        int onlinePage, int onlinePages, int onlineTotal, int pageSize, boolean writable, String message,
        String detail, List<Member> teammates, List<Member> online) implements CustomPacketPayload {
    /**
     * Two checks use this cap: read() applies it to a decoded count before pageSize is known, and
     * the constructor applies it to pageSize itself.
     */
    public static final int MAX_PAGE_SIZE = 12;
    public static final Type<WhitelistStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "whitelist_state"));
    /**
     * The writer's field order must match the reader's argument order. Java evaluates constructor
     * arguments left to right, so the reads line up with these writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WhitelistStatePayload> STREAM_CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeUUID(v.request);
                b.writeVarInt(v.teammatePage);
                b.writeVarInt(v.teammatePages);
                b.writeVarInt(v.teammateTotal);
                b.writeVarInt(v.onlinePage);
                b.writeVarInt(v.onlinePages);
                b.writeVarInt(v.onlineTotal);
                b.writeVarInt(v.pageSize);
                b.writeBoolean(v.writable);
                // The 64 limit here matches the length cap that the constructor already enforces
                // on both strings.
                b.writeUtf(v.message, 64);
                b.writeUtf(v.detail, 64);
                write(b, v.teammates);
                write(b, v.online);
            },
            b -> new WhitelistStatePayload(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean(),
                    b.readUtf(64), b.readUtf(64), read(b), read(b)));

    /**
     * For example, with pageSize 5 and teammatePages 3, teammatePage must be 0 to 2 and at most 5
     * teammates may be present. The page count is at least 1 even when the total is 0. A null list
     * fails with a NullPointerException from size() rather than with this exception.
     */
    public WhitelistStatePayload {
        // Every invariant is validated before the lists are copied.
        if (request == null || pageSize < 1 || pageSize > MAX_PAGE_SIZE || teammatePages < 1
                || onlinePages < 1 || teammatePage < 0 || onlinePage < 0
                || teammatePage >= teammatePages || onlinePage >= onlinePages
                || teammateTotal < 0 || onlineTotal < 0 || message == null || message.length() > 64
                || detail == null || detail.length() > 64 || teammates.size() > pageSize
                || online.size() > pageSize)
            throw new IllegalArgumentException("Invalid teammate state");
        // List.copyOf rejects null elements and returns an unmodifiable list.
        teammates = List.copyOf(teammates);
        online = List.copyOf(online);
    }

    /**
     * Each member is written as its UUID, its name (up to 64) and its online flag, after a count
     * prefix.
     */
    private static void write(RegistryFriendlyByteBuf b, List<Member> list) {
        b.writeVarInt(list.size());
        for (Member m : list) {
            b.writeUUID(m.uuid);
            b.writeUtf(m.name, 64);
            b.writeBoolean(m.online);
        }
    }

    private static List<Member> read(RegistryFriendlyByteBuf b) {
        int size = b.readVarInt();
        // A negative or oversized count is rejected before the list is allocated or any entry is
        // read.
        if (size < 0 || size > MAX_PAGE_SIZE) throw new IllegalArgumentException("Too many teammate entries");
        List<Member> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(new Member(b.readUUID(), b.readUtf(64), b.readBoolean()));
        return list;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A single row on either page. The compact constructor rejects a null UUID, a null name or a
     * name longer than 64.
     */
    public record Member(UUID uuid, String name, boolean online) {
        public Member {
            if (uuid == null || name == null || name.length() > 64)
                throw new IllegalArgumentException("Invalid teammate entry");
        }
    }
}
