// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
