/*
 * Keeps one physics voxel collider per block position, filled with boxes from the block's
 * polyhedron, or from a full cube when the block entity is not a PolyBlockEntity. Each position
 * owns two handles and switches between them whenever the geometry changes, so the handle returned
 * by the previous call is not rebuilt in place. Handles freed by release or releaseSection go into
 * pools keyed by friction, volume and restitution. Later positions with the same surface values
 * take handles from those pools before any new collider is created.
 */
package com.ralnevan.stabilizedturret.copypoly.compat;

import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public final class PolyRapierColliders {
    /**
     * Record equality makes this usable as a map key, so all positions whose three surface values
     * are equal share one pool.
     */
    private record Surface(double friction, double volume, double restitution) {}

    private static final class Entry {
        final Surface surface;
        final RapierVoxelColliderData[] handles = new RapierVoxelColliderData[2];
        /**
         * Index 0 or 1 into handles, pointing at the handle that was last returned.
         */
        int current;
        /**
         * Compared by reference in get, so a different Polyhedron instance with the same shape
         * still triggers a rebuild.
         */
        Polyhedron geometry;

        Entry(Surface surface) {
            this.surface = surface;
        }
    }

    private final Map<BlockPos, Entry> positions = new HashMap<>();
    private final Map<Surface, ArrayDeque<RapierVoxelColliderData>> available = new HashMap<>();

    public RapierVoxelColliderData get(BlockGetter world, BlockPos pos, BlockState state) {
        Polyhedron geometry = world.getBlockEntity(pos) instanceof PolyBlockEntity be ? be.poly() : Polyhedron.CUBE;
        Surface surface = new Surface(
                PhysicsBlockPropertyHelper.getFriction(state),
                PhysicsBlockPropertyHelper.getVolume(state),
                PhysicsBlockPropertyHelper.getRestitution(state));
        Entry entry = positions.get(pos);
        // Pooled handles were created with a particular surface, so a changed surface returns this
        // entry's handles to its old pool and starts a fresh entry.
        if (entry != null && !entry.surface.equals(surface)) {
            release(pos);
            entry = null;
        }
        if (entry == null) {
            entry = new Entry(surface);
            // An immutable copy is stored because the caller's BlockPos may be mutable.
            positions.put(pos.immutable(), entry);
        }
        if (entry.geometry == geometry) return entry.handles[entry.current];

        // Flips 0 to 1 or 1 to 0, leaving the handle returned by the previous call untouched.
        entry.current ^= 1;
        RapierVoxelColliderData data = entry.handles[entry.current];
        if (data == null) {
            // pollFirst yields null on an empty pool, which falls through to creating a new
            // collider.
            data = available.computeIfAbsent(surface, ignored -> new ArrayDeque<>()).pollFirst();
            if (data == null) data = Rapier3D.createVoxelColliderEntry(surface.friction, surface.volume, surface.restitution, false, null);
            entry.handles[entry.current] = data;
        }
        // A reused handle can still hold boxes from its earlier geometry.
        data.clearBoxes();
        for (Polyhedron.Box box : geometry.collisionBoxes()) {
            // Box coordinates are in sixteenths of a block, so for example 8 becomes 0.5.
            data.addBox(
                    new Vector3d(box.x0() / 16.0D, box.y0() / 16.0D, box.z0() / 16.0D),
                    new Vector3d(box.x1() / 16.0D, box.y1() / 16.0D, box.z1() / 16.0D));
        }
        entry.geometry = geometry;
        return data;
    }

    public void release(BlockPos pos) {
        Entry entry = positions.remove(pos);
        if (entry == null) return;
        ArrayDeque<RapierVoxelColliderData> pool =
                available.computeIfAbsent(entry.surface, ignored -> new ArrayDeque<>());
        // Both slots go back to the pool; a slot is null when the position only ever needed one
        // handle.
        for (RapierVoxelColliderData data : entry.handles) {
            if (data != null) pool.addLast(data);
        }
    }

    public void releaseSection(int x, int y, int z) {
        // The keys are copied because release removes entries from positions while the loop runs.
        for (BlockPos pos : new ArrayList<>(positions.keySet())) {
            // The shift by 4 is a floor division by 16 that gives the section coordinate, e.g. x =
            // 17 gives 1 and x = -1 gives -1.
            if ((pos.getX() >> 4) == x && (pos.getY() >> 4) == y && (pos.getZ() >> 4) == z) release(pos);
        }
    }
}
