// Stand-in for Minecraft's VarLong (not served by any registry): used by the FriendlyByteBuf stand-in.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Longs in 1 to 10 bytes, 7 bits a byte, lowest bits first; the high bit of a byte says another follows. */
public final class VarLong {
    public static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {
    }

    public static ByteBuf write(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0L) {
            buffer.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }

    public static long read(ByteBuf buffer) {
        long value = 0L;
        for (int i = 0; ; i++) {
            if (i >= MAX_VARLONG_SIZE) throw new RuntimeException("VarLong too big");
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }
}
