/*
 * Records one rendering call as static GPU meshes. capture runs an emitter against a recording
 * buffer source that accepts only quad render types, builds each type's vertices and uploads them
 * to a static VertexBuffer. Translucent types keep their sort state and index storage so draw can
 * re-sort them for the current view. GPU buffers are freed only once close has been called and
 * every retain has been matched by a release.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Captures one render call as static GPU meshes, one per render type. */
public final class ThermalModelMesh implements AutoCloseable {
    /**
     * Opaque layers come first because capture sorts types by sortOnUpload.
     */
    final List<Layer> layers;
    /**
     * Vertex bytes plus the index bytes of sorted layers.
     */
    private final long bytes;
    private int references;
    private boolean closeRequested;
    private boolean released;

    private ThermalModelMesh(List<Layer> layers, long bytes) {
        this.layers = List.copyOf(layers);
        this.bytes = bytes;
    }

    public static ThermalModelMesh capture(Consumer<MultiBufferSource> emitter) {
        try (Capture capture = new Capture()) {
            emitter.accept(capture);
            // Checked even though getBuffer already threw, because the emitter may have caught
            // that exception.
            if (capture.unsupported) {
                throw new UnsupportedOperationException("Non-quad qModeling geometry");
            }
            List<Layer> layers = new ArrayList<>();
            long bytes = 0L;
            try {
                ArrayList<RenderType> types = new ArrayList<>(capture.sinks.keySet());
                types.sort(Comparator.comparing(RenderType::sortOnUpload));
                for (RenderType type : types) {
                    MeshData data = capture.sinks.get(type).builder.build();
                    // A type whose builder received no vertices builds to null and gets no layer.
                    if (data == null) {
                        continue;
                    }
                    VertexBuffer vertexBuffer = null;
                    ByteBufferBuilder indexStorage = null;
                    // Once upload is reached, data belongs to the buffer and isn't closed here.
                    // The buffer and index storage are nulled after the Layer takes them, so the
                    // finally block closes them only on failure.
                    boolean ownedTransfer = false;
                    try {
                        bytes += data.vertexBuffer().remaining();
                        MeshData.SortState sortState = null;
                        if (type.sortOnUpload()) {
                            // Sized as index count times index size, at least 256 bytes; for
                            // example 600 four-byte indices need 2400 bytes.
                            indexStorage = new ByteBufferBuilder(Math.max(256,
                                    data.drawState().indexCount() * data.drawState().indexType().bytes));
                            // Initial order only; draw re-sorts for the real view.
                            sortState = data.sortQuads(indexStorage, VertexSorting.DISTANCE_TO_ORIGIN);
                            bytes += (long) (data.drawState().indexCount() * data.drawState().indexType().bytes);
                        }
                        vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                        vertexBuffer.bind();
                        ownedTransfer = true;
                        vertexBuffer.upload(data);
                        layers.add(new Layer(type, vertexBuffer, sortState, indexStorage));
                        vertexBuffer = null;
                        indexStorage = null;
                    } finally {
                        if (!ownedTransfer) {
                            data.close();
                        }
                        if (vertexBuffer != null) {
                            vertexBuffer.close();
                        }
                        if (indexStorage != null) {
                            indexStorage.close();
                        }
                        VertexBuffer.unbind();
                    }
                }
                return new ThermalModelMesh(layers, bytes);
            } catch (RuntimeException | Error exception) {
                layers.forEach(Layer::close);
                throw exception;
            }
        }
    }

    public long bytes() {
        return bytes;
    }

    public void draw(PoseStack pose) {
        draw(pose.last().pose(), null);
    }

    public void draw(Matrix4f pose, Boolean transparent) {
        // The current global model-view combined with the given pose; sorted layers also use it as
        // their sort key.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose);
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        for (Layer layer : layers) {
            // A null transparent draws every layer; TRUE draws only sorted layers and FALSE only
            // unsorted ones.
            if (transparent != null && layer.type.sortOnUpload() != transparent.booleanValue()) {
                continue;
            }
            layer.type.setupRenderState();
            try {
                layer.buffer.bind();
                layer.sort(modelView);
                // Uses the shader that the render type's setupRenderState just selected.
                layer.buffer.drawWithShader(modelView, projection, RenderSystem.getShader());
            } finally {
                VertexBuffer.unbind();
                layer.type.clearRenderState();
            }
        }
    }

    @Override
    public void close() {
        // A retained mesh stays alive until its last release.
        closeRequested = true;
        releaseIfUnused();
    }

    /** Adds a reference; the GPU buffers are freed once closed and every reference is released. */
    public void retain() {
        if (released) {
            throw new IllegalStateException("Thermal model mesh is already released");
        }
        references++;
    }

    public void release() {
        // Releasing more times than retained is rejected.
        if (references <= 0) {
            throw new IllegalStateException("Unbalanced thermal model mesh reference");
        }
        references--;
        releaseIfUnused();
    }

    private void releaseIfUnused() {
        // The released flag makes sure the layers are closed only once.
        if (closeRequested && references == 0 && !released) {
            released = true;
            layers.forEach(Layer::close);
        }
    }

    static final class Layer implements AutoCloseable {
        final RenderType type;
        final VertexBuffer buffer;
        private final MeshData.SortState sorting;
        private final ByteBufferBuilder indices;
        private final Matrix4f lastSort = new Matrix4f();
        private boolean sorted;

        Layer(RenderType type, VertexBuffer buffer, MeshData.SortState sorting, ByteBufferBuilder indices) {
            this.type = type;
            this.buffer = buffer;
            this.sorting = sorting;
            this.indices = indices;
        }

        void sort(Matrix4f modelView) {
            // Skips unsorted layers, and sorted ones whose model-view is within 1e-5 of the one
            // last sorted for. Otherwise each position is moved into view space (m30..m32 hold the
            // translation) and ordered by squared distance from the eye, and a new index buffer is
            // uploaded.
            if (sorting == null || sorted && lastSort.equals(modelView, 1.0E-5F)) {
                return;
            }
            buffer.uploadIndexBuffer(sorting.buildSortedIndexBuffer(indices, VertexSorting.byDistance(
                    position -> {
                        float x = modelView.m00() * position.x + modelView.m10() * position.y
                                + modelView.m20() * position.z + modelView.m30();
                        float y = modelView.m01() * position.x + modelView.m11() * position.y
                                + modelView.m21() * position.z + modelView.m31();
                        float z = modelView.m02() * position.x + modelView.m12() * position.y
                                + modelView.m22() * position.z + modelView.m32();
                        return x * x + y * y + z * z;
                    })));
            lastSort.set(modelView);
            sorted = true;
        }

        @Override
        public void close() {
            buffer.close();
            if (indices != null) {
                indices.close();
            }
        }
    }

    private static final class Capture implements MultiBufferSource, AutoCloseable {
        private final Map<RenderType, Sink> sinks = new LinkedHashMap<>();
        private boolean unsupported;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Any non-quad type sets the flag, so capture fails even if the emitter catches this
            // exception.
            if (type.mode() != VertexFormat.Mode.QUADS) {
                unsupported = true;
                throw new UnsupportedOperationException("Dynamic primitive topology");
            }
            return sinks.computeIfAbsent(type, Sink::new).builder;
        }

        @Override
        public void close() {
            sinks.values().forEach(sink -> sink.bytes.close());
        }
    }

    private static final class Sink {
        /**
         * Each render type starts with 64 KiB of storage, closed with the Capture.
         */
        private final ByteBufferBuilder bytes = new ByteBufferBuilder(65_536);
        private final BufferBuilder builder;

        Sink(RenderType type) {
            builder = new BufferBuilder(bytes, type.mode(), type.format());
        }
    }
}
