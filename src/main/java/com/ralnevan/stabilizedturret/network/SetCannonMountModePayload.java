/*
 * Client-to-server request that switches one cannon mount, addressed by targetPos, between pod
 * control and its default mode on the controller at controllerPos. The codec writes the two
 * positions and the flag in a fixed order, and the reader repeats that order. On the server
 * thread, the handler checks that the sender is a server player allowed to edit near the
 * controller. It then applies the change and shows the result as an action-bar message.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetCannonMountModePayload(BlockPos controllerPos, BlockPos targetPos,
                                        boolean podControl) implements CustomPacketPayload {

    public static final Type<SetCannonMountModePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_cannon_mount_mode"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetCannonMountModePayload> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        // The reader lambda consumes the fields in this same order, so a new field
                        // must go in the same place in both lambdas.
                        b.writeBlockPos(p.controllerPos);
                        b.writeBlockPos(p.targetPos);
                        b.writeBoolean(p.podControl);
                    },
                    b -> new SetCannonMountModePayload(b.readBlockPos(), b.readBlockPos(), b.readBoolean())
            );

    public static void handle(SetCannonMountModePayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer player)) return;
            if (!C2SWriteAuthorization.canEditNearby(player, p.controllerPos)) return;
            BlockEntity be = player.level().getBlockEntity(p.controllerPos);
            if (!(be instanceof StabilizerControllerBlockEntity controller)) return;

            // changed decides the message: true picks the pod-control or default text according to
            // podControl, while false always gives the assembly-required text whatever the flag
            // was.
            boolean changed = controller.setCannonMountPodControl(p.targetPos, p.podControl);
            player.displayClientMessage(Component.translatable(changed
                    ? p.podControl
                    ? "message.create_fire_control.cannon_mount_pod_control_enabled"
                    : "message.create_fire_control.cannon_mount_default_enabled"
                    : "message.create_fire_control.cannon_mount_requires_assembly"
            ), true);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
