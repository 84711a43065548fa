// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtIo (plain, working).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzipped NBT files: a compound root written as id, empty name, payload. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            byte type = input.readByte();
            if (type != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            input.readUTF();
            return (CompoundTag) read(input, type, accounter, 0);
        }
    }

    /** Writes the tag to the file (through a temporary file, so a failed write keeps the old one). */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Unlike the game's writeCompressed, which writes straight into the file, this creates
        // missing parent folders and writes to a temporary file that then replaces the target.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temporary = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(temporary))))) {
            output.writeByte(Tag.TAG_COMPOUND);
            output.writeUTF("");
            tag.write(output);
        }
        Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static Tag read(DataInput input, byte type, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        // Only byte, int, float, double, string, int-array, list and compound payloads are read
        // here; a short, long, byte-array or long-array tag, which the game reads, fails with an
        // IOException.
        switch (type) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            }
            case Tag.TAG_STRING -> {
                String value = input.readUTF();
                accounter.accountBytes(36 + 2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = input.readInt();
                accounter.accountBytes(24 + 4L * length);
                int[] values = new int[length];
                for (int i = 0; i < length; i++) {
                    values[i] = input.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                accounter.accountBytes(37);
                byte elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                list.setElementType(elementType);
                for (int i = 0; i < size; i++) {
                    list.add(read(input, elementType, accounter, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                accounter.accountBytes(48);
                CompoundTag compound = new CompoundTag();
                for (byte id = input.readByte(); id != 0; id = input.readByte()) {
                    String key = input.readUTF();
                    accounter.accountBytes(28 + 2L * key.length());
                    compound.put(key, read(input, id, accounter, depth + 1));
                }
                return compound;
            }
            default -> throw new IOException("Unknown or unsupported NBT tag type " + type);
        }
    }
}
