// Stand-in for net.minecraft.network.codec.StreamCodec (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.codec;

public class StreamCodec<T0, T1> {
}
