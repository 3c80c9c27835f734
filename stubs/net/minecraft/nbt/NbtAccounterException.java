// Stand-in for Minecraft's NbtAccounterException (not served by any registry): thrown by the NbtAccounter stand-in.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
