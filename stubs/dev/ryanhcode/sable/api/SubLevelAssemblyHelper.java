// Stand-in for Sable's SubLevelAssemblyHelper (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Turns groups of world blocks into sub-levels and moves blocks between the world and plots. */
public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Walks face-connected non-air blocks from {@code root}, following only steps {@code filter} accepts.
     * Stops with {@link GatherResult.State#TOO_MANY_BLOCKS} once more than {@code maxBlocks} are found.
     */
    public static GatherResult gatherConnectedBlocks(BlockPos root, Level level, int maxBlocks, GatherFilter filter) {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        BlockState rootState = level.getBlockState(root);
        if (rootState.isAir()) return new GatherResult(GatherResult.State.SUCCESS, blocks, new BoundingBox3i());
        Deque<BlockPos> queue = new ArrayDeque<>();
        blocks.add(root.immutable());
        queue.add(root.immutable());
        while (!queue.isEmpty()) {
            BlockPos from = queue.poll();
            BlockState fromState = level.getBlockState(from);
            for (Direction direction : Direction.values()) {
                BlockPos to = from.relative(direction);
                if (blocks.contains(to)) continue;
                BlockState toState = level.getBlockState(to);
                if (toState.isAir() || !filter.canConnect(from, fromState, to, toState, direction)) continue;
                blocks.add(to);
                if (blocks.size() > maxBlocks) {
                    return new GatherResult(GatherResult.State.TOO_MANY_BLOCKS, blocks, BoundingBox3i.from(blocks));
                }
                queue.add(to);
            }
        }
        return new GatherResult(GatherResult.State.SUCCESS, blocks, BoundingBox3i.from(blocks));
    }

    /**
     * Moves {@code blocks} into a new sub-level, with {@code root} landing on the plot's centre block, and
     * poses the sub-level so the blocks keep their world place.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos root, Collection<BlockPos> blocks,
                                                BoundingBox3ic boundingBox) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel containing = Sable.HELPER.getContaining(level, root);
        ServerSubLevel subLevel = container.createSubLevel();
        LevelPlot plot = subLevel.getPlot();
        BlockPos center = plot.getCenterBlock();
        AssemblyTransform transform = new AssemblyTransform(root, center, 0, Rotation.NONE, level);
        List<BlockPos> targets = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : blocks) {
            targets.add(transform.apply(pos));
            states.add(level.getBlockState(pos));
        }
        moveOtherStuff(level, transform, blocks, new BoundingBox3i(boundingBox));
        moveBlocks(level, transform, blocks);
        for (BlockPos target : targets) plot.expandTo(target);
        computeMass(subLevel, targets, states);
        Vector3d rotationPoint = new Vector3d(subLevel.getMassTracker().getCenterOfMass());
        subLevel.logicalPose().rotationPoint().set(rotationPoint);
        subLevel.logicalPose().position().set(rotationPoint)
                .add(root.getX() - center.getX(), root.getY() - center.getY(), root.getZ() - center.getZ());
        // Blocks taken from another sub-level's plot keep the place that sub-level shows them at.
        if (containing != null) {
            containing.logicalPose().transformPosition(subLevel.logicalPose().position());
            subLevel.logicalPose().orientation().premul(containing.logicalPose().orientation());
        }
        subLevel.lastPose().set(subLevel.logicalPose());
        return subLevel;
    }

    /**
     * Mass (one per unit of block volume), centre of mass and inertia (about the centre of mass) of unit
     * cells at {@code cells}.
     */
    private static void computeMass(ServerSubLevel subLevel, List<BlockPos> cells, List<BlockState> states) {
        double mass = 0.0;
        Vector3d weighted = new Vector3d();
        for (int i = 0; i < cells.size(); i++) {
            double m = PhysicsBlockPropertyHelper.getVolume(states.get(i));
            BlockPos cell = cells.get(i);
            mass += m;
            weighted.add((cell.getX() + 0.5) * m, (cell.getY() + 0.5) * m, (cell.getZ() + 0.5) * m);
        }
        Vector3d centerOfMass = mass > 0.0 ? weighted.div(mass) : weighted;
        Matrix3d inertia = new Matrix3d().zero();
        for (int i = 0; i < cells.size(); i++) {
            double m = PhysicsBlockPropertyHelper.getVolume(states.get(i));
            BlockPos cell = cells.get(i);
            double x = cell.getX() + 0.5 - centerOfMass.x;
            double y = cell.getY() + 0.5 - centerOfMass.y;
            double z = cell.getZ() + 0.5 - centerOfMass.z;
            double cube = m / 6.0;
            inertia.m00 += m * (y * y + z * z) + cube;
            inertia.m11 += m * (x * x + z * z) + cube;
            inertia.m22 += m * (x * x + y * y) + cube;
            inertia.m01 -= m * x * y;
            inertia.m02 -= m * x * z;
            inertia.m12 -= m * y * z;
        }
        inertia.m10 = inertia.m01;
        inertia.m20 = inertia.m02;
        inertia.m21 = inertia.m12;
        subLevel.getMassTracker().set(mass, centerOfMass, inertia);
    }

    /** Moves what is not a block (entities in the box) along with the blocks; the stand-in moves no entities. */
    public static void moveOtherStuff(ServerLevel level, AssemblyTransform transform, Collection<BlockPos> blocks,
                                      BoundingBox3i boundingBox) {
    }

    /**
     * Copies each block, with its block-entity data, to {@code transform.apply(pos)}, then clears the sources.
     * Positions are rotated by the transform; block states are copied as they are.
     */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        List<BlockPos> sources = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        List<@Nullable CompoundTag> data = new ArrayList<>();
        for (BlockPos pos : blocks) {
            sources.add(pos.immutable());
            states.add(level.getBlockState(pos));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            data.add(blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        for (BlockPos pos : sources) {
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (int i = 0; i < sources.size(); i++) {
            BlockPos target = transform.apply(sources.get(i));
            level.setBlock(target, states.get(i), Block.UPDATE_CLIENTS);
            CompoundTag tag = data.get(i);
            BlockEntity blockEntity = tag == null ? null : level.getBlockEntity(target);
            if (blockEntity != null) blockEntity.loadWithComponents(tag, level.registryAccess());
        }
    }

    /** Which neighbour a gather may step to. */
    @FunctionalInterface
    public interface GatherFilter {
        boolean canConnect(BlockPos from, BlockState fromState, BlockPos to, BlockState toState,
                           @Nullable Direction direction);
    }

    /** The blocks a gather found. */
    public record GatherResult(State assemblyState, Set<BlockPos> blocks, BoundingBox3i boundingBox) {
        public enum State {
            SUCCESS,
            TOO_MANY_BLOCKS
        }
    }

    /**
     * Maps block positions: {@code from} lands on {@code to}, and offsets from {@code from} are turned by
     * {@code rotation} about the vertical axis.
     */
    public static class AssemblyTransform {
        private final BlockPos from;
        private final BlockPos to;
        private final int flags;
        private final Rotation rotation;
        private final ServerLevel level;

        public AssemblyTransform(BlockPos from, BlockPos to, int flags, Rotation rotation, ServerLevel level) {
            this.from = from;
            this.to = to;
            this.flags = flags;
            this.rotation = rotation;
            this.level = level;
        }

        public BlockPos apply(BlockPos pos) {
            int dx = pos.getX() - from.getX();
            int dz = pos.getZ() - from.getZ();
            Direction east = rotation.rotate(Direction.EAST);
            Direction south = rotation.rotate(Direction.SOUTH);
            int x = dx * east.getStepX() + dz * south.getStepX();
            int z = dx * east.getStepZ() + dz * south.getStepZ();
            return new BlockPos(to.getX() + x, to.getY() + pos.getY() - from.getY(), to.getZ() + z);
        }

        public BlockPos getFrom() {
            return from;
        }

        public BlockPos getTo() {
            return to;
        }

        public int getFlags() {
            return flags;
        }

        public Rotation getRotation() {
            return rotation;
        }

        public ServerLevel getLevel() {
            return level;
        }
    }
}
