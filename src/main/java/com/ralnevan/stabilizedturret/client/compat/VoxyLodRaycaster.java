/*
 * Casts straight rays and stepped projectile paths through Voxy's level-of-detail voxel data,
 * reached only through reflection, to find where a line of sight, aim ray or trajectory first
 * meets terrain. The tracing entry points resolve the reflective Access once, look up the engine
 * for the level, and open a Query that caches acquired sections and counts work against two
 * budgets. They then run traceLevel, a grid walk that starts at the coarsest level and descends to
 * finer levels only inside solid cells. Trajectory methods trace the straight segment between each
 * pair of successive flight positions. Each Query must be closed to release its sections; budget
 * overruns and reflective failures end in a null or fallback result with limited logging.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.CannonProjectileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombBallistics;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketFlight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * All state here is static and shared by every caller: the resolved Access, the one-time log flags
 * and the diagnostic counter.
 */
public final class VoxyLodRaycaster {
    // Voxy classes are resolved reflectively so this class has no compile-time
    // dependency on Voxy.
    private static final String WORLD_IDENTIFIER = "me.cortex.voxy.commonImpl.WorldIdentifier";
    private static final String WORLD_ENGINE = "me.cortex.voxy.common.world.WorldEngine";
    private static final String WORLD_SECTION = "me.cortex.voxy.common.world.WorldSection";
    /**
     * Coarsest level traced; the cell edge is 1 << level blocks, so a level-4 cell spans 16
     * blocks.
     */
    private static final int MAX_LOD = 4;
    /**
     * Sections hold 32 cells per edge at every level, so a level-l section covers 32 << l blocks,
     * e.g. 512 blocks at level 4.
     */
    private static final int SECTION_EDGE = 32;
    // Default per-query budgets; exceeding either aborts only that query.
    private static final int MAX_SECTION_ACQUISITIONS = 384;
    private static final int MAX_VOXEL_TESTS = 32768;
    /**
     * Selects the 20 bits from bit 27 to bit 46 of a voxel value; these are read as the block id,
     * and zero marks an empty voxel.
     */
    private static final long BLOCK_ID_MASK = ((1L << 20) - 1L) << 27;
    /**
     * Tolerance used to nudge the start point into its first cell and to treat nearly equal
     * boundary distances as simultaneous crossings.
     */
    private static final double DDA_EPSILON = 1.0e-7;
    /**
     * Written under the class lock before accessAttempted is set, so a thread that sees
     * accessAttempted true also sees the final value, null included.
     */
    private static volatile Access access;
    private static volatile boolean accessAttempted;
    /**
     * Shared by the entry points that log failures, so only one failure stack trace is logged for
     * the life of the class.
     */
    private static volatile boolean runtimeFailureLogged;
    private static volatile boolean missingEngineLogged;
    /**
     * Counts unlabeled diagnostics; only the first eight log lines pass.
     */
    private static final AtomicInteger QUERY_DIAGNOSTICS = new AtomicInteger();
    /**
     * Per-thread label set by withDiagnostics; while present, every diagnostic is logged with it
     * and the eight-line cap is skipped.
     */
    private static final ThreadLocal<String> EXPLICIT_DIAGNOSTIC = new ThreadLocal<>();
    /**
     * Set on the first subdivisionSize call even if the lookup throws, so a failed lookup leaves
     * both fields null and is not retried.
     */
    private static boolean configAttempted;
    private static Field configField;
    private static Field subdivisionField;

    private VoxyLodRaycaster() {
    }

    /**
     * Opens a batch of radar line-of-sight queries against the level's Voxy
     * engine that share one section cache. Null when Voxy is unavailable.
     */
    public static @Nullable RadarBatch radarBatch(Level level, @Nullable VoxyLodView view,
            int voxelBudget, int sectionBudget) {
        Access api = getAccess();
        // Without Access or a level there is nothing to query, so no batch is opened.
        if (api == null || level == null) {
            return null;
        }
        try {
            Object world = api.engineForLevel.invoke(null, level);
            if (world == null) {
                return null;
            }
            // One Query serves the whole batch and its counters are never reset between clear
            // calls, so both budgets bound the batch as a whole, not each ray.
            Query query = new Query(api, world, view);
            query.maxVoxelTests = voxelBudget;
            query.maxSectionAcquisitions = sectionBudget;
            // A non-null radarLevel makes sample report every cell in a chunk the level has loaded
            // as AIR.
            query.radarLevel = level;
            query.radar = true;
            // sample prefers this method over Access.acquireSection whenever it is set, so radar
            // batches read sections through acquireIfCached.
            query.residentSection = world.getClass().getMethod("acquireIfCached",
                    int.class, int.class, int.class, int.class);
            // The mapper turns block ids from voxel values into BlockState so radar sampling can
            // treat air and liquids as non-blocking.
            query.mapper = world.getClass().getMethod("getMapper").invoke(world);
            query.blockStateForId = query.mapper.getClass()
                    .getMethod("getBlockStateFromBlockId", int.class);
            return new RadarBatch(query);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!runtimeFailureLogged) {
                runtimeFailureLogged = true;
                StabilizedTurret.LOGGER.warn("Voxy radar visibility bridge unavailable", failure);
            }
            return null;
        }
    }

    /**
     * Wraps an open radar Query; the caller owns the batch and must close it to release every
     * section cached during its clear calls.
     */
    public static final class RadarBatch implements AutoCloseable {
        private final Query query;
        private @Nullable RayHit obstruction;

        private RadarBatch(Query query) {
            this.query = query;
        }

        /**
         * Returns false when the line is blocked or degenerate, true when the span is traced with
         * no blocker, and null when the answer is unknown: budget exhausted, a reflective failure,
         * or a coarse solid cell left unrefined under a view.
         */
        public @Nullable Boolean clear(Vec3 start, Vec3 target) {
            // Reset per call so obstruction and the missing-refinement flag describe only this
            // ray.
            obstruction = null;
            query.radarMissingRefinement = false;
            Vec3 direction = target.subtract(start);
            double distance = direction.length();
            // Non-finite endpoints or points under 1e-6 apart count as blocked, not clear.
            if (!finite(start) || !finite(target) || distance < 1.0e-6) {
                return false;
            }
            try {
                // The trace ends 0.2 blocks before the target, so voxels in that last stretch
                // cannot block; a 100-block span is traced over 0 to 99.8, and spans under 0.2
                // over 0 to 0.
                SearchResult result = traceLevel(query, start, direction.scale(1.0 / distance),
                        MAX_LOD, 0.0D, Math.max(0.0D, distance - 0.2D));
                if (result.hitDistance() != null) {
                    // The hit point sits at the distance where the ray entered the solid cell.
                    obstruction = new RayHit(start.add(
                            direction.scale(1.0 / distance).scale(result.hitDistance())),
                            result.voxelBounds());
                    return false;
                }
                // An unrefined coarse cell anywhere on the ray makes a clear result uncertain, so
                // null replaces true; a hit still returns false above.
                return query.radarMissingRefinement ? null : true;
            } catch (QueryBudgetExceeded ignored) {
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return null;
            }
        }

        /**
         * Cumulative over every clear call on this batch.
         */
        public int voxelTests() {
            return query.voxelTests;
        }

        /**
         * Hit point and cell of the last clear call that returned false; null after any other
         * outcome.
         */
        public @Nullable RayHit obstruction() {
            return obstruction;
        }

        public int sectionAcquisitions() {
            return query.sectionAcquisitions;
        }

        @Override
        public void close() {
            // Releases the sections cached across all clear calls of the batch.
            query.close();
        }
    }

    /**
     * Runs the supplier with a per-thread diagnostic label, then restores any outer label so
     * nested calls unwind correctly; with no outer label the ThreadLocal entry is removed rather
     * than set to null.
     */
    public static <T> T withDiagnostics(String label, Supplier<T> query) {
        String previous = EXPLICIT_DIAGNOSTIC.get();
        EXPLICIT_DIAGNOSTIC.set(label);
        try {
            return query.get();
        } finally {
            if (previous == null) {
                EXPLICIT_DIAGNOSTIC.remove();
            } else {
                EXPLICIT_DIAGNOSTIC.set(previous);
            }
        }
    }

    /**
     * Reads the subdivision size from the installed Voxy client config. NaN when
     * Voxy, its config, or the field is unavailable, or the value is not positive.
     */
    public static double subdivisionSize() {
        try {
            if (!configAttempted) {
                configAttempted = true;
                Class<?> config = Class.forName("me.cortex.voxy.client.config.VoxyConfig");
                configField = config.getField("CONFIG");
                subdivisionField = config.getField("subDivisionSize");
            }
            if (configField == null || subdivisionField == null) {
                return Double.NaN;
            }
            // CONFIG is read on each call, so later config changes are seen; a non-Number value or
            // one that is zero or negative gives NaN.
            Object value = subdivisionField.get(configField.get(null));
            return value instanceof Number number && number.doubleValue() > 0.0D
                    ? number.doubleValue() : Double.NaN;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return Double.NaN;
        }
    }

    /**
     * Hit point plus the block-space bounds of the cell that stopped the trace; at the coarsest
     * level those bounds can be 16 blocks wide.
     */
    public record RayHit(Vec3 point, AABB voxelBounds) {
        /**
         * Picks the face the ray entered: per axis with a nonzero component, the entry plane is
         * the min face when moving positive and the max face when moving negative, and the plane
         * nearest the hit point wins. Example: direction (1,0,0) with the point on minX gives
         * distance 0 and normal (-1,0,0).
         */
        public @Nullable Vec3 surfaceNormal(Vec3 direction) {
            if (!finite(direction) || direction.lengthSqr() < 1.0e-12) return null;
            Vec3 unit = direction.normalize();
            double best = Double.POSITIVE_INFINITY;
            double bestStep = 0.0D;
            Vec3 chosen = null;
            for (int axis = 0; axis < 3; axis++) {
                double step = axis == 0 ? unit.x : axis == 1 ? unit.y : unit.z;
                if (Math.abs(step) < 1.0e-12) {
                    continue;
                }
                double entry = axis == 0 ? point.x : axis == 1 ? point.y : point.z;
                double plane = axis == 0 ? step > 0.0D ? voxelBounds.minX : voxelBounds.maxX
                        : axis == 1 ? step > 0.0D ? voxelBounds.minY : voxelBounds.maxY
                        : step > 0.0D ? voxelBounds.minZ : voxelBounds.maxZ;
                double distance = Math.abs(entry - plane);
                // Accepts an axis that is not farther than best by more than 1e-6 and is either
                // clearly nearer or, on a tie, has a larger direction component.
                if (!(distance > best + 1.0e-6)
                        && (!(Math.abs(distance - best) <= 1.0e-6) || Math.abs(step) > bestStep)) {
                    best = distance;
                    bestStep = Math.abs(step);
                    // The normal points against the ray along the chosen axis.
                    double n = step > 0.0D ? -1.0D : 1.0D;
                    chosen = axis == 0 ? new Vec3(n, 0.0D, 0.0D)
                            : axis == 1 ? new Vec3(0.0D, n, 0.0D)
                            : new Vec3(0.0D, 0.0D, n);
                }
            }
            // Null unless the hit point lies within 1e-5 of the chosen face.
            return best <= 0.00001D ? chosen : null;
        }

        /**
         * Slab intersection of the ray with the cell bounds: each axis narrows an interval that
         * starts at [0, maxDistance], and an empty interval means no hit. Example: origin
         * (0,0.5,0.5), direction (1,0,0), bounds x 2..3 and y, z 0..1 give near 2 and far 3 on x
         * and return (2,0.5,0.5).
         */
        public @Nullable Vec3 ray(Vec3 origin, Vec3 direction, double maxDistance) {
            if (!finite(origin) || !finite(direction) || direction.lengthSqr() < 1.0e-12
                    || !Double.isFinite(maxDistance) || maxDistance <= 0.0D) {
                return null;
            }
            Vec3 unit = direction.normalize();
            double enter = 0.0D;
            double exit = maxDistance;
            for (int index = 0; index < 3; index++) {
                double start = index == 0 ? origin.x : index == 1 ? origin.y : origin.z;
                double step = index == 0 ? unit.x : index == 1 ? unit.y : unit.z;
                double min = index == 0 ? voxelBounds.minX : index == 1 ? voxelBounds.minY
                        : voxelBounds.minZ;
                double max = index == 0 ? voxelBounds.maxX : index == 1 ? voxelBounds.maxY
                        : voxelBounds.maxZ;
                // Parallel to this slab: the ray can meet the box only if it already lies between
                // the two planes.
                if (Math.abs(step) < 1.0e-12) {
                    if (start < min || start > max) {
                        return null;
                    }
                    continue;
                }
                // Distances to both planes; either may be the nearer one, hence the min and max
                // below.
                double near = (min - start) / step;
                double far = (max - start) / step;
                enter = Math.max(enter, Math.min(near, far));
                exit = Math.min(exit, Math.max(near, far));
                if (enter > exit) {
                    return null;
                }
            }
            return origin.add(unit.scale(enter));
        }
    }

    public static @Nullable Vec3 clip(Level level, Vec3 origin, Vec3 direction, double maxDistance) {
        RayHit hit = clipHit(level, origin, direction, maxDistance);
        return hit == null ? null : hit.point();
    }

    public static @Nullable RayHit clipHit(Level level, Vec3 origin, Vec3 direction, double maxDistance) {
        return clipHit(level, origin, direction, maxDistance, null);
    }

    public static @Nullable RayHit clipHit(
            Level level, Vec3 origin, Vec3 direction, double maxDistance,
            @Nullable VoxyLodView view) {
        // Zero or negative range, or a direction with squared length under 1e-8, cannot be traced.
        if (level == null || maxDistance <= 0.0D || direction.lengthSqr() < 1.0e-8) {
            return null;
        }
        Access api = getAccess();
        if (api == null) {
            return null;
        }
        // traceLevel needs a unit direction so its ray parameter equals distance in blocks.
        Vec3 ray = direction.normalize();
        try {
            Object world = api.engineForLevel.invoke(null, level);
            if (world == null) {
                // Logged once for the life of the class; later levels without an engine stay
                // silent.
                if (!missingEngineLogged) {
                    missingEngineLogged = true;
                    StabilizedTurret.LOGGER.warn("Voxy LOD aim bridge is available, but the current level has no WorldEngine");
                }
                return null;
            }
            // try-with-resources releases every acquired section, also when traceLevel throws.
            try (Query query = new Query(api, world, view)) {
                SearchResult result = traceLevel(query, origin, ray, MAX_LOD, 0.0D, maxDistance);
                if (result.hitDistance() != null) {
                    double distance = Math.max(0.0D, Math.min(maxDistance, result.hitDistance()));
                    logDiagnostic("hit", distance, query);
                    return new RayHit(origin.add(ray.scale(distance)), result.voxelBounds());
                }
                // A miss is reported as a known miss if any sample had data, and as no LOD data if
                // every sample was unknown.
                logDiagnostic(result.hadKnownData() ? "known miss" : "no LOD data", -1.0, query);
                return null;
            }
        } catch (QueryBudgetExceeded ignored) {
            // With a label set, || short-circuits and the shared counter does not advance.
            if (EXPLICIT_DIAGNOSTIC.get() != null
                    || QUERY_DIAGNOSTICS.getAndIncrement() < 8) {
                StabilizedTurret.LOGGER.warn("Voxy LOD aim query reached its safety budget before finding terrain");
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!runtimeFailureLogged) {
                runtimeFailureLogged = true;
                StabilizedTurret.LOGGER.warn("Disabling this Voxy LOD aim query after an incompatible runtime call", failure);
            }
            return null;
        }
    }

    public static @Nullable Vec3 clipBallistic(
            Level level, Vec3 origin, Vec3 initialVelocity, int maxTicks,
            int safetyTicks, double firstDrag, double flightDrop) {
        // Uses a first-tick gravity of 0.05.
        return clipBallistic(level, origin, initialVelocity, maxTicks,
                safetyTicks, firstDrag, flightDrop, 0.05D);
    }

    public static @Nullable Vec3 clipBallistic(
            Level level, Vec3 origin, Vec3 initialVelocity, int maxTicks,
            int safetyTicks, double firstDrag, double flightDrop, double firstGravity) {
        // Rejects non-positive tick counts and any non-finite input before Voxy is touched.
        if (level == null || maxTicks <= 0 || origin == null || initialVelocity == null
                || !finite(origin) || !finite(initialVelocity)
                || !Double.isFinite(firstDrag)
                || !Double.isFinite(flightDrop) || !Double.isFinite(firstGravity)) {
            return null;
        }
        Access api = getAccess();
        if (api == null) {
            return null;
        }
        try {
            Object world = api.engineForLevel.invoke(null, level);
            if (world == null) {
                return null;
            }
            // This Query has no view, so shouldRefine always answers true and solid coarse cells
            // are refined down to level 0 wherever data exists.
            try (Query query = new Query(api, world)) {
                // One-element array so the lambda can record, across all segments, whether any
                // sample had data.
                boolean[] known = {false};
                Vec3 hit = MianbaoRocketFlight.trace(
                        origin, initialVelocity, maxTicks, safetyTicks,
                        firstDrag, flightDrop, firstGravity, level.getMinBuildHeight() - 64.0D,
                        (previous, current) -> {
                            // Each callback traces the straight segment between two successive
                            // positions.
                            Vec3 segment = current.subtract(previous);
                            double distance = segment.length();
                            // Written as a negated comparison so a NaN length also counts as no
                            // movement.
                            if (!(distance > 1.0e-7)) {
                                return null;
                            }
                            SearchResult result;
                            try {
                                result = traceLevel(query, previous,
                                        segment.scale(1.0D / distance), MAX_LOD,
                                        0.0D, distance);
                            } catch (ReflectiveOperationException terrainFailure) {
                                // The callback cannot throw checked exceptions, so reflective
                                // failures are wrapped and then caught by the outer
                                // RuntimeException clause.
                                throw new IllegalStateException(
                                        "Unable to trace Voxy rocket terrain", terrainFailure);
                            }
                            known[0] |= result.hadKnownData();
                            if (result.hitDistance() == null) {
                                return null;
                            }
                            double actual = Math.max(0.0D,
                                    Math.min(distance, result.hitDistance()));
                            logDiagnostic("ballistic hit", actual, query);
                            // Maps the hit back onto the segment; a hit 3 blocks along a 12-block
                            // segment lands a quarter of the way from previous.
                            return previous.add(segment.scale(actual / distance));
                        });
                // Only a miss over the whole flight is logged here; hits are logged inside the
                // callback.
                if (hit == null) {
                    logDiagnostic(known[0] ? "ballistic known miss"
                            : "ballistic no LOD data", -1.0D, query);
                }
                return hit;
            }
        } catch (QueryBudgetExceeded ignored) {
            // Unlike clipHit, a diagnostic label does not bypass the eight-line cap here.
            if (QUERY_DIAGNOSTICS.getAndIncrement() < 8) {
                StabilizedTurret.LOGGER.warn("Voxy LOD ballistic query reached its safety budget before finding terrain");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!runtimeFailureLogged) {
                runtimeFailureLogged = true;
                StabilizedTurret.LOGGER.warn("Disabling this Voxy LOD ballistic query after an incompatible runtime call", failure);
            }
        }
        return null;
    }

    /**
     * Steps the cannon trajectory, combining loaded-world contacts with Voxy LOD
     * terrain. If the Voxy query fails, the plain projectile trace is used.
     */
    public static @Nullable Vec3 clipCannonBallistic(
            Level level, Vec3 origin, Vec3 initialVelocity, int maxTicks,
            double gravity, double drag, boolean quadratic,
            BiFunction<Vec3, Vec3, Vec3> loadedContact) {
        // Unlike the other entry points, this one still steps the flight when Voxy or the engine
        // is missing, using loaded-world contacts only.
        if (level == null || !finite(origin) || !finite(initialVelocity)
                || !Double.isFinite(gravity) || !Double.isFinite(drag)) {
            return null;
        }
        Access api = getAccess();
        try {
            Object world = api == null ? null : api.engineForLevel.invoke(null, level);
            // Query is null without Voxy or an engine; try-with-resources accepts a null resource
            // and then skips closing it.
            try (Query query = world == null ? null : new Query(api, world)) {
                Vec3 position = origin;
                Vec3 motion = initialVelocity;
                // At most 1200 ticks, whatever maxTicks is.
                for (int tick = 0; tick < Math.min(1200, maxTicks); tick++) {
                    CannonProjectileFlight.Step step = CannonProjectileFlight.step(
                            position, motion, gravity, drag, quadratic);
                    if (!finite(step.position()) || !finite(step.velocity())) {
                        break;
                    }
                    // loadedContact is consulted every tick, before the LOD trace.
                    Vec3 best = loadedContact.apply(position, step.position());
                    Vec3 segment = step.position().subtract(position);
                    double length = segment.length();
                    if (query != null && length > 1.0e-7) {
                        SearchResult result = traceLevel(query, position,
                                segment.scale(1.0D / length), MAX_LOD, 0.0D, length);
                        if (result.hitDistance() != null) {
                            double distance = Math.clamp(result.hitDistance(), 0.0D, length);
                            // The LOD hit replaces the loaded contact only when nearer the tick's
                            // start; squared distances avoid a root, e.g. an LOD hit 3 blocks
                            // along beats a contact 4 blocks away since 9 < 16.
                            if (best == null || distance * distance < best.distanceToSqr(position)) {
                                best = position.add(segment.scale(distance / length));
                            }
                        }
                    }
                    if (best != null) {
                        return best;
                    }
                    position = step.position();
                    motion = step.velocity();
                    // Stops 64 blocks below the build floor or past 4096 blocks from the origin,
                    // as 16777216 is 4096 squared.
                    if (position.y < level.getMinBuildHeight() - 64.0D
                            || position.distanceToSqr(origin) > 16777216.0D) {
                        break;
                    }
                }
                // A finished trace with no hit returns null without using the fallback.
                return null;
            }
        } catch (QueryBudgetExceeded ignored) {
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!runtimeFailureLogged) {
                runtimeFailureLogged = true;
                StabilizedTurret.LOGGER.warn("Voxy cannon trajectory query failed", failure);
            }
        }
        // Reached only after a budget overrun or failure: the same physics is traced again with
        // loaded-world contacts only.
        return CannonProjectileFlight.trace(origin, initialVelocity, gravity, drag,
                quadratic, maxTicks, level.getMinBuildHeight() - 64.0D, loadedContact);
    }

    private static boolean finite(Vec3 vector) {
        // False when any component is NaN or infinite.
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Same per-segment LOD tracing as clipBallistic, with stepping done by
     * MianbaoBombBallistics.trace; budget overruns return null without a log line.
     */
    public static @Nullable Vec3 clipBombBallistic(
            Level level, MianbaoBombBallistics.Flight flight) {
        if (level == null || flight == null) {
            return null;
        }
        Access api = getAccess();
        if (api == null) {
            return null;
        }
        try {
            Object world = api.engineForLevel.invoke(null, level);
            if (world == null) {
                return null;
            }
            try (Query query = new Query(api, world)) {
                return MianbaoBombBallistics.trace(flight,
                        level.getMinBuildHeight() - 64.0D, (previous, current) -> {
                            Vec3 segment = current.subtract(previous);
                            double length = segment.length();
                            if (length < 1.0e-7) {
                                return null;
                            }
                            try {
                                SearchResult result = traceLevel(
                                        query, previous, segment.scale(1.0D / length),
                                        MAX_LOD, 0.0D, length);
                                // The hit distance is clamped to the segment and mapped back to a
                                // point between previous and current.
                                return result.hitDistance() == null ? null
                                        : previous.add(segment.scale(Math.clamp(
                                                result.hitDistance(), 0.0D, length) / length));
                            } catch (ReflectiveOperationException terrainFailure) {
                                throw new IllegalStateException(
                                        "Unable to trace Voxy bomb terrain", terrainFailure);
                            }
                        });
            }
        } catch (QueryBudgetExceeded ignored) {
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!runtimeFailureLogged) {
                runtimeFailureLogged = true;
                StabilizedTurret.LOGGER.warn("Voxy bomb trajectory query failed", failure);
            }
        }
        return null;
    }

    /**
     * Labeled calls always log one detailed line; unlabeled calls log only while the shared
     * counter is below eight. A negative distance marks a miss and drops the range from the
     * message.
     */
    private static void logDiagnostic(String result, double distance, Query query) {
        String explicit = EXPLICIT_DIAGNOSTIC.get();
        // The counter advances only for unlabeled calls, since && short-circuits when a label is
        // set.
        if (explicit == null && QUERY_DIAGNOSTICS.getAndIncrement() >= 8) {
            return;
        }
        if (explicit != null) {
            StabilizedTurret.LOGGER.info(
                    "Voxy {} query: result={} range={} viewDetail={} sections={} voxels={}",
                    explicit, result, distance, query.view != null,
                    query.sectionAcquisitions, query.voxelTests);
            return;
        }
        if (distance >= 0.0D) {
            StabilizedTurret.LOGGER.info(
                    "Voxy LOD aim {} at {} blocks ({} sections, {} voxels)",
                    result, String.format(Locale.ROOT, "%.1f", distance),
                    query.sectionAcquisitions, query.voxelTests);
        } else {
            StabilizedTurret.LOGGER.info(
                    "Voxy LOD aim {} ({} sections, {} voxels)",
                    result, query.sectionAcquisitions, query.voxelTests);
        }
    }

    /**
     * Walks the cells of one level along the ray, a 3D DDA, over the distance range [start, end]
     * of a unit direction. A solid cell above level 0 that should be refined is walked again at
     * the next finer level over just the part of the ray inside it, so the search descends only
     * where coarse data is solid. Returns the first hit distance with its cell bounds, or a miss
     * noting whether any sample was known.
     */
    private static SearchResult traceLevel(
            Query query, Vec3 origin, Vec3 direction, int lod,
            double start, double end) throws ReflectiveOperationException {
        // An inverted range samples nothing and reports no data.
        if (end < start) {
            return SearchResult.MISS_UNKNOWN;
        }
        // Cell edge in blocks at this level: 16 at level 4, 1 at level 0.
        double scale = 1 << lod;
        // Nudging the start 1e-7 along the ray puts a start on a cell boundary into the cell
        // ahead, not the one behind; the nudge never passes end.
        double startEpsilon = Math.min(end, start + DDA_EPSILON);
        Vec3 startPoint = origin.add(direction.scale(startEpsilon));
        // Cell coordinates at this level; x = 5.0 at level 4 gives floor(5/16) = 0, and x = -5.0
        // gives -1.
        long x = floorToLong(startPoint.x / scale);
        long y = floorToLong(startPoint.y / scale);
        long z = floorToLong(startPoint.z / scale);
        int stepX = direction.x > 0.0D ? 1 : direction.x < 0.0D ? -1 : 0;
        int stepY = direction.y > 0.0D ? 1 : direction.y < 0.0D ? -1 : 0;
        int stepZ = direction.z > 0.0D ? 1 : direction.z < 0.0D ? -1 : 0;
        // Boundary distances are measured from the shared origin, so every level uses the same
        // distance scale; origin x 5, direction x 1, cell 0 at scale 16 give nextX = 11.
        double nextX = boundaryDistance(origin.x, direction.x, x, stepX, scale);
        double nextY = boundaryDistance(origin.y, direction.y, y, stepY, scale);
        double nextZ = boundaryDistance(origin.z, direction.z, z, stepZ, scale);
        // Distance between successive boundaries on an axis: 16 / 1 = 16 in the example above,
        // infinite on an axis the ray does not move along.
        double dtX = stepX == 0 ? Double.POSITIVE_INFINITY : scale / Math.abs(direction.x);
        double dtY = stepY == 0 ? Double.POSITIVE_INFINITY : scale / Math.abs(direction.y);
        double dtZ = stepZ == 0 ? Double.POSITIVE_INFINITY : scale / Math.abs(direction.z);
        boolean hadKnownData = false;

        // cellStart is where the ray enters the current cell; the slack past end lets the final
        // cell be sampled.
        for (double cellStart = start; cellStart <= end + DDA_EPSILON; ) {
            SampleState state = query.sample(lod, x, y, z);
            // Every sample other than UNKNOWN, air included, counts as known data.
            hadKnownData |= state != SampleState.UNKNOWN;
            double cellEnd = Math.min(end, Math.min(nextX, Math.min(nextY, nextZ)));
            if (state == SampleState.SOLID) {
                if (lod == 0 || !query.shouldRefine(lod, x, y, z)) {
                    // Level 0, or a section the view does not refine, ends here; the distance is
                    // where the ray enters this cell, so at a coarse level it can be up to a cell
                    // edge before the blocks inside it.
                    return solidHit(cellStart, scale, x, y, z);
                }
                // Refines only the part of the ray inside this cell, clipped to the caller's
                // range.
                SearchResult refined = traceLevel(query, origin, direction, lod - 1,
                        Math.max(start, cellStart), Math.min(end, cellEnd));
                // A finer hit is the answer; a finer miss with known data means the ray passed the
                // solid parts of the cell, so the walk goes on.
                if (refined.hitDistance() != null) {
                    return refined;
                }
                if (!refined.hadKnownData()) {
                    // Without finer data the coarse solid cell counts as a hit,
                    // except for view-limited radar queries, which flag the gap.
                    if (!query.radar || query.view == null) {
                        return solidHit(cellStart, scale, x, y, z);
                    }
                    // The walk continues past this unresolved cell, and clear later reports null
                    // instead of true.
                    query.radarMissingRefinement = true;
                }
            }
            // Stops once this cell reaches end; otherwise steps to the next cell.
            if (cellEnd >= end - DDA_EPSILON) {
                break;
            }
            double nearest = Math.min(nextX, Math.min(nextY, nextZ));
            // Every axis whose boundary is within epsilon of the nearest steps at once, so a ray
            // through an edge or corner moves diagonally.
            if (nextX <= nearest + DDA_EPSILON) {
                x += stepX;
                nextX += dtX;
            }
            if (nextY <= nearest + DDA_EPSILON) {
                y += stepY;
                nextY += dtY;
            }
            if (nextZ <= nearest + DDA_EPSILON) {
                z += stepZ;
                nextZ += dtZ;
            }
            // The next cell begins where this one ended.
            cellStart = Math.min(end, nearest);
        }
        return new SearchResult(null, hadKnownData);
    }

    /**
     * Builds a hit at the entry distance with the cell's block-space bounds; cell (2,0,-1) at
     * scale 16 spans x 32..48, y 0..16, z -16..0.
     */
    private static SearchResult solidHit(
            double inCellDistance, double scale, long x, long y, long z) {
        return new SearchResult(inCellDistance, true, new AABB(
                x * scale, y * scale, z * scale,
                (x + 1L) * scale, (y + 1L) * scale, (z + 1L) * scale));
    }

    /**
     * Distance from start to the next cell boundary in the step direction: the cell's upper face
     * when moving positive, its lower face when negative, never below zero. Example: start 5,
     * direction -1, cell 0 at scale 16 gives (0 - 5) / -1 = 5.
     */
    private static double boundaryDistance(double start, double direction, long cell, int step, double scale) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double boundary = (step > 0 ? cell + 1.0D : cell) * scale;
        return Math.max(0.0D, (boundary - start) / direction);
    }

    /**
     * The cast truncates toward zero, so a negative value with a fraction comes out one too high
     * and is lowered: -0.5 casts to 0 and becomes -1, while 2.7 stays 2.
     */
    private static long floorToLong(double value) {
        long cast = (long) value;
        return value < cast ? cast - 1L : cast;
    }

    /**
     * Resolves the Voxy methods once per class lifetime with double-checked locking; the fast path
     * reads only the volatile fields. Classes are looked up without running their static
     * initializers. A missing class stays silent, any other failure is logged as an incompatible
     * API, and in both cases access stays null and is not retried.
     */
    private static @Nullable Access getAccess() {
        if (accessAttempted) {
            return access;
        }
        synchronized (VoxyLodRaycaster.class) {
            if (accessAttempted) {
                return access;
            }
            try {
                ClassLoader loader = VoxyLodRaycaster.class.getClassLoader();
                Class<?> identifier = Class.forName(WORLD_IDENTIFIER, false, loader);
                Class<?> engine = Class.forName(WORLD_ENGINE, false, loader);
                Class<?> section = Class.forName(WORLD_SECTION, false, loader);
                Method rawSectionData;
                try {
                    // Prefer _unsafeGetRawDataArray(); fall back to _rawOrNull()
                    // where that accessor is missing.
                    rawSectionData = section.getMethod("_unsafeGetRawDataArray");
                } catch (NoSuchMethodException suffixed) {
                    rawSectionData = section.getMethod("_rawOrNull");
                }
                access = new Access(
                        identifier.getMethod("ofEngineNullable", Level.class),
                        engine.getMethod("acquireIfExists", int.class, int.class, int.class, int.class),
                        rawSectionData,
                        section.getMethod("get", int.class),
                        section.getMethod("release"));
                StabilizedTurret.LOGGER.info("Enabled optional Voxy LOD aim bridge");
            } catch (ClassNotFoundException absent) {
                access = null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                access = null;
                StabilizedTurret.LOGGER.warn("Detected Voxy, but its LOD query API is incompatible", failure);
            }
            // Set after access so any reader that sees true also sees the stored access.
            accessAttempted = true;
            return access;
        }
    }

    /**
     * UNKNOWN means no section data at that cell; it is kept apart from AIR for the known-data
     * reporting and the coarse fallback in traceLevel.
     */
    private enum SampleState {
        UNKNOWN,
        AIR,
        SOLID
    }

    /**
     * hitDistance is null on a miss; voxelBounds is set only on hits built by solidHit.
     */
    private record SearchResult(
            @Nullable Double hitDistance, boolean hadKnownData,
            @Nullable AABB voxelBounds) {

        private static final SearchResult MISS_UNKNOWN = new SearchResult(null, false);

        private SearchResult(@Nullable Double hitDistance, boolean hadKnownData) {
            this(hitDistance, hadKnownData, null);
        }

    }

    /**
     * Method handles resolved once: engine lookup for a level, section acquisition, raw data,
     * single-value read and release.
     */
    private record Access(
            Method engineForLevel,
            Method acquireSection,
            Method rawSectionData,
            Method sectionValue,
            Method releaseSection) {
    }

    /**
     * One acquired section: either its full long[] of voxel values or, when raw data is absent,
     * one value used for every voxel.
     */
    private static final class SectionView {
        private final Object section;
        private final long[] data;
        private final long uniformValue;

        private SectionView(Object section, long[] data) {
            this.section = section;
            this.data = data;
            this.uniformValue = 0L;
        }

        private SectionView(Object section, long uniformValue) {
            this.section = section;
            this.data = null;
            this.uniformValue = uniformValue;
        }
    }

    private static final class Query implements AutoCloseable {
        /**
         * Identity sentinel for a section that could not be read; it holds no section, so close
         * never releases it.
         */
        private static final SectionView EMPTY = new SectionView(null, null);

        private final Access access;
        private final Object engine;
        private final @Nullable VoxyLodView view;
        /**
         * Refinement answers cached per level and section, so the view is asked once per section.
         */
        private final Map<Long, Boolean> refinements = new HashMap<>();
        /**
         * Sections acquired by this query, keyed by sectionKey; each is requested at most once and
         * released in close.
         */
        private final Map<Long, SectionView> sections = new HashMap<>();
        private int sectionAcquisitions;
        private int voxelTests;
        private int maxSectionAcquisitions = MAX_SECTION_ACQUISITIONS;
        private int maxVoxelTests = MAX_VOXEL_TESTS;
        private @Nullable Level radarLevel;
        private boolean radar;
        /**
         * Set by traceLevel when a view-limited radar ray passed an unrefined coarse solid cell.
         */
        private boolean radarMissingRefinement;
        private Method residentSection;
        private Method blockStateForId;
        private Object mapper;
        /**
         * Block id to blocker cache for radar, so each id is mapped to a BlockState once.
         */
        private final Map<Integer, Boolean> radarBlockers = new HashMap<>();
        /**
         * Loaded-status cache keyed by ChunkPos.asLong, so hasChunk is asked once per chunk.
         */
        private final Map<Long, Boolean> loadedRadarChunks = new HashMap<>();

        private Query(Access access, Object engine) {
            this(access, engine, null);
        }

        private Query(
                Access access, Object engine, @Nullable VoxyLodView view) {
            this.access = access;
            this.engine = engine;
            this.view = view;
        }

        /**
         * With no view every solid cell is refined; otherwise the view is asked about the whole
         * section holding the cell, as a block-space AABB. At level 2 a section spans 32 * 4 = 128
         * blocks, so section (1,0,-1) becomes x 128..256, y 0..128, z -128..0.
         */
        private boolean shouldRefine(int lod, long x, long y, long z) {
            if (view == null) {
                return true;
            }
            int sectionX = checkedSectionCoordinate(Math.floorDiv(x, SECTION_EDGE));
            int sectionY = checkedSectionCoordinate(Math.floorDiv(y, SECTION_EDGE));
            int sectionZ = checkedSectionCoordinate(Math.floorDiv(z, SECTION_EDGE));
            return refinements.computeIfAbsent(sectionKey(lod, sectionX, sectionY, sectionZ), key -> {
                double scale = SECTION_EDGE * (1 << lod);
                return view.shouldRefine(new AABB(
                        sectionX * scale, sectionY * scale, sectionZ * scale,
                        (sectionX + 1) * scale, (sectionY + 1) * scale,
                        (sectionZ + 1) * scale));
            });
        }

        /**
         * Classifies one cell at the given level from its section's voxel value, acquiring and
         * caching the section on first use. Both budgets are checked before any work, and
         * exceeding either throws QueryBudgetExceeded, abandoning the whole query.
         */
        private SampleState sample(int lod, long x, long y, long z)
                throws ReflectiveOperationException {
            if (++voxelTests > maxVoxelTests) {
                throw QueryBudgetExceeded.INSTANCE;
            }
            if (radarLevel != null) {
                // Loaded chunks are left to the real world; treat them as clear here.
                int chunkX = (int) Math.floorDiv(x << lod, 16);
                int chunkZ = (int) Math.floorDiv(z << lod, 16);
                if (loadedRadarChunks.computeIfAbsent(
                        ChunkPos.asLong(chunkX, chunkZ),
                        key -> radarLevel.hasChunk(chunkX, chunkZ))) {
                    return SampleState.AIR;
                }
            }
            int sectionX = checkedSectionCoordinate(Math.floorDiv(x, SECTION_EDGE));
            int sectionY = checkedSectionCoordinate(Math.floorDiv(y, SECTION_EDGE));
            int sectionZ = checkedSectionCoordinate(Math.floorDiv(z, SECTION_EDGE));
            long key = sectionKey(lod, sectionX, sectionY, sectionZ);
            SectionView view = sections.get(key);
            if (view == null) {
                // Counted even when the section turns out missing; missing sections are cached as
                // EMPTY, so they are not requested again.
                if (++sectionAcquisitions > maxSectionAcquisitions) {
                    throw QueryBudgetExceeded.INSTANCE;
                }
                // Radar batches use residentSection when set; other queries use acquireIfExists
                // from Access.
                Object section = (residentSection == null ? access.acquireSection
                        : residentSection).invoke(engine, lod, sectionX, sectionY, sectionZ);
                if (section == null) {
                    view = EMPTY;
                } else {
                    Object raw = access.rawSectionData.invoke(section);
                    // The array must hold at least 32768 entries (32 cubed) for the index computed
                    // below.
                    if (raw instanceof long[] values && values.length >= SECTION_VOLUME) {
                        view = new SectionView(section, values);
                    } else if (raw == null) {
                        // With no raw array, the value at index 0 stands for the whole section.
                        Object value = access.sectionValue.invoke(section, 0);
                        if (value instanceof Number number) {
                            view = new SectionView(section, number.longValue());
                        } else {
                            // Unusable sections are released at once, because EMPTY keeps no
                            // reference for close to release.
                            access.releaseSection.invoke(section);
                            view = EMPTY;
                        }
                    } else {
                        access.releaseSection.invoke(section);
                        view = EMPTY;
                    }
                }
                sections.put(key, view);
            }
            if (view == EMPTY) {
                return SampleState.UNKNOWN;
            }
            // Position inside the section; floorMod keeps negatives in 0..31, so x = -1 gives 31.
            int localX = Math.floorMod(x, SECTION_EDGE);
            int localY = Math.floorMod(y, SECTION_EDGE);
            int localZ = Math.floorMod(z, SECTION_EDGE);
            // Index is y * 1024 + z * 32 + x; local x 1, y 2, z 3 gives 2048 + 96 + 1 = 2145.
            int voxel = (localY << (SECTION_EDGE_SHIFT * 2))
                    | (localZ << SECTION_EDGE_SHIFT) | localX;
            long value = view.data == null ? view.uniformValue : view.data[voxel];
            // Radar counts only blockers: the id is mapped to a BlockState, and air, liquids or an
            // id that yields no BlockState count as AIR, with the answer cached per id.
            if (radar && (value & BLOCK_ID_MASK) != 0L) {
                int id = (int) ((value & BLOCK_ID_MASK) >>> 27);
                Boolean solid = radarBlockers.get(id);
                if (solid == null) {
                    Object state = blockStateForId.invoke(mapper, id);
                    solid = state instanceof BlockState block && !block.isAir()
                            && !(block.getBlock() instanceof LiquidBlock);
                    radarBlockers.put(id, solid);
                }
                return solid ? SampleState.SOLID : SampleState.AIR;
            }
            // Outside radar, any nonzero block id is solid.
            return (value & BLOCK_ID_MASK) == 0L ? SampleState.AIR : SampleState.SOLID;
        }

        @Override
        public void close() {
            // A failed release is skipped so the remaining sections are still released; the map is
            // then cleared, so a second close releases nothing.
            for (SectionView view : sections.values()) {
                if (view != EMPTY && view.section != null) {
                    try {
                        access.releaseSection.invoke(view.section);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Release failures are ignored.
                    }
                }
            }
            sections.clear();
        }

        /**
         * Coordinates beyond int range abort the query through the budget exception, so callers
         * see them as a budget overrun.
         */
        private static int checkedSectionCoordinate(long coordinate) {
            if (coordinate < Integer.MIN_VALUE || coordinate > Integer.MAX_VALUE) {
                throw QueryBudgetExceeded.INSTANCE;
            }
            return (int) coordinate;
        }

        /**
         * log2 of SECTION_EDGE, used to build voxel indices.
         */
        private static final int SECTION_EDGE_SHIFT = 5;

        private static final int SECTION_VOLUME =
                SECTION_EDGE * SECTION_EDGE * SECTION_EDGE;

        /**
         * Packs level and section coordinates into one long: level from bit 60, the low 8 bits of
         * y from bit 52, and the low 24 bits of z and x from bits 28 and 4. Level 1, section
         * (0,0,0) gives 1L << 60.
         */
        private static long sectionKey(int lod, int x, int y, int z) {
            return ((long) lod << 60) | ((long) (y & 0xFF) << 52)
                    | ((long) (z & 0xFFFFFF) << 28)
                    | ((long) (x & 0xFFFFFF) << 4);
        }
    }

    /**
     * One preallocated instance with no message, cause, suppression or stack trace, so throwing it
     * from sample is cheap. Being a RuntimeException, every handler that expects it lists it
     * before its general RuntimeException clause.
     */
    private static final class QueryBudgetExceeded extends RuntimeException {
        private static final QueryBudgetExceeded INSTANCE = new QueryBudgetExceeded();

        private QueryBudgetExceeded() {
            super(null, null, false, false);
        }
    }
}
