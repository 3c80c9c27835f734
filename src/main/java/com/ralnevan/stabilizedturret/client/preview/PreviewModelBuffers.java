/*
 * Acts as a buffer source that records quad geometry per texture so an ordinary renderer can be
 * baked into static vertex buffers. getBuffer maps quad render types to a Sink keyed by texture
 * and discards other modes. A Sink holds each vertex until the next starts, then writes position,
 * UV and shaded color while keeping raw positions and bounds. upload() turns each sink with data
 * into a Layer owning a GPU buffer; close() frees the CPU byte buffers.
 */
package com.ralnevan.stabilizedturret.client.preview;

import com.ralnevan.stabilizedturret.mixin.client.PreviewRenderStateAccessor;
import com.ralnevan.stabilizedturret.mixin.client.PreviewRenderTypeAccessor;
import com.ralnevan.stabilizedturret.mixin.client.PreviewTextureStateAccessor;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

final class PreviewModelBuffers implements MultiBufferSource, AutoCloseable {
/**
 * Texture to bind, uploaded buffer, vertex count, flat positions with three floats per vertex, and
 * their bounding box; closing frees the GPU buffer.
 */
record Layer(ResourceLocation texture, VertexBuffer buffer, int vertices, float[] positions, AABB bounds)
        implements AutoCloseable {
    @Override public void close() { buffer.close(); }
}
    /**
     * One sink per texture in first-use order, so render types sharing a texture merge into one
     * layer.
     */
    private final Map<ResourceLocation, Sink> sinks = new LinkedHashMap<>();

    @Override public VertexConsumer getBuffer(RenderType type) {
        if (type.mode() != VertexFormat.Mode.QUADS) return DISCARD;
        // Block atlas is the fallback when the type exposes no texture state or its texture has no
        // location.
        var texture = TextureAtlas.LOCATION_BLOCKS;
        if (type instanceof PreviewRenderTypeAccessor access) {
            var state = (PreviewRenderStateAccessor) (Object) access.createFireControl$previewState();
            var shard = (PreviewTextureStateAccessor) state.createFireControl$previewTexture();
            texture = shard.createFireControl$previewTextureLocation().orElse(texture);
        }
        return sinks.computeIfAbsent(texture, ignored -> new Sink());
    }

    /**
     * Returns null rather than an empty list when no sink produced data; on failure, layers
     * already created are closed before rethrowing.
     */
    List<Layer> upload() {
        var result = new ArrayList<Layer>();
        try {
            for (var entry : sinks.entrySet()) {
                // flush writes the last vertex, which the sink has held back until now.
                var sink = entry.getValue(); sink.flush();
                MeshData data = sink.builder.build();
                // A null build means the sink received no vertices.
                if (data == null) continue;
                var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                // A buffer whose upload fails is closed here, and unbind runs either way.
                try { buffer.bind(); buffer.upload(data); } catch (RuntimeException failure) {
                    buffer.close(); throw failure;
                } finally { VertexBuffer.unbind(); }
                result.add(new Layer(entry.getKey(), buffer, sink.count, sink.positions.toFloatArray(),
                        new AABB(sink.minX, sink.minY, sink.minZ, sink.maxX, sink.maxY, sink.maxZ)));
            }
            return result.isEmpty() ? null : List.copyOf(result);
        } catch (RuntimeException failure) {
            result.forEach(Layer::close); throw failure;
        }
    }

    private final class Sink implements VertexConsumer {
        final ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
        final BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        final FloatArrayList positions = new FloatArrayList();
        float x, y, z, u, v, shade = 1f;
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        int red = 255, green = 255, blue = 255, alpha = 255, count;
        /**
         * True between addVertex and the flush that writes it, so setters called after addVertex
         * still apply to that vertex.
         */
        boolean pending;

        void flush() {
            if (!pending) return;
            builder.addVertex(x, y, z).setUv(u, v)
                    .setColor((int) (red * shade), (int) (green * shade), (int) (blue * shade), alpha);
            positions.add(x); positions.add(y); positions.add(z);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            count++; pending = false;
        }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Starting a vertex flushes the previous one and resets UV, color and shade, so a
            // vertex with no setColor is opaque white.
            flush(); this.x = x; this.y = y; this.z = z; u = v = 0; red = green = blue = alpha = 255;
            shade = 1f; pending = true; return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            red = r; green = g; blue = b; alpha = a; return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
        /**
         * Overlay and light coordinates are dropped since the format has no slot for them.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            // Directional shade from the normal: up gives 0.65+0.25 = 0.9, along x 0.75, along z
            // or down 0.65.
            shade = 0.65f + 0.25f * Math.max(0f, y) + 0.10f * Math.abs(x); return this;
        }
    }

    /**
     * Target for non-quad render types; everything written to it is ignored.
     */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    /**
     * Frees only CPU byte buffers; GPU buffers belong to the layers returned by upload().
     */
    @Override public void close() { sinks.values().forEach(sink -> sink.bytes.close()); sinks.clear(); }
}
