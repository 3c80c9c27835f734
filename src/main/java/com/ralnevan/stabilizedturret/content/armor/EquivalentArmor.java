/*
 * Scales CBC armor hardness and toughness by how far the current ray travels through a block's
 * geometry. impact and inspect open a Scope that puts a per-thread Trace in place, holding a
 * block-local point and direction. While the scope is open, wrapped providers multiply the base
 * values by factor, and the path length is measured once per trace and cached. Envelopes come from
 * the block's armor mesh or its collision boxes and are kept in a per-thread LRU map keyed by
 * geometry and quantized ray. A per-thread depth counter marks base lookups so providers inside
 * them are not wrapped again.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoubleSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

/**
 * Scales CBC block armor by the path length of the current impact or inspection ray through the block's
 * geometry.
 */
public final class EquivalentArmor {

    /** Cache key: geometry identity (held weakly) plus the quantized ray anchor and direction. */
    private static final class Key extends WeakReference<Object> {
        /**
         * Ray anchor and direction components, each quantized by q to steps of 1e-7.
         */
        final long x, y, z, dx, dy, dz;
        final int hash;

        Key(Object geometry, long x, long y, long z, long dx, long dy, long dz) {
            super(geometry);
            this.x = x;
            this.y = y;
            this.z = z;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            // The hash is fixed at construction from identityHashCode, so it stays stable even
            // after the geometry is collected.
            this.hash = Objects.hash(System.identityHashCode(geometry), x, y, z, dx, dy, dz);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            // The identity check comes first, so a key whose geometry has been collected still
            // equals itself and can be removed; it never equals any other key.
            if (this == o) return true;
            Object geometry = get();
            return geometry != null && o instanceof Key k
                    && geometry == k.get() && x == k.x && y == k.y && z == k.z
                    && dx == k.dx && dy == k.dy && dz == k.dz;
        }
    }

    /** Per-thread LRU of ray envelopes, capped at 128 entries. */
    private static final ThreadLocal<Map<Key, ArmorRayEnvelope>> CACHE = ThreadLocal.withInitial(() ->
            new LinkedHashMap<Key, ArmorRayEnvelope>(64, 0.75f, true) {
                // With access order set to true, each lookup moves an entry to the end, so the
                // eldest entry is the least recently used one and is dropped once size reaches
                // 129.
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, ArmorRayEnvelope> entry) {
                    return size() > 128;
                }
            });

    /**
     * Per-thread state for one impact or inspection: the block, the ray in block-local space,
     * whether it is an impact, and the incidence cosine.
     */
    private static final class Trace {
        final Level level;
        final BlockPos pos;
        final Vec3 point, direction;
        final boolean impact;
        final double incidence;
        /**
         * Null until length() first measures the path; later calls reuse the value.
         */
        Double length;

        Trace(Level level, BlockPos pos, Vec3 point, Vec3 direction, boolean impact, double incidence) {
            this.level = level;
            this.pos = pos.immutable();
            this.point = point;
            this.direction = direction;
            this.impact = impact;
            this.incidence = incidence;
        }
    }

    /**
     * The trace whose ray is used by length and factor; Scope sets it and restores it.
     */
    private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();
    /**
     * Non-null only while ricochetMaterial is running; it turns enabled() off on this thread.
     */
    private static final ThreadLocal<Boolean> RICOCHET_MATERIAL = new ThreadLocal<>();

    public static boolean enabled() {
        return RICOCHET_MATERIAL.get() == null && FireControlSettings.equivalentArmorEnabled();
    }

    /** Evaluates the property with equivalent scaling disabled on this thread. */
    public static double ricochetMaterial(DoubleSupplier property) {
        // A nested call evaluates directly, so only the outermost call clears the flag.
        if (RICOCHET_MATERIAL.get() != null)
            return property.getAsDouble();
        RICOCHET_MATERIAL.set(true);
        try {
            return property.getAsDouble();
        } finally {
            RICOCHET_MATERIAL.remove();
        }
    }

    /** Restores the previous trace on close, so scopes can nest. */
    public static final class Scope implements AutoCloseable {
        /**
         * Captured in a field initializer, which runs before the constructor body sets the new
         * trace, so close restores whatever was current before.
         */
        private final Trace previous = CURRENT.get();

        private Scope(Trace trace) {
            // A null trace leaves the current trace as it is, so the returned scope is a no-op
            // that closes cleanly.
            if (trace != null)
                CURRENT.set(trace);
        }

        @Override
        public void close() {
            if (previous == null)
                CURRENT.remove();
            else
                CURRENT.set(previous);
        }
    }

    public static Scope impact(Entity projectile, BlockHitResult hit, Vec3 velocity) {
        if (!enabled())
            return new Scope(null);
        Level level = projectile.level();
        BlockPos pos = hit.getBlockPos();
        Trace previous = CURRENT.get();
        // A repeat impact on the same block in the same level reuses the open trace and its cached
        // length instead of starting a new one.
        if (previous != null && previous.impact && previous.level == level && previous.pos.equals(pos))
            return new Scope(previous);

        // Velocity and hit point are converted into the block's local frame through
        // PolyArmorImpacts, and the point becomes relative to the block's lower corner.
        Vec3 direction = PolyArmorImpacts.localVector(level, pos, velocity, projectile).normalize();
        Vec3 point = PolyArmorImpacts.localPoint(level, pos, hit.getLocation())
                .subtract(Vec3.atLowerCornerOf(pos));
        Vec3 normal = hit instanceof ArmorHitResult exact
                ? exact.normal()
                : Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        // Incidence is the cosine between the ray and the surface normal, clamped to 1e-6 so a
        // grazing hit never gives zero: a dot product of 0.5 halves toughness, and a dot product
        // of 0 gives 1e-6.
        return new Scope(new Trace(level, pos, point, direction, true, Math.max(1.0e-6, Math.abs(direction.dot(normal)))));
    }

    public static Scope inspect(Level level, BlockPos pos, Vec3 eye, Vec3 hit) {
        if (!enabled())
            return new Scope(null);
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        // When the block lies in a Sable sub-level, the eye is moved into that sub-level's frame
        // so it matches the local hit point.
        Vec3 localEye = body == null ? eye : body.logicalPose().transformPositionInverse(eye);
        Vec3 localHit = PolyArmorImpacts.localPoint(level, pos, hit);
        // An inspection uses the eye-to-hit direction with incidence 1.0 and impact false, so
        // factor never applies incidence to it.
        return new Scope(new Trace(level, pos, localHit.subtract(Vec3.atLowerCornerOf(pos)),
                localHit.subtract(localEye).normalize(), false, 1.0));
    }

    public static boolean activeAt(Level level, BlockPos pos) {
        Trace trace = CURRENT.get();
        return enabled() && trace != null && trace.level == level && trace.pos.equals(pos);
    }

    public static double length(Level level, BlockPos pos) {
        Trace trace = CURRENT.get();
        // Outside an active trace for this block, the length is 1.0, which leaves the provider
        // values unscaled.
        if (!activeAt(level, pos))
            return 1.0;
        if (trace.length == null)
            trace.length = measure(level, pos, trace.point, trace.direction);
        return trace.length;
    }

    public static double factor(Level level, BlockPos pos, boolean toughness) {
        Trace trace = CURRENT.get();
        double length = length(level, pos);
        // Only toughness during an impact on the traced block is multiplied by incidence;
        // hardness, and all values during inspection, use the path length alone.
        return toughness && activeAt(level, pos) && trace.impact
                ? length * trace.incidence
                : length;
    }

    public static double measure(Level level, BlockPos pos, Vec3 point, Vec3 direction) {
        // A direction with no length has no path, so the result is 0.0.
        if (direction.lengthSqr() < 1.0e-12)
            return 0.0;
        return envelope(level, pos, level.getBlockState(pos), point, direction.normalize()).length();
    }

    static ArmorRayEnvelope envelope(Level level, BlockPos pos, BlockState state, Vec3 point, Vec3 direction) {
        Object geometry;
        // Copypoly blocks use the mesh from their block entity's armor damage; every other block
        // uses its collision shape with an empty collision context.
        if (state.getBlock() instanceof PolyBlock && level.getBlockEntity(pos) instanceof PolyBlockEntity be)
            geometry = ((PolyArmorAccess) be).fireControl$armorDamage().mesh(be.poly());
        else
            geometry = state.getCollisionShape(level, pos, CollisionContext.empty());
        // offset is the point's distance along the ray from the plane through the origin that is
        // perpendicular to the direction.
        double offset = point.dot(direction);
        // Project onto the plane through the origin so points along the same ray share a cache key.
        Vec3 anchor = point.subtract(direction.scale(offset));
        Key key = new Key(geometry, q(anchor.x), q(anchor.y), q(anchor.z),
                q(direction.x), q(direction.y), q(direction.z));
        // An ArmorMesh gets a mesh envelope and any other geometry is cast to VoxelShape for a box
        // envelope; both are computed from the anchor, so every point on the same ray shares one
        // entry.
        ArmorRayEnvelope envelope = CACHE.get().computeIfAbsent(key, k -> geometry instanceof ArmorMesh mesh
                ? ArmorRayEnvelope.mesh(mesh, anchor, direction)
                : ArmorRayEnvelope.boxes(((VoxelShape) geometry).toAabbs(), anchor, direction));
        // Shifts the cached entry and exit from the anchor to the point. Example: point (0.5, 0.2,
        // 0.5) going up gives offset 0.2 and anchor (0.5, 0, 0.5), so a cached range of 0 to 1
        // becomes -0.2 to 0.8.
        return new ArmorRayEnvelope(envelope.entry() - offset, envelope.exit() - offset);
    }

    /** Wraps a provider so its hardness and toughness are scaled by the equivalent thickness. */
    public static BlockArmorPropertiesProvider wrap(BlockArmorPropertiesProvider provider) {
        // Returns the provider unchanged when scaling is off, during a base lookup, or when it is
        // already wrapped, so values are never scaled twice.
        if (!enabled() || materialLookup() || provider instanceof Provider)
            return provider;
        return new Provider(provider);
    }

    private record Provider(BlockArmorPropertiesProvider original) implements BlockArmorPropertiesProvider {
        @Override
        public double hardness(Level level, BlockState state, BlockPos pos, boolean recurse) {
            double value;
            // The original is read inside a base-material scope, so any provider wrapped during
            // that read stays unwrapped and only the outer result is scaled.
            try (var ignored = baseMaterial()) {
                value = original.hardness(level, state, pos, recurse);
            }
            return value * factor(level, pos, false);
        }

        @Override
        public double toughness(Level level, BlockState state, BlockPos pos, boolean recurse) {
            double value;
            try (var ignored = baseMaterial()) {
                value = original.toughness(level, state, pos, recurse);
            }
            return value * factor(level, pos, true);
        }

        @Override
        public List<BlockState> containedBlockStates(Level level, BlockState state, BlockPos pos, boolean recurse) {
            return original.containedBlockStates(level, state, pos, recurse);
        }
    }

    /** Nesting depth of base material lookups; providers are not wrapped while it is positive. */
    private static final ThreadLocal<Integer> BASE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Positive only between baseMaterial() and the close of the handle it returns, so every call
     * must be closed, as the try-with-resources blocks here do.
     */
    public static boolean materialLookup() {
        return BASE_DEPTH.get() > 0;
    }

    public static AutoCloseableBase baseMaterial() {
        BASE_DEPTH.set(BASE_DEPTH.get() + 1);
        return new AutoCloseableBase();
    }

    public static final class AutoCloseableBase implements AutoCloseable {
        @Override
        public void close() {
            BASE_DEPTH.set(BASE_DEPTH.get() - 1);
        }
    }

    /**
     * Reads the block's unscaled CBC toughness by running the lookup inside a base-material scope.
     */
    public static double materialToughness(Level level, BlockState material, BlockPos pos) {
        try (var ignored = baseMaterial()) {
            return BlockArmorPropertiesHandler.getProperties(material).toughness(level, material, pos, true);
        }
    }

    private static long q(double value) {
        // Example: 0.123456789 becomes 1234568, so rays that differ by less than about 1e-7 share
        // a cache key.
        return Math.round(value * 1.0e7);
    }

    private EquivalentArmor() {
    }
}
