// Stand-in for Minecraft's CustomPacketPayload (not served by any registry): only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** Names a kind of payload. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
