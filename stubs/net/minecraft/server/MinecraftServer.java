// Stand-in for net.minecraft.server.MinecraftServer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.server;

public class MinecraftServer {
}
