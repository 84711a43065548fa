/*
 * Shared StreamCodec constants, each pairing a FriendlyByteBuf write method with its matching read
 * method so that payload codecs can be composed from them.
 */
package net.zalvinex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    public static final StreamCodec<FriendlyByteBuf, ResourceLocation> RESOURCE_LOCATION = StreamCodec.of(FriendlyByteBuf::m_130085_, FriendlyByteBuf::m_130281_);

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ByteBufCodecs() {
    }
}
