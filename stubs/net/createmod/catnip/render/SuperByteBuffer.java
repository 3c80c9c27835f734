// Stand-in for catnip's SuperByteBuffer (not served by any registry): only the members this mod calls.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix4f;

/** A baked model buffer; the stand-in records nothing and draws nothing. */
public class SuperByteBuffer {
    public SuperByteBuffer transform(PoseStack pose) {
        return this;
    }

    public SuperByteBuffer translate(double x, double y, double z) {
        return this;
    }

    public SuperByteBuffer center() {
        return this;
    }

    public SuperByteBuffer uncenter() {
        return this;
    }

    public SuperByteBuffer rotateDegrees(float angle, Direction.Axis axis) {
        return this;
    }

    public SuperByteBuffer scale(float x, float y, float z) {
        return this;
    }

    public SuperByteBuffer light(int packedLight) {
        return this;
    }

    public SuperByteBuffer useLevelLight(BlockAndTintGetter level, Matrix4f lightTransform) {
        return this;
    }

    public void renderInto(PoseStack pose, VertexConsumer consumer) {
    }

    public boolean isEmpty() {
        return true;
    }
}
