// Stand-in for Minecraft's EntityDataAccessor (not served by any registry): only the members this mod calls.
package net.minecraft.network.syncher;

/** Names one synced value of an entity class: its index and serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
