// Stand-in for Minecraft 1.21.1's net.minecraft.network.FriendlyByteBuf (plain, working).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/**
 * A netty ByteBuf over another one (every ByteBuf operation goes to {@code source}) with the
 * game's extra encodings: VarInts, length-capped UTF-8 strings, UUIDs and resource locations.
 */
public class FriendlyByteBuf extends ByteBuf {
    /**
     * This stub has only the VarInt, string, UUID and resource-location helpers; the game's class
     * has many more encodings, such as NBT, enums and collections.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(source);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(source, value, maxLength);
        return this;
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(source, maxLength);
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString(), Short.MAX_VALUE);
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(Short.MAX_VALUE));
    }

    /** Keeps call chains on this buffer when the source answers with itself. */
    private ByteBuf self(ByteBuf result) {
        return result == source ? this : result;
    }

    // ByteBuf's abstract operations, each handed to the source buffer.
    @Override public int capacity() { return source.capacity(); }
    /**
     * These overrides are declared to return ByteBuf, whereas the game's class returns
     * FriendlyByteBuf from its chaining calls, so a chain like writeInt(1).writeVarInt(2) compiles
     * against the game but not here.
     */
    @Override public ByteBuf capacity(int a) { return self(source.capacity(a)); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder a) { return self(source.order(a)); }
    @Override public ByteBuf unwrap() { return self(source.unwrap()); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return self(source.asReadOnly()); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a) { return self(source.readerIndex(a)); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a) { return self(source.writerIndex(a)); }
    @Override public ByteBuf setIndex(int a, int b) { return self(source.setIndex(a, b)); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a) { return source.isReadable(a); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a) { return source.isWritable(a); }
    @Override public ByteBuf clear() { return self(source.clear()); }
    @Override public ByteBuf markReaderIndex() { return self(source.markReaderIndex()); }
    @Override public ByteBuf resetReaderIndex() { return self(source.resetReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return self(source.markWriterIndex()); }
    @Override public ByteBuf resetWriterIndex() { return self(source.resetWriterIndex()); }
    @Override public ByteBuf discardReadBytes() { return self(source.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return self(source.discardSomeReadBytes()); }
    @Override public ByteBuf ensureWritable(int a) { return self(source.ensureWritable(a)); }
    @Override public int ensureWritable(int a, boolean b) { return source.ensureWritable(a, b); }
    @Override public boolean getBoolean(int a) { return source.getBoolean(a); }
    @Override public byte getByte(int a) { return source.getByte(a); }
    @Override public short getUnsignedByte(int a) { return source.getUnsignedByte(a); }
    @Override public short getShort(int a) { return source.getShort(a); }
    @Override public short getShortLE(int a) { return source.getShortLE(a); }
    @Override public int getUnsignedShort(int a) { return source.getUnsignedShort(a); }
    @Override public int getUnsignedShortLE(int a) { return source.getUnsignedShortLE(a); }
    @Override public int getMedium(int a) { return source.getMedium(a); }
    @Override public int getMediumLE(int a) { return source.getMediumLE(a); }
    @Override public int getUnsignedMedium(int a) { return source.getUnsignedMedium(a); }
    @Override public int getUnsignedMediumLE(int a) { return source.getUnsignedMediumLE(a); }
    @Override public int getInt(int a) { return source.getInt(a); }
    @Override public int getIntLE(int a) { return source.getIntLE(a); }
    @Override public long getUnsignedInt(int a) { return source.getUnsignedInt(a); }
    @Override public long getUnsignedIntLE(int a) { return source.getUnsignedIntLE(a); }
    @Override public long getLong(int a) { return source.getLong(a); }
    @Override public long getLongLE(int a) { return source.getLongLE(a); }
    @Override public char getChar(int a) { return source.getChar(a); }
    @Override public float getFloat(int a) { return source.getFloat(a); }
    @Override public double getDouble(int a) { return source.getDouble(a); }
    @Override public ByteBuf getBytes(int a, ByteBuf b) { return self(source.getBytes(a, b)); }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c) { return self(source.getBytes(a, b, c)); }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { return self(source.getBytes(a, b, c, d)); }
    @Override public ByteBuf getBytes(int a, byte[] b) { return self(source.getBytes(a, b)); }
    @Override public ByteBuf getBytes(int a, byte[] b, int c, int d) { return self(source.getBytes(a, b, c, d)); }
    @Override public ByteBuf getBytes(int a, java.nio.ByteBuffer b) { return self(source.getBytes(a, b)); }
    @Override public ByteBuf getBytes(int a, java.io.OutputStream b, int c) throws java.io.IOException { return self(source.getBytes(a, b, c)); }
    @Override public int getBytes(int a, java.nio.channels.GatheringByteChannel b, int c) throws java.io.IOException { return source.getBytes(a, b, c); }
    @Override public int getBytes(int a, java.nio.channels.FileChannel b, long c, int d) throws java.io.IOException { return source.getBytes(a, b, c, d); }
    @Override public CharSequence getCharSequence(int a, int b, java.nio.charset.Charset c) { return source.getCharSequence(a, b, c); }
    @Override public ByteBuf setBoolean(int a, boolean b) { return self(source.setBoolean(a, b)); }
    @Override public ByteBuf setByte(int a, int b) { return self(source.setByte(a, b)); }
    @Override public ByteBuf setShort(int a, int b) { return self(source.setShort(a, b)); }
    @Override public ByteBuf setShortLE(int a, int b) { return self(source.setShortLE(a, b)); }
    @Override public ByteBuf setMedium(int a, int b) { return self(source.setMedium(a, b)); }
    @Override public ByteBuf setMediumLE(int a, int b) { return self(source.setMediumLE(a, b)); }
    @Override public ByteBuf setInt(int a, int b) { return self(source.setInt(a, b)); }
    @Override public ByteBuf setIntLE(int a, int b) { return self(source.setIntLE(a, b)); }
    @Override public ByteBuf setLong(int a, long b) { return self(source.setLong(a, b)); }
    @Override public ByteBuf setLongLE(int a, long b) { return self(source.setLongLE(a, b)); }
    @Override public ByteBuf setChar(int a, int b) { return self(source.setChar(a, b)); }
    @Override public ByteBuf setFloat(int a, float b) { return self(source.setFloat(a, b)); }
    @Override public ByteBuf setDouble(int a, double b) { return self(source.setDouble(a, b)); }
    @Override public ByteBuf setBytes(int a, ByteBuf b) { return self(source.setBytes(a, b)); }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c) { return self(source.setBytes(a, b, c)); }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { return self(source.setBytes(a, b, c, d)); }
    @Override public ByteBuf setBytes(int a, byte[] b) { return self(source.setBytes(a, b)); }
    @Override public ByteBuf setBytes(int a, byte[] b, int c, int d) { return self(source.setBytes(a, b, c, d)); }
    @Override public ByteBuf setBytes(int a, java.nio.ByteBuffer b) { return self(source.setBytes(a, b)); }
    @Override public int setBytes(int a, java.io.InputStream b, int c) throws java.io.IOException { return source.setBytes(a, b, c); }
    @Override public int setBytes(int a, java.nio.channels.ScatteringByteChannel b, int c) throws java.io.IOException { return source.setBytes(a, b, c); }
    @Override public int setBytes(int a, java.nio.channels.FileChannel b, long c, int d) throws java.io.IOException { return source.setBytes(a, b, c, d); }
    @Override public ByteBuf setZero(int a, int b) { return self(source.setZero(a, b)); }
    @Override public int setCharSequence(int a, CharSequence b, java.nio.charset.Charset c) { return source.setCharSequence(a, b, c); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a) { return self(source.readBytes(a)); }
    @Override public ByteBuf readSlice(int a) { return self(source.readSlice(a)); }
    @Override public ByteBuf readRetainedSlice(int a) { return self(source.readRetainedSlice(a)); }
    @Override public ByteBuf readBytes(ByteBuf a) { return self(source.readBytes(a)); }
    @Override public ByteBuf readBytes(ByteBuf a, int b) { return self(source.readBytes(a, b)); }
    @Override public ByteBuf readBytes(ByteBuf a, int b, int c) { return self(source.readBytes(a, b, c)); }
    @Override public ByteBuf readBytes(byte[] a) { return self(source.readBytes(a)); }
    @Override public ByteBuf readBytes(byte[] a, int b, int c) { return self(source.readBytes(a, b, c)); }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a) { return self(source.readBytes(a)); }
    @Override public ByteBuf readBytes(java.io.OutputStream a, int b) throws java.io.IOException { return self(source.readBytes(a, b)); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a, int b) throws java.io.IOException { return source.readBytes(a, b); }
    @Override public CharSequence readCharSequence(int a, java.nio.charset.Charset b) { return source.readCharSequence(a, b); }
    @Override public int readBytes(java.nio.channels.FileChannel a, long b, int c) throws java.io.IOException { return source.readBytes(a, b, c); }
    @Override public ByteBuf skipBytes(int a) { return self(source.skipBytes(a)); }
    @Override public ByteBuf writeBoolean(boolean a) { return self(source.writeBoolean(a)); }
    @Override public ByteBuf writeByte(int a) { return self(source.writeByte(a)); }
    @Override public ByteBuf writeShort(int a) { return self(source.writeShort(a)); }
    @Override public ByteBuf writeShortLE(int a) { return self(source.writeShortLE(a)); }
    @Override public ByteBuf writeMedium(int a) { return self(source.writeMedium(a)); }
    @Override public ByteBuf writeMediumLE(int a) { return self(source.writeMediumLE(a)); }
    @Override public ByteBuf writeInt(int a) { return self(source.writeInt(a)); }
    @Override public ByteBuf writeIntLE(int a) { return self(source.writeIntLE(a)); }
    @Override public ByteBuf writeLong(long a) { return self(source.writeLong(a)); }
    @Override public ByteBuf writeLongLE(long a) { return self(source.writeLongLE(a)); }
    @Override public ByteBuf writeChar(int a) { return self(source.writeChar(a)); }
    @Override public ByteBuf writeFloat(float a) { return self(source.writeFloat(a)); }
    @Override public ByteBuf writeDouble(double a) { return self(source.writeDouble(a)); }
    @Override public ByteBuf writeBytes(ByteBuf a) { return self(source.writeBytes(a)); }
    @Override public ByteBuf writeBytes(ByteBuf a, int b) { return self(source.writeBytes(a, b)); }
    @Override public ByteBuf writeBytes(ByteBuf a, int b, int c) { return self(source.writeBytes(a, b, c)); }
    @Override public ByteBuf writeBytes(byte[] a) { return self(source.writeBytes(a)); }
    @Override public ByteBuf writeBytes(byte[] a, int b, int c) { return self(source.writeBytes(a, b, c)); }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a) { return self(source.writeBytes(a)); }
    @Override public int writeBytes(java.io.InputStream a, int b) throws java.io.IOException { return source.writeBytes(a, b); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a, int b) throws java.io.IOException { return source.writeBytes(a, b); }
    @Override public int writeBytes(java.nio.channels.FileChannel a, long b, int c) throws java.io.IOException { return source.writeBytes(a, b, c); }
    @Override public ByteBuf writeZero(int a) { return self(source.writeZero(a)); }
    @Override public int writeCharSequence(CharSequence a, java.nio.charset.Charset b) { return source.writeCharSequence(a, b); }
    @Override public int indexOf(int a, int b, byte c) { return source.indexOf(a, b, c); }
    @Override public int bytesBefore(byte a) { return source.bytesBefore(a); }
    @Override public int bytesBefore(int a, byte b) { return source.bytesBefore(a, b); }
    @Override public int bytesBefore(int a, int b, byte c) { return source.bytesBefore(a, b, c); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a) { return source.forEachByte(a); }
    @Override public int forEachByte(int a, int b, io.netty.util.ByteProcessor c) { return source.forEachByte(a, b, c); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a) { return source.forEachByteDesc(a); }
    @Override public int forEachByteDesc(int a, int b, io.netty.util.ByteProcessor c) { return source.forEachByteDesc(a, b, c); }
    @Override public ByteBuf copy() { return self(source.copy()); }
    @Override public ByteBuf copy(int a, int b) { return self(source.copy(a, b)); }
    @Override public ByteBuf slice() { return self(source.slice()); }
    @Override public ByteBuf retainedSlice() { return self(source.retainedSlice()); }
    @Override public ByteBuf slice(int a, int b) { return self(source.slice(a, b)); }
    @Override public ByteBuf retainedSlice(int a, int b) { return self(source.retainedSlice(a, b)); }
    @Override public ByteBuf duplicate() { return self(source.duplicate()); }
    @Override public ByteBuf retainedDuplicate() { return self(source.retainedDuplicate()); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a, int b) { return source.nioBuffer(a, b); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a, int b) { return source.internalNioBuffer(a, b); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a, int b) { return source.nioBuffers(a, b); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(java.nio.charset.Charset a) { return source.toString(a); }
    @Override public String toString(int a, int b, java.nio.charset.Charset c) { return source.toString(a, b, c); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a) { return source.equals(a); }
    @Override public int compareTo(ByteBuf a) { return source.compareTo(a); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a) { return self(source.retain(a)); }
    @Override public ByteBuf retain() { return self(source.retain()); }
    @Override public ByteBuf touch() { return self(source.touch()); }
    @Override public ByteBuf touch(Object a) { return self(source.touch(a)); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a) { return source.release(a); }
}
