/*
 * Decides, for each qModeling workspace block entity in the thermal pass, whether its geometry can
 * be replayed from a cached mesh or must be drawn live through the original callback. Drawing
 * falls back to live when shader-pack geometry is off, a preview capture runs, no frame is open in
 * QModelingThermalRenderBridge, or the object lacks the accessor or is not a block entity.
 * Otherwise a stamp of revision, light, overlay, block state and animation slot keys a
 * ThermalModelMeshCache entry, and the returned mesh is queued into the bridge's current frame.
 * Counts of reused, built and live draws are logged and reset about every ten seconds.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.preview.PreviewCaptureScope;
import com.ralnevan.stabilizedturret.mixin.client.QModelingThermalPartAccess;
import com.ralnevan.stabilizedturret.mixin.client.QModelingThermalWorkspaceAccess;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class QModelingThermalGeometryCache {
    /**
     * Record equality compares both fields, so stamps built from different block states or
     * animation slots are not equal.
     */
    private record State(Object blockState, int animationSlot) {}

    private static final ThermalModelMeshCache cache =
        new ThermalModelMeshCache(128, 67108864L);
    private static long hits;
    private static long builds;
    private static long live;
    private static long lastReport = System.nanoTime();

    public static void render(
        Object workspace,
        PoseStack pose,
        net.minecraft.client.renderer.MultiBufferSource buffers,
        int light,
        int overlay,
        BiConsumer<PoseStack, net.minecraft.client.renderer.MultiBufferSource> original
    ) {
        if (!QModelingThermalRenderBridge.useNativeGeometry() || PreviewCaptureScope.active()
            || !QModelingThermalRenderBridge.hasRenderContext()
            || !(workspace instanceof QModelingThermalWorkspaceAccess access)
            || !(workspace instanceof BlockEntity blockEntity)) {
            original.accept(pose, buffers);
            return;
        }
        var profiler = net.minecraft.client.Minecraft.getInstance().getProfiler();
        profiler.push("qmodeling_thermal_geometry");
        try {
        int animationSlot = access.createFireControl$thermalAnimationSlot();
        // A slot of zero or more with playback running drops any cached entry for this workspace
        // and draws live; a negative slot skips this branch.
        if (animationSlot >= 0 && access.createFireControl$thermalAnimationPlaying()) {
            live++;
            cache.remove(workspace);
            profiler.push("animated_live");
            try {
            original.accept(pose, buffers);
            } finally {
            profiler.pop();
            }
            return;
        }
        var stamp = new ThermalModelMeshCache.Stamp(
            access.createFireControl$thermalRevision(),
            light,
            overlay,
            new State(blockEntity.getBlockState(), animationSlot));
        // The builder captures into a fresh identity PoseStack, so the stored mesh carries no
        // placement; the real pose is applied when queue copies it.
        var mesh = cache.get(workspace, stamp, () -> eligible(access), () -> {
            builds++;
            profiler.push("mesh_build");
            try {
            return ThermalModelMesh.capture(sink -> original.accept(new PoseStack(), sink));
            } finally {
            profiler.pop();
            }
        });
        // When no mesh comes back, the original callback draws directly into the given buffers and
        // is counted as live.
        if (mesh != null) {
            hits++;
            QModelingThermalRenderBridge.queue(mesh, pose);
        } else {
            live++;
            profiler.push("dynamic_live");
            try {
            original.accept(pose, buffers);
            } finally {
            profiler.pop();
            }
        }
        } finally {
        profiler.pop();
        long now = System.nanoTime();
        // 10_000_000_000 ns is ten seconds; reporting only happens on calls that get past the
        // early fallback.
        if (now - lastReport >= 10_000_000_000L) {
            StabilizedTurret.LOGGER.info(
                "qModeling thermal mesh cache: reused={} built={} live={}",
                hits, builds, live);
            hits = builds = live = 0L;
            lastReport = now;
        }
        }
    }

    /**
     * Bone, text, image, item, particle and sound parts are skipped. A part without the accessor,
     * one marked force-dynamic or billboard, or one whose block entity data sets
     * QModelingForceDynamicRender makes the whole workspace ineligible; an empty part list is
     * eligible.
     */
    private static boolean eligible(QModelingThermalWorkspaceAccess workspace) {
        for (var raw : workspace.createFireControl$thermalParts()) {
            if (!(raw instanceof QModelingThermalPartAccess part)) return false;
            if (part.createFireControl$thermalBone() || part.createFireControl$thermalText()
                || part.createFireControl$thermalImage() || part.createFireControl$thermalItem()
                || part.createFireControl$thermalParticle() || part.createFireControl$thermalSound()) continue;
            if (part.createFireControl$thermalForceDynamic()
                || part.createFireControl$thermalBillboard()) return false;
            var data = part.createFireControl$thermalBlockEntityData();
            if (data != null && data.getBoolean("QModelingForceDynamicRender")) return false;
        }
        return true;
    }

    /**
     * Closes the mesh cache and starts a new statistics window.
     */
    public static void shutdown() {
        cache.close();
        hits = builds = live = 0L;
        lastReport = System.nanoTime();
    }

    private QModelingThermalGeometryCache() {
    }
}
