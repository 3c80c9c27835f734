// Stand-in for Minecraft's StreamDecoder (not served by any registry): only the members this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
