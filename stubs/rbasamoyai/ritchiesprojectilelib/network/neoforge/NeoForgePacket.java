// Stand-in for rbasamoyai.ritchiesprojectilelib.network.neoforge.NeoForgePacket (host/library code not served by any registry): only the members this mod calls.
// The library's one payload wraps its packets; the only one here is the precise motion sync, which the client hands to
// RPLClientHandlers.
package rbasamoyai.ritchiesprojectilelib.network.neoforge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import rbasamoyai.ritchiesprojectilelib.network.ClientboundPreciseMotionSyncPacket;
import rbasamoyai.ritchiesprojectilelib.network.RPLClientHandlers;

public record NeoForgePacket(Object packet) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NeoForgePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ritchiesprojectilelib", "packet"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NeoForgePacket> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        ClientboundPreciseMotionSyncPacket sync = (ClientboundPreciseMotionSyncPacket) payload.packet();
        buf.writeVarInt(sync.entityId());
        buf.writeDouble(sync.x()).writeDouble(sync.y()).writeDouble(sync.z());
        buf.writeDouble(sync.dx()).writeDouble(sync.dy()).writeDouble(sync.dz());
        buf.writeFloat(sync.yRot()).writeFloat(sync.xRot()).writeBoolean(sync.onGround());
        buf.writeVarInt(sync.lerpSteps());
    }, buf -> new NeoForgePacket(new ClientboundPreciseMotionSyncPacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
            buf.readBoolean(), buf.readVarInt())));

    /** The library's payload registration, as its mod does on the payload event. */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, (payload, context) ->
                RPLClientHandlers.syncPreciseMotion((ClientboundPreciseMotionSyncPacket) payload.packet()));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
