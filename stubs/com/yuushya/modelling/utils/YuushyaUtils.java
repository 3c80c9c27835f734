// Stand-in for com.yuushya.modelling.utils.YuushyaUtils (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.utils;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

public final class YuushyaUtils {
    public static void scale(PoseStack poseStack, Vector3f scales) {
        poseStack.scale(scales.x, scales.y, scales.z);
    }

    public static void translate(PoseStack poseStack, Vector3d pos) {
        poseStack.translate(pos.x, pos.y, pos.z);
    }

    /** Rotations are in degrees. */
    public static void rotate(PoseStack poseStack, Vector3f rot) {
        poseStack.mulPose(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(rot.x), (float) Math.toRadians(rot.y), (float) Math.toRadians(rot.z)));
    }

    private YuushyaUtils() {
    }
}
