// Stand-in for Minecraft's StreamEncoder (not served by any registry): only the members this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
