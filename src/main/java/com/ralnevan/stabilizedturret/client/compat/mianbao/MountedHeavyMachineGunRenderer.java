/*
 * Draws the heavy machine guns fitted to the sides of a mounted cannon contraption, using the
 * contraption's model and view matrices. render returns early unless the contraption is both a
 * mounted cannon and a gun carrier, and its initial orientation is horizontal. Both sides share
 * one block state: the gun block, turned to face forward where it has a facing property. For each
 * side that has an attachment, the block model is placed at the gun's local centre. The right gun
 * is drawn as a mirror image, through a solid render type with culling turned off.
 */
package com.ralnevan.stabilizedturret.client.compat.mianbao;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier;
import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public final class MountedHeavyMachineGunRenderer {
    /**
     * Mirroring with a negative scale reverses the winding order of the faces, so back-face
     * culling would drop the visible sides. Culling is turned off here for that reason; other
     * settings follow the normal solid block pipeline.
     */
    private static final RenderType MIRRORED_SOLID = RenderType.create(
            "create_fire_control_mirrored_mounted_heavy_machine_gun",
            DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS,
            4_194_304,
            true,
            false,
            RenderType.CompositeState.builder()
                    .setLightmapState(RenderType.LIGHTMAP)
                    .setShaderState(RenderType.RENDERTYPE_SOLID_SHADER)
                    .setTextureState(RenderType.BLOCK_SHEET_MIPPED)
                    .setCullState(RenderType.NO_CULL)
                    .createCompositeState(true)
    );

    public static void render(
            final PitchOrientedContraptionEntity entity,
            final ContraptionMatrices matrices,
            final MultiBufferSource buffers
    ) {
        if (!(entity.getContraption() instanceof AbstractMountedCannonContraption cannon)
                || !(cannon instanceof MountedHeavyMachineGunCarrier carrier)) return;

        final Direction forward = cannon.initialOrientation();
        // Mirroring and block facing only work for horizontal directions, so a null or vertical
        // orientation draws nothing.
        if (forward == null || !forward.getAxis().isHorizontal()) return;

        final Block heavyMachineGun = BuiltInRegistries.BLOCK.get(MountedHeavyMachineGunCompat.HEAVY_MACHINE_GUN);
        BlockState state = heavyMachineGun.defaultBlockState();
        // setValue throws for a property the state lacks, so facing is only set when the block has
        // HORIZONTAL_FACING.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, forward);
        }
        // Sampled once at the entity's block position and shared by both guns.
        final int light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());

        for (final MountedHeavyMachineGunCarrier.Side side : MountedHeavyMachineGunCarrier.Side.values()) {
            final MountedHeavyMachineGunCarrier.Attachment attachment =
                    carrier.createFireControl$getMountedHeavyMachineGun(side);
            // Sides without a gun are skipped, so a carrier can show zero, one or two guns.
            if (attachment == null) continue;

            final Vec3 center = MountedHeavyMachineGunCompat.localGunCenter(cannon, side, attachment);
            final SuperByteBuffer model = CachedBuffers.block(state);
            // The model's origin is its block corner, so subtracting 0.5 on each axis puts the
            // block's centre on the computed gun centre.
            model.transform(matrices.getModel()).translate(center.x - 0.5, center.y - 0.5, center.z - 0.5);
            // The right-side gun is the left model mirrored across the sideways axis.
            if (side == MountedHeavyMachineGunCarrier.Side.RIGHT) {
                // Centring before the scale makes the mirror flip about the block's own middle, so
                // the gun stays at the position set above. The flipped axis is the one across the
                // forward direction. Forward NORTH lies on Z, so X is negated; forward EAST lies
                // on X, so Z is negated.
                model.center();
                if (forward.getAxis() == Direction.Axis.Z) {
                    model.scale(-1.0f, 1.0f, 1.0f);
                } else {
                    model.scale(1.0f, 1.0f, -1.0f);
                }
                model.uncenter();
            }
            model.light(light)
                    .useLevelLight(entity.level(), matrices.getWorld())
                    .renderInto(
                            matrices.getViewProjection(),
                            buffers.getBuffer(side == MountedHeavyMachineGunCarrier.Side.RIGHT
                                    ? MIRRORED_SOLID
                                    : RenderType.solid())
                    );
        }
    }

    /**
     * Only holds static members and is never instantiated.
     */
    private MountedHeavyMachineGunRenderer() {
    }
}
