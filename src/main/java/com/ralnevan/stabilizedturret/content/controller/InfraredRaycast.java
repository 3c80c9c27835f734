/*
 * Casts an infrared line of sight between two points against sub-level bodies and, optionally, the
 * terrain. Each body whose box meets the segment is tested in its own local frame. The segment is
 * cropped to the body's plot box and walked block by block until a blocking collision shape is
 * hit, and the nearest hit across all bodies wins. When radar raycasts are enabled, loaded terrain
 * is then clipped from the start to that hit, and a closer terrain hit hides the body, giving
 * null.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

final class InfraredRaycast {
    record Hit(UUID id, Vec3 position) {}

    @Nullable static Hit clip(Level level, Vec3 from, Vec3 to, Set<UUID> ignored) {
        Hit nearest = null;
        // The best distance starts as the squared full length, so only hits strictly nearer than
        // the target point are kept.
        double distance = from.distanceToSqr(to);
        for (var body : SubLevelContainer.getContainer(level).queryIntersecting(new BoundingBox3d(from, to))) {
            if (body == null || body.isRemoved() || ignored.contains(body.getUniqueId())) continue;
            var box = body.getPlot().getBoundingBox();
            // A plot whose min exceeds its max holds no blocks and is skipped.
            if (box.minX() > box.maxX() || box.minY() > box.maxY() || box.minZ() > box.maxZ()) continue;
            var pose = body.logicalPose();
            Vec3 localFrom = pose.transformPositionInverse(from), localTo = pose.transformPositionInverse(to);
            // The plot bounds are block coordinates with an inclusive max, so adding 1 covers the
            // whole of the last block.
            Vec3[] segment = crop(localFrom, localTo, new AABB(box.minX(), box.minY(), box.minZ(),
                    box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0));
            if (segment == null) continue;
            var blocks = body.getLevel();
            // Blocks that are not potential blockers are passed through. The first block whose
            // collision shape meets the cropped segment stops the walk, and the final lambda makes
            // a clean pass-through return null.
            Vec3 hit = BlockGetter.traverseBlocks(segment[0], segment[1], blocks, (view, pos) -> {
                var state = view.getBlockState(pos);
                if (!RadarVisibility.potentialBlocker(state)) return null;
                var shape = state.getCollisionShape(view, pos, CollisionContext.empty());
                var part = shape.isEmpty() ? null : shape.clip(segment[0], segment[1], pos);
                return part == null ? null : part.getLocation();
            }, view -> null);
            if (hit == null) continue;
            // The local hit is moved back into world space so distances from different bodies can
            // be compared.
            Vec3 world = pose.transformPosition(hit);
            if (from.distanceToSqr(world) < distance) {
                distance = from.distanceToSqr(world);
                nearest = new Hit(body.getUniqueId(), world);
            }
        }
        // Terrain is checked only when a body was hit and the radar raycast setting is on.
        if (nearest == null || !FireControlSettings.radarRaycastEnabled()) return nearest;
        // Terrain comes from the server's level for the same dimension. A non-server level returns
        // null even when a body was hit.
        ServerLevel root = level instanceof ServerLevel server ? server.getServer().getLevel(level.dimension()) : null;
        if (root == null) return null;
        // This view reads only chunks that are already loaded, so the cast never loads or
        // generates chunks. Unloaded chunks and non-blocking states read as air.
        BlockGetter loaded = new BlockGetter() {
            @Override public BlockState getBlockState(BlockPos pos) {
                var chunk = root.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                var state = chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
                return RadarVisibility.potentialBlocker(state) ? state : Blocks.AIR.defaultBlockState();
            }
            @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return null; }
            @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
            @Override public int getHeight() { return root.getHeight(); }
            @Override public int getMinBuildHeight() { return root.getMinBuildHeight(); }
        };
        var terrain = loaded.clip(new ClipContext(from, nearest.position(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // The 0.01 slack on squared distance stops terrain lying right at the hit point from
        // hiding the body.
        return terrain.getType() != HitResult.Type.MISS
                && terrain.getLocation().distanceToSqr(from) + .01 < distance ? null : nearest;
    }

    /**
     * Clips the segment to the box with the slab method: enter and exit are fractions of the
     * segment within 0 to 1, and null means the segment misses the box.
     */
    @Nullable private static Vec3[] crop(Vec3 from, Vec3 to, AABB box) {
        Vec3 delta = to.subtract(from);
        double enter = 0.0, exit = 1.0;
        double[] start = {from.x, from.y, from.z}, step = {delta.x, delta.y, delta.z};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            // A segment parallel to this axis can only meet the box if it already lies within the
            // box's range on that axis.
            if (Math.abs(step[axis]) < 1.0e-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
                continue;
            }
            double first = (min[axis] - start[axis]) / step[axis];
            double second = (max[axis] - start[axis]) / step[axis];
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit) return null;
        }
        // The padding widens the crop slightly so blocks on the box faces are still walked. It is
        // at least 1e-4 blocks, expressed as a fraction of the segment length, or 0.2% of the
        // inside span: length 10 with span 0.5 gives max(1e-5, 0.001) = 0.001.
        double padding = Math.max(1.0e-4 / Math.max(1.0, delta.length()), (exit - enter) * .002);
        return new Vec3[] { from.lerp(to, Math.max(0.0, enter - padding)),
                from.lerp(to, Math.min(1.0, exit + padding)) };
    }

    private InfraredRaycast() {}
}
