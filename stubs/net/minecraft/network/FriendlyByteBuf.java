// Stand-in for Minecraft's FriendlyByteBuf (the game cannot be had here): a growable byte buffer with the reads and writes this mod's messages use.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex, readerIndex;

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    public FriendlyByteBuf writeByte(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    private FriendlyByteBuf put(ByteBuffer b) {
        for (byte x : b.array()) writeByte(x);
        return this;
    }

    private ByteBuffer take(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = readByte();
        return ByteBuffer.wrap(b);
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        return writeByte(v ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int v) {
        return put(ByteBuffer.allocate(4).putInt(v));
    }

    public int readInt() {
        return take(4).getInt();
    }

    public FriendlyByteBuf writeLong(long v) {
        return put(ByteBuffer.allocate(8).putLong(v));
    }

    public long readLong() {
        return take(8).getLong();
    }

    public FriendlyByteBuf writeFloat(float v) {
        return put(ByteBuffer.allocate(4).putFloat(v));
    }

    public float readFloat() {
        return take(4).getFloat();
    }

    public FriendlyByteBuf writeDouble(double v) {
        return put(ByteBuffer.allocate(8).putDouble(v));
    }

    public double readDouble() {
        return take(8).getDouble();
    }

    /** A VarInt: seven bits a byte, the high bit set on all but the last. */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int m_130242_() {
        int v = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return v;
    }

    public FriendlyByteBuf m_130070_(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > 32767 * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max 98301)");
        m_130130_(b.length);
        for (byte x : b) writeByte(x);
        return this;
    }

    public String m_130277_() {
        // The length is not checked before reading, while the game rejects a negative length or
        // one above its limit; here a negative length fails when the byte array is made.
        int n = m_130242_();
        return new String(take(n).array(), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }
}
