/*
 * Replaces the armor inspection tool's block readout with equivalent-armor totals gathered along
 * the viewer's line of sight. This happens only when the feature is enabled and the crosshair
 * rests on the inspected block. The toughness wrapper runs the scan and stores its totals in a
 * local shared under the name armorTotals. Within the same addBlockArmorInfo call, the hardness
 * wrapper, the title modifier and the thickness injector read that local. If the toughness wrapper
 * fell back, or has not run yet in that call, the local is null and every later hook keeps the
 * tool's own behavior.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.armor.ArmorInspectionRay;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorInspectionToolItem;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

@Mixin(value = BlockArmorInspectionToolItem.class, remap = false)
public abstract class EquivalentArmorInspectionMixin {

    /**
     * Wraps the tool's toughness lookup and is the only hook that fills the shared totals, so it
     * decides for the whole tooltip whether the equivalent-armor view is used.
     */
    @WrapOperation(method = "addBlockArmorInfo", at = @At(value = "INVOKE",
            target = "Lrbasamoyai/createbigcannons/block_armor_properties/BlockArmorPropertiesProvider;toughness(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Z)D"))
    private static double fireControl$inspectToughness(BlockArmorPropertiesProvider instance,
                                                       Level level, BlockState state, BlockPos pos, boolean side,
                                                       Operation<Double> original,
                                                       @Share(value = "armorTotals") LocalRef<ArmorInspectionRay.Totals> totals) {
        Minecraft mc = Minecraft.getInstance();
        Entity viewer = mc.getCameraEntity();
        // Falls back to the single-block toughness when the feature is off, when there is no
        // camera entity, or when the crosshair is not on a block. It also falls back when the
        // crosshair is on a block other than pos, which leaves the shared totals null.
        if (!EquivalentArmor.enabled() || viewer == null
                || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !hit.getBlockPos().equals(pos))
            return original.call(instance, level, state, pos, side);

        // The partial tick interpolates the eye position between ticks, so the ray starts where
        // the rendered camera actually is.
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 eye = Sable.HELPER.getEyePositionInterpolated(viewer, partialTick);
        // Client sub-levels are posed with their render pose for this partial tick and other
        // bodies with their logical pose, so the ray meets blocks where they appear on screen.
        ArmorInspectionRay.Totals scan = ArmorInspectionRay.scan(level, hit, eye,
                body -> body instanceof ClientSubLevel client ? client.renderPose(partialTick) : body.logicalPose());
        // Stored before returning, so the hardness, title and thickness hooks that run later in
        // addBlockArmorInfo see the scan.
        totals.set(scan);
        return scan.toughness();
    }

    @WrapOperation(method = "addBlockArmorInfo", at = @At(value = "INVOKE",
            target = "Lrbasamoyai/createbigcannons/block_armor_properties/BlockArmorPropertiesProvider;hardness(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Z)D"))
    private static double fireControl$inspectHardness(BlockArmorPropertiesProvider instance,
                                                      Level level, BlockState state, BlockPos pos, boolean side,
                                                      Operation<Double> original,
                                                      @Share(value = "armorTotals") LocalRef<ArmorInspectionRay.Totals> totals) {
        // A null value means the toughness wrapper fell back or has not run, so the block's own
        // hardness is used.
        ArmorInspectionRay.Totals scan = totals.get();
        return scan == null ? original.call(instance, level, state, pos, side) : scan.hardness();
    }

    @ModifyExpressionValue(method = "addBlockArmorInfo", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/chat/Component;translatable(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
            ordinal = 0))
    private static MutableComponent fireControl$inspectionTitle(MutableComponent original,
                                                                @Share(value = "armorTotals") LocalRef<ArmorInspectionRay.Totals> totals) {
        // Ordinal 0 targets the first translatable(String) call in addBlockArmorInfo; the text is
        // swapped only when a scan exists.
        return totals.get() == null ? original
                : Component.translatable("tooltip.create_fire_control.armor.equivalent_title");
    }

    /**
     * Runs after the second forGoggles call (ordinal 1) and appends one extra tooltip line.
     */
    @Inject(method = "addBlockArmorInfo", at = @At(value = "INVOKE",
            target = "Lnet/createmod/catnip/lang/LangBuilder;forGoggles(Ljava/util/List;I)V",
            ordinal = 1, shift = At.Shift.AFTER))
    private static void fireControl$inspectThickness(List<Component> tooltip, Level level, BlockPos pos,
                                                     BlockState state, CallbackInfo ci,
                                                     @Share(value = "armorTotals") LocalRef<ArmorInspectionRay.Totals> totals) {
        ArmorInspectionRay.Totals scan = totals.get();
        // Without a scan, nothing is appended and the tooltip keeps the tool's own lines.
        if (scan == null) return;
        tooltip.add(Component.translatable("tooltip.create_fire_control.armor.equivalent_thickness",
                scan.millimeters(), scan.blocks()));
    }
}
