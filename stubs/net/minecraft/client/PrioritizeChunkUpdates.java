// Stand-in for net.minecraft.client.PrioritizeChunkUpdates (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

public enum PrioritizeChunkUpdates {
    NONE,
    PLAYER_AFFECTED,
    NEARBY
}
