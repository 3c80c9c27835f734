// Stand-in for rbasamoyai.ritchiesprojectilelib.network.neoforge.NeoForgePacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib.network.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NeoForgePacket(Object packet) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NeoForgePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ritchiesprojectilelib", "packet"));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
