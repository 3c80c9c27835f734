// Stand-in for Minecraft's EntityDataSerializer (not served by any registry): only the members this mod calls.
package net.minecraft.network.syncher;

/** A kind of synced value; copy makes the value stored independent of the caller's. */
public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }
}
