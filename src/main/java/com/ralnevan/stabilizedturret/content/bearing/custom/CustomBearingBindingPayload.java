/*
 * Carries a client request to bind a held tool to a custom bearing entity, identified by entity id
 * and hand, and runs the binding on the server. The codec writes the id as a var-int followed by
 * the hand enum, and reads them back in the same order. handle defers the work to the main thread,
 * resolves the entity in the sender's level and passes it to bind. bind checks permission and the
 * held item, then casts the player's look ray to confirm the bearing is targeted. It then either
 * forwards a built use-on context to the tool-gun flow, or tries stabilizer binding and then
 * auto-defense display binding.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.ralnevan.stabilizedturret.content.controller.AutoDefenseDisplayBindingHandler;
import com.ralnevan.stabilizedturret.content.controller.StabilizerBindingHandler;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.Sable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CustomBearingBindingPayload(int entityId, InteractionHand hand) implements CustomPacketPayload {
    static final Type<CustomBearingBindingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "bind_custom_bearing"));

    /**
     * Writer and reader must stay in step: var-int id first, then the hand enum; the constructor
     * arguments are evaluated left to right, so reads happen in that order.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, CustomBearingBindingPayload> CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarInt(payload.entityId());
                        buffer.writeEnum(payload.hand());
                    },
                    buffer -> new CustomBearingBindingPayload(buffer.readVarInt(), buffer.readEnum(InteractionHand.class))
            );

    @Override
    public Type<CustomBearingBindingPayload> type() {
        return TYPE;
    }

    static void handle(CustomBearingBindingPayload payload, IPayloadContext context) {
        // The lambda runs later on the main thread, so the entity lookup and every world access
        // inside bind happen there rather than on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            Entity entity = player.level().getEntity(payload.entityId());
            // Ids that no longer resolve, or that resolve to any other entity type, are dropped
            // without a reply.
            if (entity instanceof CustomBearingEntity bearing) {
                bind(player, bearing, payload.hand());
            }
        });
    }

    /**
     * Every rejected path returns PASS, and CONSUME is returned only when one of the two binding
     * handlers reports success; the tool-gun branch returns whatever useToolGun returns.
     */
    static InteractionResult bind(ServerPlayer player, CustomBearingEntity bearing, InteractionHand hand) {
        if (bearing.isRemoved() || !CustomBearings.mayEdit(player, bearing)) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        boolean tool = CustomBearings.isToolGun(stack);
        // Only the tool gun or Create's wrench proceed; anything else in the hand is ignored.
        if (!tool && !AllItems.WRENCH.isIn(stack)) {
            return InteractionResult.PASS;
        }
        double reach = player.blockInteractionRange();
        Vec3 eye = Sable.HELPER.getEyePositionInterpolated(player, 1.0F);
        // The ray reaches slightly past the interaction range, e.g. a range of 4.5 gives a
        // 4.65-block ray from the eye.
        Vec3 target = eye.add(player.getLookAngle().scale(reach + 0.15));
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, target, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Both the ray ends and the nearest block hit go to the bearing, and a null result means
        // the look ray does not select this bearing.
        var frame = bearing.clipBindingFrame(eye, target, block, 1.0F);
        if (frame == null) {
            return InteractionResult.PASS;
        }
        if (tool) {
            // Moves from the cell centre half a block against the facing, onto the backing-side
            // face; for facing UP the point drops from y+0.5 to y.
            Vec3 surface = bearing.cell().getCenter().relative(bearing.facing().getOpposite(), 0.5);
            UseOnContext context = new UseOnContext(player, hand,
                    new BlockHitResult(surface, bearing.facing(), bearing.cell(), false));
            return CustomBearingFlightController.useToolGun(context, bearing.controller());
        }
        // The operator short-circuits, so auto-defense binding is only attempted when stabilizer
        // binding returns false.
        return StabilizerBindingHandler.bindCustomBearing(player, bearing)
                || AutoDefenseDisplayBindingHandler.bindCustomBearing(player, bearing)
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
