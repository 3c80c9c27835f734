// Stand-in for net.minecraft.network.Connection (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network;

public class Connection {
}
