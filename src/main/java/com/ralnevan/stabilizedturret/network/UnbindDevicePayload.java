/*
 * Lets a client ask the server to remove one bound device from a stabilizer controller slot. The
 * handler checks the sender's edit rights near the controller, parses the slot name, requires
 * confirmation for bearing slots, unbinds on the server thread, reports the outcome on the action
 * bar and sends the controller's refreshed input state back.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UnbindDevicePayload(BlockPos controllerPos, String slotName, int index,
        BlockPos targetPos, boolean confirmed) implements CustomPacketPayload {
    public static final Type<UnbindDevicePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "unbind_device"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UnbindDevicePayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        // slotName uses writeUtf's default length limit, which the plain readUtf on the decoding
        // side matches.
        buffer.writeBlockPos(payload.controllerPos); buffer.writeUtf(payload.slotName);
        buffer.writeVarInt(payload.index); buffer.writeBlockPos(payload.targetPos); buffer.writeBoolean(payload.confirmed);
    }, buffer -> new UnbindDevicePayload(buffer.readBlockPos(), buffer.readUtf(), buffer.readVarInt(), buffer.readBlockPos(), buffer.readBoolean()));

    public static void handle(UnbindDevicePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Non-server players and players not allowed to edit near the controller are ignored
            // without any reply.
            if (!(context.player() instanceof ServerPlayer player) ||
                    !C2SWriteAuthorization.canEditNearby(player, payload.controllerPos)) return;
            BindingSlot slot;
            // An unknown slot name makes valueOf throw, and the request is dropped silently.
            try { slot = BindingSlot.valueOf(payload.slotName); }
            catch (IllegalArgumentException ignored) { return; }
            // Bearing slots need an explicit confirmation before unbinding.
            if ((slot == BindingSlot.YAW || slot == BindingSlot.PITCH) && !payload.confirmed) return;
            // The position may no longer hold a controller when the work runs, so the request ends
            // there.
            if (!(player.level().getBlockEntity(payload.controllerPos) instanceof StabilizerControllerBlockEntity controller)) return;
            boolean removed = controller.unbindDevice(slot, payload.index, payload.targetPos);
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(removed
                    ? "message.create_fire_control.device_unbound" : "message.create_fire_control.device_unbind_failed"), true);
            // The state is sent whether or not removal succeeded, so the client's input screen is
            // refreshed either way.
            PacketDistributor.sendToPlayer(player,
                    new FireControlInputsStatePayload(payload.controllerPos, controller.inputUiState(), true));
        });
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
