// Stand-in for net.minecraft.server.network.ServerPlayerConnection (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.server.network;

public class ServerPlayerConnection {
}
