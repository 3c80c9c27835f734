// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
