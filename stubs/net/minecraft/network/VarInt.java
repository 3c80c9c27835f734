// Stand-in for Minecraft's VarInt (not served by any registry): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Ints in 1 to 5 bytes, 7 bits a byte, lowest bits first; the high bit of a byte says another follows. */
public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {
    }

    public static int getByteSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i >= MAX_VARINT_SIZE) throw new RuntimeException("VarInt too big");
            byte b = buffer.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }
}
