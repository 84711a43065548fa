// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ByteBufCodecs (plain, working).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, value) -> Utf8String.write(buffer, value, Short.MAX_VALUE),
            buffer -> Utf8String.read(buffer, Short.MAX_VALUE));
}
