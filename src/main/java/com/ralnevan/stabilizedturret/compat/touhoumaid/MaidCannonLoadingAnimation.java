/*
 * Client-side animation for maids loading a cannon. Arm poses follow a per-maid progress read from
 * MaidLoadingClientState, and the whole model is tilted to match the sublevel the maid is on. The
 * bedrock and gecko model paths sample the same keyframe tables through sample and pulse, so both
 * renderers show the same motion. A negative progress leaves the arms untouched, while the tilt
 * depends only on the maid's current task and not on progress.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart;
import com.github.tartaricacid.touhoulittlemaid.api.animation.ICustomAnimation;
import com.github.tartaricacid.touhoulittlemaid.api.animation.IModelRenderer;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.ralnevan.stabilizedturret.client.MaidLoadingClientState;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3d;

@OnlyIn(Dist.CLIENT)
final class MaidCannonLoadingAnimation implements ICustomAnimation<Mob> {
    /**
     * Keyframe times in progress units; RIGHT_X and LEFT_X give arm pitch in degrees at each of
     * these times and must have the same length as TIMES.
     */
    private static final float[] TIMES = {0.00F, 0.15F, 0.30F, 0.55F, 0.75F, 1.00F};
    private static final float[] RIGHT_X = {0.0F, 72.0F, 38.0F, 82.0F, 55.0F, 0.0F};
    private static final float[] LEFT_X = {0.0F, 12.0F, 68.0F, 78.0F, 12.0F, 0.0F};

    /**
     * Both rotation hooks apply the same tilt, so the model follows the sublevel in either
     * renderer.
     */
    @Override
    public void setupRotations(Mob maid, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        applySubLevelTilt(maid, poseStack, partialTicks);
    }

    @Override
    public void setupGeckoRotations(Mob maid, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        applySubLevelTilt(maid, poseStack, partialTicks);
    }

    @Override
    public void setRotationAngles(
            Mob maid,
            HashMap<String, ? extends IModelRenderer> models,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        final float progress = MaidLoadingClientState.progress(maid.getUUID());
        if (progress < 0.0F) {
            return;
        }
        final float rightX = sample(RIGHT_X, progress);
        final float leftX = sample(LEFT_X, progress);
        final BedrockPart right = ICustomAnimation.getPartOrNull(models, "armRight");
        final BedrockPart left = ICustomAnimation.getPartOrNull(models, "armLeft");
        // Bedrock parts are set from their initial rotation, so the pose is absolute each frame,
        // and the two arms roll in opposite directions by up to 8 degrees.
        if (right != null) {
            right.xRot = right.getInitRotX() + rightX * Mth.DEG_TO_RAD;
            right.zRot = right.getInitRotZ() - 8.0F * Mth.DEG_TO_RAD * pulse(progress);
        }
        if (left != null) {
            left.xRot = left.getInitRotX() + leftX * Mth.DEG_TO_RAD;
            left.zRot = left.getInitRotZ() + 8.0F * Mth.DEG_TO_RAD * pulse(progress);
        }
    }

    @Override
    public void setGeckoRotationAngles(
            Mob maid,
            AnimatedGeoModel model,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        final float progress = MaidLoadingClientState.progress(maid.getUUID());
        if (progress < 0.0F) {
            return;
        }
        // Gecko bones take the offsets through addRotation, so the keyframe angles are added on
        // top of the rotation the bone already has this frame.
        applyGecko(model.rightArm(), sample(RIGHT_X, progress), -8.0F * pulse(progress));
        applyGecko(model.leftArm(), sample(LEFT_X, progress), 8.0F * pulse(progress));
    }

    private static void applyGecko(final AnimatedGeoBone arm, final float xDegrees, final float zDegrees) {
        if (arm == null) {
            return;
        }
        arm.addRotationX(xDegrees * Mth.DEG_TO_RAD);
        arm.addRotationZ(zDegrees * Mth.DEG_TO_RAD);
    }

    // Keyframe lookup with smoothstep easing between neighbouring keys.
    private static float sample(final float[] values, final float progress) {
        // Progress is clamped first, so out-of-range values hold the first or last key. Example:
        // progress 0.225 lies between keys 0.15 and 0.30, local is 0.5, smoothstep keeps it at
        // 0.5, and the right arm gets the lerp of 72 and 38, which is 55 degrees.
        final float clamped = Mth.clamp(progress, 0.0F, 1.0F);
        for (int i = 1; i < TIMES.length; i++) {
            if (clamped <= TIMES[i]) {
                float local = (clamped - TIMES[i - 1]) / (TIMES[i] - TIMES[i - 1]);
                local = local * local * (3.0F - 2.0F * local);
                return Mth.lerp(local, values[i - 1], values[i]);
            }
        }
        return values[values.length - 1];
    }

    /**
     * Half a sine wave over progress: it is 0 at both ends and 1 at 0.5, so the arm roll peaks
     * mid-load at 8 degrees.
     */
    private static float pulse(final float progress) {
        return Mth.sin(Mth.clamp(progress, 0.0F, 1.0F) * Mth.PI);
    }

    private static void applySubLevelTilt(final Mob mob, final PoseStack poseStack, final float partialTicks) {
        if (!(mob instanceof EntityMaid maid) || maid.getTask() == null
                || !TaskCannonLoading.UID.equals(maid.getTask().getUid())) {
            return;
        }
        // The tracking sublevel is preferred; when there is none or it has been removed, the
        // sublevel containing the maid is used instead.
        SubLevel subLevel = Sable.HELPER.getTrackingSubLevel(maid);
        if (subLevel == null || subLevel.isRemoved()) {
            subLevel = Sable.HELPER.getContaining(maid);
        }
        if (!(subLevel instanceof ClientSubLevel clientSubLevel)) {
            return;
        }
        // Rotating world up by the sublevel's interpolated render orientation gives the sublevel's
        // up direction for this frame.
        final Vector3d up = clientSubLevel.renderPose(partialTicks).orientation()
                .transform(new Vector3d(0.0D, 1.0D, 0.0D));
        // Non-finite or near-zero vectors are skipped, so normalize never divides by zero or
        // spreads NaN into the pose.
        if (!Double.isFinite(up.x) || !Double.isFinite(up.y) || !Double.isFinite(up.z)
                || up.lengthSquared() < 1.0e-8D) {
            return;
        }
        up.normalize();
        // rotationTo builds the shortest rotation that takes world up onto that direction, so a
        // sublevel that is not tilted leaves the model unchanged.
        poseStack.mulPose(new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, (float) up.x, (float) up.y, (float) up.z));
    }
}
