/*
 * Asks the server to assign a bearing binding on a stabilizer controller. The client names a
 * source role and index plus a target position and a new role. The handler checks edit permission
 * near the controller, turns both role names into BindingSlot constants, and hands the request to
 * the controller block entity.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AssignBearingRolePayload(
        BlockPos controllerPos, String sourceRoleName, int index, BlockPos targetPos, String roleName) implements CustomPacketPayload {

    public static final Type<AssignBearingRolePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "assign_bearing_role"));
    /**
     * Both role names are limited to 32 characters when written and when read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssignBearingRolePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBlockPos(payload.controllerPos);
                buffer.writeUtf(payload.sourceRoleName, 32);
                buffer.writeVarInt(payload.index);
                buffer.writeBlockPos(payload.targetPos);
                buffer.writeUtf(payload.roleName, 32);
            },
            buffer -> new AssignBearingRolePayload(buffer.readBlockPos(), buffer.readUtf(32),
                    buffer.readVarInt(), buffer.readBlockPos(), buffer.readUtf(32)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AssignBearingRolePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Non-server players and players who fail the nearby-edit check are dropped before any
            // parsing.
            if (!(context.player() instanceof ServerPlayer player)
                    || !C2SWriteAuthorization.canEditNearby(player, payload.controllerPos)) return;
            BindingSlot sourceRole;
            BindingSlot role;
            // valueOf throws IllegalArgumentException for a name that matches no BindingSlot
            // constant, such as a misspelt role, and the request is then ignored without a reply.
            try {
                sourceRole = BindingSlot.valueOf(payload.sourceRoleName);
                role = BindingSlot.valueOf(payload.roleName);
            } catch (IllegalArgumentException exception) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(payload.controllerPos);
            // Nothing happens if the position holds no controller, for example after the block was
            // broken.
            if (blockEntity instanceof StabilizerControllerBlockEntity controller) {
                controller.assignBearingRole(sourceRole, payload.index, payload.targetPos, role);
            }
        });
    }

}
