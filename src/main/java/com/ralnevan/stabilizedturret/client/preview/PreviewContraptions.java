/*
 * Captures static preview meshes of contraption entities in allowed sub-levels and keeps them
 * keyed by entity UUID. tick() spreads the work over frames: when the candidate list is used up
 * and ten ticks have passed, a discovery pass rebuilds it and drops entries whose entity was not
 * found. Then at most two candidates per tick are rendered into a PreviewModelBuffers and
 * uploaded. Entry.model later places each mesh relative to its body pose. Replaced or dropped
 * entries release their GPU layers, and close() releases all of them.
 */
package com.ralnevan.stabilizedturret.client.preview;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ClientContraption;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

final class PreviewContraptions implements AutoCloseable {
    /**
     * One captured contraption: body is the sub-level UUID whose pose places it, plotCoordinates
     * marks positions already in plot space, and cannon flags mounted-cannon contraptions.
     */
    record Entry(AbstractContraptionEntity entity, UUID body, boolean plotCoordinates,
                 List<PreviewModelBuffers.Layer> layers, boolean cannon) {
        /**
         * Returns the body pose translated by the entity's interpolated position minus the plot
         * center block, or null when the level, pose, sub-level or entity is gone. Example: pt
         * 0.5, xOld 10 and x 12 give x 11; with center x 8 the x translation is 3.
         */
        Matrix4f model(Map<UUID, Matrix4f> bodies, float pt) {
            Minecraft mc = Minecraft.getInstance(); Matrix4f bodyPose = bodies.get(body);
            if (mc.level == null || bodyPose == null) return null;
            SubLevel sub = SubLevelContainer.getContainer(mc.level).getSubLevel(body);
            if (sub == null || sub.isRemoved() || entity.isRemoved()) return null;
            Vec3 pos = new Vec3(Mth.lerp(pt, entity.xOld, entity.getX()),
                    Mth.lerp(pt, entity.yOld, entity.getY()), Mth.lerp(pt, entity.zOld, entity.getZ()));
            // Positions not in plot space are mapped into the sub-level's local frame first, so
            // both cases share the plot-center origin.
            if (!plotCoordinates) pos = sub.logicalPose().transformPositionInverse(pos);
            BlockPos origin = sub.getPlot().getCenterBlock();
            return new Matrix4f(bodyPose).translate((float) (pos.x - origin.getX()),
                    (float) (pos.y - origin.getY()), (float) (pos.z - origin.getZ()));
        }
    }

    /**
     * Insertion-ordered, so entries() runs in first-capture order; replacing a key keeps its
     * place.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * Entity type names already warned about, so each failing type logs once until close().
     */
    private final Set<String> failed = new HashSet<>();
    private record Candidate(AbstractContraptionEntity entity, UUID body, boolean plot) {}
    /**
     * Current candidate list; cursor is the next index to process.
     */
    private List<Candidate> pending = List.of();
    /**
     * nextScan is the tick at which discovery may run again.
     */
    private int ticks, cursor, nextScan;

    Collection<Entry> entries() { return entries.values(); }

    void tick(Set<UUID> allowed) {
        ticks++; Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        // Rediscovery waits until the previous list is fully consumed, so a long list finishes
        // before it is replaced.
        if (cursor >= pending.size() && ticks >= nextScan) discover(mc, allowed);
        // At most two captures per tick, stopping early once a capture ends past the 2 ms budget.
        long deadline = System.nanoTime() + 2_000_000L;
        for (int steps = 0; cursor < pending.size() && steps < 2; steps++) {
            Candidate candidate = pending.get(cursor++);
            // allowed is checked again since it may have changed after discovery; skipped
            // candidates still advance the cursor.
            if (allowed.contains(candidate.body) && !candidate.entity.isRemoved()) capture(mc, candidate);
            if (System.nanoTime() >= deadline) break;
        }
    }

    private void discover(Minecraft mc, Set<UUID> allowed) {
        Set<UUID> keep = new HashSet<>(); List<Candidate> candidates = new ArrayList<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof AbstractContraptionEntity contraption) || entity.isRemoved()
                    || contraption.getContraption() == null) continue;
            // Sub-level lookup tries the containing sub-level, then the tracking or vehicle one,
            // then the anchor block's, then a pitch-oriented cannon controller's; only the first
            // hit counts as plot coordinates.
            SubLevel sub = Sable.HELPER.getContaining(entity);
            boolean plot = sub != null;
            if (sub == null) sub = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
            if (sub == null && contraption.getContraption().anchor != null)
                sub = Sable.HELPER.getContaining(mc.level, contraption.getContraption().anchor);
            if (sub == null && contraption instanceof PitchOrientedContraptionEntity cannon
                    && cannon.getController() instanceof BlockEntity controller)
                sub = Sable.HELPER.getContaining(controller);
            if (sub == null || !allowed.contains(sub.getUniqueId())) continue;
            keep.add(entity.getUUID()); candidates.add(new Candidate(contraption, sub.getUniqueId(), plot));
        }
        pending = candidates; cursor = 0; nextScan = ticks + 10;
        Iterator<Map.Entry<UUID, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Entry> entry = iterator.next();
            // Entries whose entity was not seen this pass free their GPU layers before removal.
            if (!keep.contains(entry.getKey())) { release(entry.getValue().layers); iterator.remove(); }
        }
    }

    /**
     * Renders one contraption through its normal entity renderer into fresh buffers with tiles
     * block entities hidden, draws those through the bridge, then stores the uploaded layers.
     */
    private void capture(Minecraft mc, Candidate candidate) {
        AbstractContraptionEntity contraption = candidate.entity; if (contraption.getContraption() == null) return;
        List<PreviewModelBuffers.Layer> layers = null;
        ClientContraption client = contraption.getContraption().getOrCreateClientContraptionLazy();
        // The visibility bits are copied here and restored in finally, so the live contraption's
        // block-entity visibility is unchanged even when capture fails.
        BitSet visibility = (BitSet) client.shouldRenderBlockEntities.clone();
        // Resources close in reverse order: buffers first, then the external scope.
        try (var external = new PreviewExternalModels(); var buffers = new PreviewModelBuffers()) {
            // Every block entity is made visible, then each one the bridge handles is hidden so it
            // is not drawn twice.
            client.shouldRenderBlockEntities.set(0, client.renderedBlockEntityView.size());
            for (int i = 0; i < client.renderedBlockEntityView.size(); i++)
                if (LittleTilesPreviewBridge.handles(client.renderedBlockEntityView.get(i))) client.shouldRenderBlockEntities.clear(i);
            EntityRenderer<? super AbstractContraptionEntity> renderer = mc.getEntityRenderDispatcher().getRenderer(contraption);
            renderer.render(contraption, contraption.getYRot(), 1f, new PoseStack(), buffers, 0xF000F0);
            // Tiles get the contraption's local transforms at partial tick 1, each translated to
            // its block position.
            PoseStack tilesPose = new PoseStack(); contraption.applyLocalTransforms(tilesPose, 1f);
            for (BlockEntity be : client.renderedBlockEntityView) {
                if (!LittleTilesPreviewBridge.handles(be)) continue;
                tilesPose.pushPose();
                tilesPose.translate(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
                // popPose in finally keeps the stack balanced when a tile render throws.
                try { LittleTilesPreviewBridge.render(be, tilesPose, buffers); } finally { tilesPose.popPose(); }
            }
            // May be null when nothing was drawn; release() accepts null layers.
            layers = buffers.upload();
        } catch (RuntimeException failure) {
            // A failure drops this capture and leaves any earlier entry for the entity in place.
            if (failed.add(contraption.getType().toString())) StabilizedTurret.LOGGER.warn("Cannot capture assembled preview entity {}", contraption.getType(), failure);
            return;
        } finally { client.shouldRenderBlockEntities.clear(); client.shouldRenderBlockEntities.or(visibility); }
        boolean cannon = contraption.getContraption() instanceof AbstractMountedCannonContraption;
        Entry old = entries.put(contraption.getUUID(), new Entry(contraption, candidate.body, candidate.plot, layers, cannon));
        // The older layers are freed only after the new entry is stored.
        if (old != null) release(old.layers);
    }

    private static void release(List<PreviewModelBuffers.Layer> layers) { if (layers != null) layers.forEach(PreviewModelBuffers.Layer::close); }

    @Override public void close() {
        entries.values().forEach(e -> release(e.layers)); entries.clear();
        // Zeroed counters and an empty list make the next tick run discovery at once.
        pending = List.of(); nextScan = ticks = cursor = 0; failed.clear();
    }
}
