// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Receives vertices; the convenience forms transform positions and normals before passing them on. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
        return addVertex(pose, position.x(), position.y(), position.z());
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    default VertexConsumer setWhiteAlpha(int alpha) {
        return setColor(255, 255, 255, alpha);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, (packedOverlay >> 16) & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(packedOverlay);
        setLight(packedLight);
        setNormal(normalX, normalY, normalZ);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, alpha,
                new int[] {packedLight, packedLight, packedLight, packedLight}, packedOverlay, false);
    }

    /** Reads the quad's packed vertices (8 ints each: x, y, z, colour, u, v, light, normal). */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
            float blue, float alpha, int[] lights, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        // The stride is a quarter of the array and exactly four vertices are read, while
        // Minecraft's version reads fixed eight-int vertices and takes the vertex count from the
        // array length; for the usual 32-int quad both give four vertices of eight ints.
        int stride = data.length / 4;
        // A quad with no direction gets an upward normal here, whereas Minecraft's version reads
        // the direction's normal directly and throws a NullPointerException on null.
        Vector3f normal = quad.getDirection() == null ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                        quad.getDirection().getStepZ());
        for (int i = 0; i < 4; i++) {
            int base = i * stride;
            float x = Float.intBitsToFloat(data[base]);
            float y = Float.intBitsToFloat(data[base + 1]);
            float z = Float.intBitsToFloat(data[base + 2]);
            float shade = brightness[i];
            float r = red * shade, g = green * shade, b = blue * shade;
            if (readExistingColor && stride > 3) {
                int packed = data[base + 3];
                r *= (packed & 0xFF) / 255.0F;
                g *= ((packed >> 8) & 0xFF) / 255.0F;
                b *= ((packed >> 16) & 0xFF) / 255.0F;
            }
            // Texture coordinates fall back to zero when a vertex has six ints or fewer;
            // Minecraft's version always reads them at fixed offsets.
            float u = stride > 5 ? Float.intBitsToFloat(data[base + 4]) : 0.0F;
            float v = stride > 5 ? Float.intBitsToFloat(data[base + 5]) : 0.0F;
            addVertex(pose, x, y, z);
            setColor(r, g, b, alpha);
            setUv(u, v);
            setOverlay(packedOverlay);
            setLight(lights[i]);
            setNormal(pose, normal.x(), normal.y(), normal.z());
        }
    }
}
