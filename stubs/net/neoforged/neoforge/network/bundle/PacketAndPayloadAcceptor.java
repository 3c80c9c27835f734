// Stand-in for NeoForge's net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor (not served by any registry): passes packets, and payloads wrapped as packets, to a consumer.
package net.neoforged.neoforge.network.bundle;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketAndPayloadAcceptor<L> {
    private final Consumer<Packet<? super L>> consumer;

    public PacketAndPayloadAcceptor(Consumer<Packet<? super L>> consumer) {
        this.consumer = consumer;
    }

    public PacketAndPayloadAcceptor<L> accept(Packet<? super L> packet) {
        consumer.accept(packet);
        return this;
    }

    @SuppressWarnings("unchecked")
    public PacketAndPayloadAcceptor<L> accept(CustomPacketPayload payload) {
        return accept((Packet<? super L>) (Packet<?>) new ClientboundCustomPayloadPacket(payload));
    }
}
