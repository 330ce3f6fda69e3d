// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with a read position.
package net.minecraft.network;

import java.util.Arrays;

public final class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int written, read;

    public int readableBytes() { return written - read; }
    public RegistryFriendlyByteBuf writeByte(int b) {
        if (written == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[written++] = (byte) b; return this;
    }
    public byte readByte() { if (read >= written) throw new IndexOutOfBoundsException("End of buffer"); return bytes[read++]; }
    private RegistryFriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    private int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) { byte b = readByte(); v |= (b & 0x7F) << shift; if ((b & 0x80) == 0) return v; }
        throw new IllegalArgumentException("VarInt too big");
    }
    public RegistryFriendlyByteBuf writeByteArray(byte[] array) {
        writeVarInt(array.length); for (byte b : array) writeByte(b); return this;
    }
    public byte[] readByteArray(int max) {
        int n = readVarInt();
        // Throws IllegalArgumentException where Minecraft throws a Netty DecoderException with
        // this message.
        if (n < 0 || n > max) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + max);
        if (n > readableBytes()) throw new IndexOutOfBoundsException("End of buffer");
        byte[] out = Arrays.copyOfRange(bytes, read, read + n); read += n; return out;
    }
}
