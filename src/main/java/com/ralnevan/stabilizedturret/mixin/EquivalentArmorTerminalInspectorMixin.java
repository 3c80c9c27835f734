/*
 * Makes the server handler of the terminal-ballistics inspect-block packet aware of equivalent
 * armour. The snapshot build runs inside an EquivalentArmor.inspect scope. The scope receives the
 * block, the player's eye position and the hit location, and try-with-resources closes it even if
 * the build throws. For the reach check, the position is first transformed by the pose of any
 * sub-level body that contains it.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.cbc_terminal_ballistics.debug.InspectionSnapshot;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the terminal ballistics block inspector aware of equivalent armour: the snapshot is built
 * inside an inspection scope along the player's view ray, and the reach check measures against the
 * world position of blocks on moving structures.
 */
@Mixin(targets = "com.cbc_terminal_ballistics.network.ServerboundInspectBlockPacket", remap = false)
public abstract class EquivalentArmorTerminalInspectorMixin {

    @WrapOperation(
            method = "lambda$handle$1",
            at = @At(value = "INVOKE",
                    target = "Lcom/cbc_terminal_ballistics/debug/InspectionSnapshot;build(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/BlockHitResult;)Lcom/cbc_terminal_ballistics/debug/InspectionSnapshot;")
    )
    private static InspectionSnapshot fireControl$serverViewRay(ServerLevel level, BlockPos hitPos,
            BlockHitResult hit, Operation<InspectionSnapshot> original, @Local ServerPlayer player) {
        // The scope variable is unused. It exists only so that close() runs once the build
        // returns.
        try (EquivalentArmor.Scope ignored = EquivalentArmor.inspect(
                level, hitPos, player.getEyePosition(), hit.getLocation())) {
            return original.call(level, hitPos, hit);
        }
    }

    @WrapOperation(method = "lambda$handle$1",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;distanceToSqr(Lnet/minecraft/world/phys/Vec3;)D"))
    private static double fireControl$structureDistance(ServerPlayer player, Vec3 pos,
            Operation<Double> original) {
        // With equivalent armour disabled, the native distance is returned unchanged.
        if (!EquivalentArmor.enabled()) return original.call(player, pos);
        // BlockPos.containing floors the vector to find the block, and from it the body, that
        // holds the position.
        SubLevel body = Sable.HELPER.getContaining(player.level(), BlockPos.containing(pos));
        // Positions not on any body are measured as given. Otherwise the distance is taken to the
        // world position given by the body's pose.
        return original.call(player, body == null ? pos : body.logicalPose().transformPosition(pos));
    }
}
