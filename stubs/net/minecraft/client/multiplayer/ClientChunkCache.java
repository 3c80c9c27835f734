// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}
