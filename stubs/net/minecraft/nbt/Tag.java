// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.Tag (plain, working).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; its id names its type in files and in typed look-ups. */
public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    /** Any numeric type, for {@link CompoundTag#contains(String, int)}. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    String getAsString();

    /** Writes the payload (without id or name). */
    void write(DataOutput output) throws IOException;
}
