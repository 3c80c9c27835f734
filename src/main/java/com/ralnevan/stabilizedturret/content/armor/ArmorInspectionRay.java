/*
 * Measures the armor a look ray crosses, starting where it enters the targeted block and reaching
 * up to 20 blocks. scan finds that start point, then collect gathers per-block entry and exit
 * distances along the ray in the world and in each Sable sub-level the ray may cross, using each
 * body's pose to carry the ray into that body's frame. sumConnected sorts these layers and totals
 * only the unbroken run from the start, weighting toughness and hardness by length.
 */
package com.ralnevan.stabilizedturret.content.armor;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

public final class ArmorInspectionRay {

    private static final double RANGE = 20D;

    private static final double EPSILON = 1.0E-7D;

    private static final double CONTACT_TOLERANCE = 1.0E-6D;

    public record Totals(double thickness, double toughness, double hardness, int blocks) {
        /**
         * Thickness is in blocks, so 0.125 reports 125.
         */
        public long millimeters() {return Math.round(this.thickness * 1000D);}
    }

    private record Layer(BlockPos pos, BlockState state, double entry, double exit) {}

    public static Totals scan(Level level, BlockHitResult hit, Vec3 eye, Function<SubLevel, Pose3dc> poses) {
        BlockPos target = hit.getBlockPos();
        SubLevel targetBody = Sable.HELPER.getContaining(level, target);
        Pose3dc targetPose = targetBody == null ? null : poses.apply(targetBody);
        Vec3 aim = hit.getLocation();
        // The hit location is treated as sub-level-local only when it lies within a block of the
        // target there; it is then posed into world space.
        if (targetPose != null && new AABB(target).inflate(1D).contains(aim)) aim = targetPose.transformPosition(aim);
        Vec3 world = aim.subtract(eye).normalize();
        // Minecraft's normalize yields a zero vector when eye and aim coincide, leaving no
        // direction to scan.
        if (world.lengthSqr() == 0D) return new Totals(0D, 0D, 0D, 0);

        double start = eye.distanceTo(aim);
        if (level.hasChunkAt(target)) {
            // Start the scan where the ray actually enters the targeted block's shape
            Vec3 localEye = targetPose == null ? eye : targetPose.transformPositionInverse(eye);
            Vec3 localDir = targetPose == null ? world : targetPose.transformNormalInverse(world);
            ArmorRayEnvelope contact = EquivalentArmor.envelope(level, target, level.getBlockState(target), localEye.subtract(Vec3.atLowerCornerOf(target)), localDir);
            // Without a real crossing the start stays at the hit distance; the entry is clamped so
            // an eye inside the shape starts at zero.
            if (contact.length() > EPSILON && contact.exit() > EPSILON) start = Math.max(0D, contact.entry());
        }
        Vec3 from = eye.add(world.scale(start));
        Vec3 to = from.add(world.scale(RANGE));
        var layers = new ArrayList<Layer>();
        collect(level, from, world, null, layers);
        // The target body is scanned even if the bounds query below misses it, and that loop skips
        // it so its blocks are not added twice.
        if (targetBody != null) collect(level, targetPose.transformPositionInverse(from), targetPose.transformNormalInverse(world), targetBody, layers);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            AABB bounds = new AABB(from, to).inflate(1D);
            for (SubLevel body : container.queryIntersecting(new BoundingBox3d(bounds))) {
                if (body == targetBody || body.isRemoved()) continue;
                Pose3dc pose = poses.apply(body);
                collect(level, pose.transformPositionInverse(from), pose.transformNormalInverse(world), body, layers);
            }
        }
        return sumConnected(level, layers);
    }

    private static void collect(Level level, Vec3 from, Vec3 direction, SubLevel body, List<Layer> layers) {
        BoundingBox3ic bounds = body == null ? null : body.getPlot().getBoundingBox();
        // The visitor returns null for every cell, so the traversal never stops early; entry and
        // exit are distances from from, clipped to [0, RANGE].
        BlockGetter.traverseBlocks(from, from.add(direction.scale(RANGE)), level, (view, pos) -> {
            if (bounds != null && !bounds.contains(pos.getX(), pos.getY(), pos.getZ())) return null;
            // A cell counts only for the body being scanned, so the world pass, with body null,
            // skips blocks that belong to any sub-level.
            if (!view.hasChunkAt(pos) || Sable.HELPER.getContaining(level, pos) != body) return null;
            BlockState state = view.getBlockState(pos);
            if (state.isAir()) return null;
            ArmorRayEnvelope contact = EquivalentArmor.envelope(level, pos, state, from.subtract(Vec3.atLowerCornerOf(pos)), direction);
            double entry = Math.max(0D, contact.entry());
            double exit = Math.min(RANGE, contact.exit());
            if (exit - entry > EPSILON) layers.add(new Layer(pos.immutable(), state, entry, exit));
            return null;
        }, ignored -> null);
    }

    private static Totals sumConnected(Level level, List<Layer> layers) {
        layers.sort(Comparator.comparingDouble(Layer::entry));
        double coveredUntil = 0D, thickness = 0D, toughness = 0D, hardness = 0D;
        int count = 0;
        // Property lookups run inside the scope from EquivalentArmor.baseMaterial(), which closes
        // when the loop ends or throws.
        try (EquivalentArmor.AutoCloseableBase ignored = EquivalentArmor.baseMaterial()) {
            for (Layer layer : layers) {
                // Layers are taken in entry order while each starts within CONTACT_TOLERANCE of
                // the coverage so far; e.g. [0,1], [1,1.5] and [2,3] count the first two and stop
                // at the gap, giving thickness 1.5 and 2 blocks.
                if (layer.entry() > coveredUntil + CONTACT_TOLERANCE) break;
                // Capping by RANGE - thickness keeps the total thickness at most RANGE.
                double length = Math.min(RANGE - thickness, layer.exit() - layer.entry());
                if (length <= EPSILON) break;
                BlockArmorPropertiesProvider provider = BlockArmorPropertiesHandler.getProperties(layer.state());
                // Toughness and hardness build up as sums of length times each block's value, not
                // as averages.
                toughness += length * provider.toughness(level, layer.state(), layer.pos(), true);
                hardness += length * provider.hardness(level, layer.state(), layer.pos(), true);
                thickness += length;
                count++;
                coveredUntil = Math.max(coveredUntil, layer.exit());
            }
        }
        return new Totals(thickness, toughness, hardness, count);
    }

    private ArmorInspectionRay() {}
}
