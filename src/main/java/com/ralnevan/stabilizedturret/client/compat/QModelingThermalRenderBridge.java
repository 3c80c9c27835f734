/*
 * Opens a per-frame thermal render context that routes qModeling drawing into the shader-pack
 * thermal framebuffer. render takes a pooled Buffers, pushes it on the active stack so
 * hasRenderContext and queue can see it, and lets the renderer draw into its buffer source. It
 * then draws queued cached meshes in an opaque pass followed by a transparent pass before
 * flushing. Queued meshes are retained in queue and released when the frame ends, and at most two
 * Buffers are kept for reuse.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

public final class QModelingThermalRenderBridge {
    private static final class Buffers {
        private final ThermalModelBufferSource source = new ThermalModelBufferSource();
        private final List<Queued> meshes = new ArrayList<>();
    }
    private record Queued(ThermalModelMesh mesh, org.joml.Matrix4f pose) {}

    /**
     * available pools idle Buffers; active is a stack, so a nested render queues into the
     * innermost frame.
     */
    private static final ArrayDeque<Buffers> available = new ArrayDeque<>();
    private static final ArrayDeque<Buffers> active = new ArrayDeque<>();
    private static boolean logged;

    public static boolean useNativeGeometry() {
        return ThermalRenderMode.isShaderPackThermal();
    }

    public static void render(MultiBufferSource originalBuffers, Consumer<MultiBufferSource> renderer) {
        int target = IrisThermalFramebufferBridge.getFramebufferId();
        // Without shader-pack thermal mode or a nonzero framebuffer id, the renderer gets the
        // original buffers unchanged.
        if (!useNativeGeometry() || target == 0) {
            renderer.accept(originalBuffers);
            return;
        }
        var buffers = available.pollFirst();
        if (buffers == null) buffers = new Buffers();
        var targetBuffer = Minecraft.getInstance().getMainRenderTarget();
        var profiler = Minecraft.getInstance().getProfiler();
        boolean completed = false;
        try (var ignored = new ThermalFramebufferScope(target, targetBuffer.width, targetBuffer.height)) {
            active.push(buffers);
            profiler.push("qmodeling_thermal_frame");
            try {
            renderer.accept(buffers.source);
            // Batched opaque geometry is ended before the cached meshes draw, and every cached
            // mesh draws opaque before any draws transparent.
            if (!buffers.meshes.isEmpty()) {
                buffers.source.endOpaqueBatch();
                profiler.push("cached_opaque");
                try {
            for (var item : buffers.meshes) item.mesh.draw(item.pose, false);
                } finally {
            profiler.pop();
                }
                profiler.push("cached_transparent");
                try {
            for (var item : buffers.meshes) item.mesh.draw(item.pose, true);
                } finally {
            profiler.pop();
                }
            }
        buffers.source.endBatch();
            } finally {
            profiler.pop();
            active.pop();
            buffers.meshes.forEach(item -> item.mesh.release());
            buffers.meshes.clear();
            }
            // completed stays false if anything throws, so that Buffers is closed rather than
            // returned to the pool.
            completed = true;
            if (!logged) {
        logged = true;
        StabilizedTurret.LOGGER.info("Enabled qModeling shader-pack thermal geometry route");
            }
        } finally {
        // With two Buffers already pooled, a third is closed instead of kept.
        if (completed && available.size() < 2) available.addFirst(buffers);
        else buffers.source.close();
        }
    }

    public static boolean hasRenderContext() {
        return !active.isEmpty();
    }

    /**
     * Must run inside render, or getFirst throws NoSuchElementException on the empty stack; the
     * matrix is copied so later PoseStack changes do not move the queued draw.
     */
    public static void queue(ThermalModelMesh mesh, PoseStack pose) {
        var queued = new Queued(mesh, new org.joml.Matrix4f(pose.last().pose()));
        mesh.retain();
        active.getFirst().meshes.add(queued);
    }

    /**
     * Also shuts down the geometry cache, then closes every pooled Buffers; Buffers held by an
     * open frame are left alone.
     */
    public static void shutdown() {
        QModelingThermalGeometryCache.shutdown();
        Buffers buffers;
        while ((buffers = available.pollFirst()) != null) {
            buffers.source.close();
        }
    }

    private QModelingThermalRenderBridge() {
    }
}
