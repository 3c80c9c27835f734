// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
