// Stand-in for Minecraft 1.21.1's net.minecraft.network.Utf8String (plain, working).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/** A UTF-8 string written as a VarInt byte length and the bytes, capped at a number of characters. */
public class Utf8String {
    public static String read(ByteBuf buffer, int maxLength) {
        int length = VarInt.read(buffer);
        // Reading throws IllegalStateException and writing throws IllegalArgumentException in this
        // stub, where Minecraft throws DecoderException and EncoderException.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("String of " + length + " bytes is longer than allowed (" + maxLength + ")");
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " chars is longer than allowed (" + maxLength + ")");
        }
        return value;
    }

    public static void write(ByteBuf buffer, CharSequence value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String of " + value.length() + " chars is longer than allowed (" + maxLength + ")");
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
