/*
 * Turns missile and rocket impacts into terrain damage spread over many server ticks instead of
 * one blast. Entry points send visuals and apply entity damage at once. They then queue either a
 * profiled crater job (blast, then scorch, core or fire phases) or a strength-based detached
 * blast. Both queues are static lists mirrored into per-level SavedData, so pending jobs can be
 * rebuilt after a restart. Each server tick, jobs load their chunks a few tickets at a time, then
 * advance ray tracing and block edits against one shared time-and-count budget. Finished jobs
 * release their tickets, drop their saved entry and report completion to the guidance code;
 * ensureLoaded must run for a level before its saved jobs appear in the lists.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.display.CruiseMissileGuidance;
import com.ralnevan.stabilizedturret.network.MianbaoDetonationVisualPayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Static event handlers on the game event bus drive both queues; the class keeps only static
 * state.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoDeferredDetonation {
    /**
     * Profile bytes select radius, damage, blast strength and terrain phases in the switch tables
     * below, and they are written into saved data, so their values must stay stable.
     */
    public static final byte PROFILE_BOMB = 0;
    public static final byte PROFILE_GROUND = 1;
    public static final byte PROFILE_LITTLE_BOMB = 2;
    public static final byte PROFILE_NUCLEAR = 3;
    public static final byte PROFILE_ROCKET = 4;
    public static final byte PROFILE_HEAVY_ROCKET = 5;
    public static final byte PROFILE_INCENDIARY_ROCKET = 6;
    /**
     * Keeps the normal block resistance and breakability rules but never damages entities and
     * gives zero knockback; the silent terrain blasts trace their rays through it.
     */
    private static final ExplosionDamageCalculator BLOCK_ONLY = new ExplosionDamageCalculator() {
        @Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
        @Override public float getKnockbackMultiplier(Entity entity) { return 0.0F; }
    };
    /**
     * Pending crater jobs for all levels, matched by UUID; each is also recorded in its level's
     * PendingData so it can be rebuilt after a restart.
     */
    private static final List<Work> ACTIVE = new ArrayList<>();
    /**
     * Pending strength-based blasts, deduplicated by level and UUID and mirrored into
     * DetachedPendingData.
     */
    private static final List<DetachedExplosionWork> DETACHED_EXPLOSIONS = new ArrayList<>();
    /**
     * Levels whose saved jobs were already merged into the lists. It is identity-based so distinct
     * level instances never share an entry, and it is cleared on server stop so the next run
     * reloads.
     */
    private static final Set<ServerLevel> LOADED_LEVELS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final String DATA_NAME = "create_fire_control_deferred_mianbao";
    private static final String DETACHED_DATA_NAME = "create_fire_control_detached_explosions";
    /**
     * Blocks carrying this tag are never cleared by the ground-core phase.
     */
    private static final TagKey<Block> MIANBAO_NO_BLOCK = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "no_block"));
    /**
     * New chunk tickets allowed per tick, shared by every queued job; jobs earlier in the lists
     * claim them first.
     */
    private static final int DETONATION_TICKETS_PER_TICK = 2;
    /**
     * One budget shared by every job during a tick, reset at the start of onServerTick.
     */
    private static final TerrainWorkBudget TERRAIN_WORK = new TerrainWorkBudget();
    private static final int MAX_PENDING_ROCKET_DETONATIONS = 64;
    /**
     * A rocket within 4 blocks (compared squared as 16) and within 2 game ticks of an already
     * queued rocket crater adds no job of its own.
     */
    private static final long ROCKET_MERGE_WINDOW_TICKS = 2;
    private static final double ROCKET_MERGE_DISTANCE_SQR = 4.0 * 4.0;
    /**
     * Region ticket that keeps a job's unloaded chunks loaded; the comparator orders tickets by
     * packed chunk position.
     */
    private static final TicketType<ChunkPos> DETONATION_TICKET = TicketType.create(
            "create_fire_control_deferred_detonation",
            Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Reference counts of detonation tickets per level and chunk, so overlapping jobs share one
     * ticket and it is removed only when the last holder releases it.
     */
    private static final Map<ServerLevel, Map<ChunkPos, Integer>> TERRAIN_TICKETS = new IdentityHashMap<>();
    private static final Vec3[] EXPLOSION_RAYS = buildExplosionRays();

    /**
     * Must stay at most 15 so that each offset plus the radius fits the 5-bit x and z fields of
     * FIRE_OFFSETS (2 × 15 = 30 ≤ 31).
     */
    private static final int FIRE_RADIUS = 14;
    private static final int[] FIRE_OFFSETS = buildFireOffsets();

    /**
     * Returns false, leaving detonation to the caller, for a null entity or position, a
     * client-side entity, or no root level; otherwise it always discards the entity and returns
     * true. A single seed drawn from the root level's random feeds both the visual broadcast and
     * the visual duration, so they agree.
     */
    public static boolean intercept(Entity source, Vec3 position, byte profile) {
        if (source == null || source.level().isClientSide() || position == null) return false;
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(source);
        if (root == null) return false;
        UUID id = source.getUUID();
        long seed = root.random.nextLong();
        // Visual-only impacts get the broadcast and nothing else: no entity damage and no terrain
        // job.
        if (MianbaoMissileCompat.visualOnlyImpact(root, position)) {
            MianbaoMissileEffects.broadcastDetonationVisual(root, position, profile, seed);
            source.discard();
            return true;
        }

        boolean blockDamage = FireControlSettings.weaponBlockDamageEnabled();
        // Merging the saved jobs first means the duplicate check below also sees jobs restored
        // from disk.
        if (blockDamage) ensureLoaded(root);
        // Nuclear impacts bypass the local crater queue: terrain goes through the native nuclear
        // queue, and the log records whether the native effects played or the client fallback
        // visuals are used.
        if (profile == PROFILE_NUCLEAR) {
            boolean nativeNuclearEffects = MianbaoCruiseMissileCompat.playNativeNuclearEffects(root, position);
            StabilizedTurret.LOGGER.info("Fire-control nuclear effects mode={} impact={}",
                    nativeNuclearEffects ? "mianbao-native" : "client-fallback", position);
            MianbaoMissileEffects.broadcastDetonationVisual(root, position, profile, seed, nativeNuclearEffects);
            applyNativeEntityDamage(root, source, position, profile);
            if (blockDamage) {
                CruiseMissileGuidance.beginImpactLifecycle(id, root.getGameTime(),
                        MianbaoDetonationVisualPayload.visualDurationTicks(profile, seed));
                MianbaoNativeNuclearQueue.enqueue(root, id, position);
            }
            source.discard();
            return true;
        }

        MianbaoMissileEffects.broadcastDetonationVisual(root, position, profile, seed, false);
        applyNativeEntityDamage(root, source, position, profile);

        // A UUID already in ACTIVE gets visuals and damage again but no second crater; with block
        // damage off nothing is queued.
        if (blockDamage && ACTIVE.stream().noneMatch(
                existing -> existing.id.equals(id))) {
            CruiseMissileGuidance.beginImpactLifecycle(id, root.getGameTime(),
                    MianbaoDetonationVisualPayload.visualDurationTicks(profile, seed));
            Work work = new Work(root, id, position, profile, root.getGameTime());
            ACTIVE.add(work);
            data(root).add(work);
        }
        source.discard();
        return true;
    }



    /**
     * The persistent flag makes repeated calls on one rocket entity idempotent: the first
     * detonates and discards it, and later calls return true with no effects. Non-rocket profiles
     * return false and are left to intercept.
     */
    public static boolean interceptRocket(Entity source, Vec3 position, byte profile) {
        if (source == null || source.level().isClientSide() || position == null || !isRocketProfile(profile)) return false;
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(source);
        if (root == null) return false;
        if (source.getPersistentData().getBoolean("CreateFireControlRocketDetonated")) return true;
        source.getPersistentData().putBoolean("CreateFireControlRocketDetonated", true);
        detonateVirtualRocket(root, source.getUUID(), position, profile);
        source.discard();
        return true;
    }

    /**
     * Detonates a rocket from an id and position alone. The explosion broadcast always happens;
     * entity damage is skipped for visual-only impacts, and terrain work also needs block damage
     * to be enabled.
     */
    public static void detonateVirtualRocket(ServerLevel root, UUID id, Vec3 position, byte profile) {
        if (root == null || position == null || !isRocketProfile(profile)) return;
        MianbaoMissileEffects.broadcastVirtualRocketExplosion(root, position, explosionStrength(profile));
        if (MianbaoMissileCompat.visualOnlyImpact(root, position)) return;
        applyNativeEntityDamage(root, null, position, profile);
        if (!FireControlSettings.weaponBlockDamageEnabled()) return;
        ensureLoaded(root);
        long now = root.getGameTime();
        // 短时间内相近位置的火箭合并为同一个弹坑任务
        boolean overlapsQueuedCrater = ACTIVE.stream().anyMatch(existing ->
                existing.level == root && existing.isRocketWork()
                        && Math.abs(now - existing.requestedAt) <= ROCKET_MERGE_WINDOW_TICKS
                        && existing.position.distanceToSqr(position) <= ROCKET_MERGE_DISTANCE_SQR);
        // Example: a rocket landing 3 blocks from one queued a tick earlier gives distance squared
        // 9 ≤ 16 and time 1 ≤ 2, so it queues nothing. Once 64 rocket jobs are pending, further
        // rocket craters are dropped while their damage still applies.
        long pendingRockets = ACTIVE.stream().filter(Work::isRocketWork).count();
        if (overlapsQueuedCrater || pendingRockets >= MAX_PENDING_ROCKET_DETONATIONS) return;
        Work work = new Work(root, id, position, profile, now);
        ACTIVE.add(work);
        data(root).add(work);
    }

    /**
     * Hits every living entity in an axis-aligned cube of half-width radius around each terrain
     * target's centre, so entities on overlapping sub-levels are found in that sub-level's local
     * frame. Cube corners reach about 1.73 times the radius. Unknown profiles get zero radius and
     * return before any lookup, and the source entity is never a victim.
     */
    private static void applyNativeEntityDamage(
            ServerLevel root, Entity source, Vec3 position, byte profile) {
        double radius = switch (profile) {
            case PROFILE_BOMB -> 20.5;
            case PROFILE_GROUND -> 17.5;
            case PROFILE_LITTLE_BOMB -> 10.5;
            case PROFILE_NUCLEAR -> 100.0;
            case PROFILE_ROCKET -> 8.5;
            case PROFILE_HEAVY_ROCKET, PROFILE_INCENDIARY_ROCKET -> 10.0;
            default -> 0.0;
        };
        float damage = switch (profile) {
            case PROFILE_BOMB -> 100.0F;
            case PROFILE_GROUND -> 60.0F;
            case PROFILE_LITTLE_BOMB -> 30.0F;
            case PROFILE_NUCLEAR -> 1000.0F;
            case PROFILE_ROCKET, PROFILE_HEAVY_ROCKET -> 40.0F;
            case PROFILE_INCENDIARY_ROCKET -> 25.0F;
            default -> 0.0F;
        };
        if (radius <= 0 || damage <= 0) return;
        for (TerrainTarget target : terrainTargets(root, position, radius, true)) {
            ServerLevel level = target.level();
            // The damage source carries only the explosion type, with no causing entity.
            DamageSource damageSource = new DamageSource(
                    level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                            .getHolderOrThrow(DamageTypes.EXPLOSION));
            AABB area = new AABB(target.center(), target.center()).inflate(radius);
            Entity damageSourceEntity = source != null && source.level() == level ? source : null;
            for (Entity victim : level.getEntities(damageSourceEntity, area,
                    candidate -> candidate != source && candidate.isAlive() && !candidate.isRemoved())) {
                victim.hurt(damageSource, damage);
                // Incendiary rockets also set each victim on fire for 10 ticks.
                if (profile == PROFILE_INCENDIARY_ROCKET) victim.igniteForTicks(10);
            }
        }
    }
    private static boolean isRocketProfile(byte profile) {
        return profile == PROFILE_ROCKET
                || profile == PROFILE_HEAVY_ROCKET
                || profile == PROFILE_INCENDIARY_ROCKET;
    }

    /**
     * Strength for the silent terrain blast. Nuclear and unknown profiles give 0, which leaves a
     * crater job with no explosion steps. Example: a plain rocket's 3 gives rayRadius 6.
     */
    private static float explosionStrength(byte profile) {
        return switch (profile) {
            case PROFILE_BOMB -> 20.0F;
            case PROFILE_GROUND -> 18.0F;
            case PROFILE_LITTLE_BOMB, PROFILE_HEAVY_ROCKET -> 5.0F;
            case PROFILE_ROCKET, PROFILE_INCENDIARY_ROCKET -> 3.0F;
            default -> 0.0F;
        };
    }

    /**
     * True only when the entity's persistent data holds this flag; a missing key reads as false.
     */
    public static boolean isControlledClusterWarhead(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(
                "CreateFireControlCruiseClusterWarhead");
    }

    /**
     * 不直接破坏方块的爆炸入口。
     *
     * <p>使用 {@link Level.ExplosionInteraction#NONE} 只产生爆炸本身的效果，
     * 方块破坏交给 {@link #queueMissileExplosion} 管理的延迟队列处理。
     */
    public static void explodeWithoutDrops(Entity source, Vec3 position, float strength) {
        if (source == null || position == null || strength <= 0) return;
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(source);
        if (root == null) return;

        // Mathematical missiles check loaded chunks over twice the strength. When those chunks are
        // unloaded they skip the immediate explosion but still queue terrain damage.
        boolean mathematical = MathematicalMissileManager.contains(source);
        double impactRadius = mathematical ? strength * 2.0 : strength;
        if (MianbaoMissileCompat.areRootChunksLoaded(source, position, impactRadius)) {
            root.explode(source, position.x, position.y, position.z, strength,
                    Level.ExplosionInteraction.NONE);
        } else if (!mathematical) {
            // 非数学路径的导弹在区块未加载时不引爆
            return;
        }
        // Drops are off here, so the queued blast is split into budgeted silent steps rather than
        // run in one call.
        queueMissileExplosion(root, source.getUUID(), position, strength, false);
    }

    /**
     * Keeps one detached blast per level and UUID; a later request with the same pair is ignored
     * even if its strength differs. The seed is drawn once here and saved, so a restored job
     * traces the same random ray powers.
     */
    static void queueMissileExplosion(
            ServerLevel root, UUID id, Vec3 position, float strength, boolean drops) {
        if (!FireControlSettings.weaponBlockDamageEnabled() || strength <= 0) return;
        ensureLoaded(root);
        if (DETACHED_EXPLOSIONS.stream().anyMatch(existing ->
                existing.level == root && existing.id.equals(id))) return;
        DetachedExplosionWork work = new DetachedExplosionWork(
                root, id, position, strength, root.random.nextLong(), drops);
        DETACHED_EXPLOSIONS.add(work);
        detachedData(root).add(work);
    }


    public static boolean isImpactLoadedByPlayer(ServerLevel level, Vec3 position) {
        return isImpactAreaLoadedByPlayer(level, position, 0.0);
    }

    /**
     * Checks every chunk column overlapping the square of half-width radius and returns true as
     * soon as any has a player tracked by the chunk map; height is ignored. Example: x = 13 with
     * radius 8 spans blocks 5 to 21, which are chunk columns 0 and 1.
     */
    public static boolean isImpactAreaLoadedByPlayer(ServerLevel level, Vec3 position, double radius) {
        if (level == null || position == null) return false;
        int minX = ((int) Math.floor(position.x - radius)) >> 4;
        int maxX = ((int) Math.floor(position.x + radius)) >> 4;
        int minZ = ((int) Math.floor(position.z - radius)) >> 4;
        int maxZ = ((int) Math.floor(position.z + radius)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.getChunkSource().chunkMap.getPlayers(new ChunkPos(x, z), false)
                        .isEmpty()) return true;
            }
        }
        return false;
    }

    // 按原版射线模型估算最大射线长度：最强射线功率除以每步衰减，再乘步长
    private static double rayRadius(float strength) {
        // Example: strength 20 gives 20 × 1.3 × 0.3 / 0.225 ≈ 34.7, rounded up to 35 blocks.
        return Math.ceil(strength * 1.3F * 0.3F / 0.22500001F);
    }

    /**
     * Radius for terrain targets, the chunk plan and the player-loaded log check. Chunk planning
     * takes the larger of this and rayRadius. A plain rocket uses 8 against a ray reach of 6,
     * while a bomb plans chunks to 35 but gathers sub-level targets only within 21.
     */
    private static double readinessRadius(byte profile) {
        return switch (profile) {
            case PROFILE_BOMB -> 21;
            case PROFILE_GROUND -> 19;
            case PROFILE_LITTLE_BOMB -> 7;
            case PROFILE_NUCLEAR -> 65;
            case PROFILE_ROCKET -> 8;
            case PROFILE_HEAVY_ROCKET -> 12;
            case PROFILE_INCENDIARY_ROCKET -> 15;
            default -> 8;
        };
    }

    /**
     * Runs after each server tick. It resets the shared budget, merges saved jobs for any level
     * seen for the first time, and then advances crater jobs before detached blasts, so earlier
     * jobs get tickets and budget first. Jobs belonging to another server instance are left
     * untouched.
     */
    @SubscribeEvent public static void onServerTick(ServerTickEvent.Post event) {
        TERRAIN_WORK.reset();
        for (ServerLevel level : event.getServer().getAllLevels()) ensureLoaded(level);
        boolean blockDamage = FireControlSettings.weaponBlockDamageEnabled();
        int ticketBudget = DETONATION_TICKETS_PER_TICK;
        Iterator<Work> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Work work = iterator.next();
            if (work.level.getServer() != event.getServer()) continue;
            // With block damage off, a job skips chunk loading and terrain steps and is dropped at
            // once; crater jobs still report completion to the guidance code.
            if (blockDamage) {
                // prepare returns the tickets it did not spend, and that remainder passes to the
                // next job.
                ticketBudget = work.chunks.prepare(ticketBudget);
                // 区块就绪后至少等待一个 tick 再推进地形
                if (!work.chunks.ready || work.level.getGameTime() <= work.requestedAt || !work.tick()) continue;
            }
            // Release and saved-data removal happen only for finished or cancelled jobs;
            // unfinished jobs keep their tickets across ticks.
            work.chunks.release();
            if (!blockDamage) CruiseMissileGuidance.completeImpactDestruction(work.id);
            data(work.level).remove(work.id);
            iterator.remove();
        }
        Iterator<DetachedExplosionWork> detached = DETACHED_EXPLOSIONS.iterator();
        while (detached.hasNext()) {
            DetachedExplosionWork work = detached.next();
            if (work.level.getServer() != event.getServer()) continue;
            if (blockDamage) {
                ticketBudget = work.chunks.prepare(ticketBudget);
                // Unlike crater jobs, detached blasts start in the same tick their chunks become
                // ready.
                if (!work.chunks.ready || !work.tick()) continue;
            }
            work.chunks.release();
            detachedData(work.level).remove(work.id);
            detached.remove();
        }
    }

    /**
     * Crater jobs are dropped from memory only; their PendingData entries stay, so ensureLoaded
     * rebuilds them at the next start. Detached jobs rewrite their saved entry first. Releasing
     * every job hands back all the tickets they held.
     */
    @SubscribeEvent public static void onStop(ServerStoppingEvent event) {
        ACTIVE.forEach(work -> work.chunks.release());
        ACTIVE.clear();
        DETACHED_EXPLOSIONS.forEach(work -> {
            detachedData(work.level).update(work);
            work.chunks.release();
        });
        DETACHED_EXPLOSIONS.clear();
        LOADED_LEVELS.clear();
    }

    /**
     * Nested holder, so the block lookups run only when it is first used. Callers compare each
     * block against air before using it, to detect an id with no registered block.
     */
    private static final class ScorchedBlocks {
        private static final Block WOOD = block("scorchedwood");
        private static final Block LAND = block("scorchedland");
        private static final Block LAND_TWO = block("scorchedland_2");
        private static final Block STONE = block("scorchedstone");
    }
    /**
     * Looks up a block by path in the mianbaos_modernwarfare namespace.
     */
    private static Block block(String path) {
        return BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path));
    }

    /** 爆炸中心所在的父级世界（可选），加上包围盒与爆炸范围相交的子级，中心换算为子级本地坐标。 */
    static List<TerrainTarget> terrainTargets(
            ServerLevel root, Vec3 worldCenter, double radius, boolean includeRoot) {
        // Sub-levels are matched by box overlap, so one can be included even when none of its
        // blocks lie within the radius; removed and non-server sub-levels are skipped. The result
        // is immutable.
        List<TerrainTarget> targets = new ArrayList<>();
        if (includeRoot) targets.add(new TerrainTarget(root, worldCenter, null));
        AABB worldBounds = new AABB(worldCenter, worldCenter).inflate(radius);
        for (SubLevel subLevel : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || subLevel.isRemoved()) continue;
            if (!StabilizerControllerBlockEntity.subLevelWorldBounds(subLevel).intersects(worldBounds)) continue;
            // The inverse of the sub-level's pose maps the world impact point into that
            // sub-level's own block coordinates.
            Vec3 localCenter = subLevel.logicalPose().transformPositionInverse(worldCenter);
            targets.add(new TerrainTarget(serverSubLevel.getLevel(), localCenter, subLevel.getUniqueId()));
        }
        return List.copyOf(targets);
    }

    /**
     * A null subLevelId marks the root level; otherwise its low bits salt the explosion seed for
     * that sub-level.
     */
    record TerrainTarget(ServerLevel level, Vec3 center, UUID subLevelId) {}

    /**
     * Chunk loading for one job, in the root level only. plan lists chunks nearest-first, held is
     * what this job counts in TERRAIN_TICKETS, and ready reports whether every planned chunk was
     * loaded at the last prepare.
     */
    private static final class TerrainChunks {
        final ServerLevel level;
        final List<ChunkPos> plan;
        final Set<ChunkPos> held = new HashSet<>();
        boolean ready;

        TerrainChunks(ServerLevel level, Vec3 position, double radius) {
            this.level = level;
            this.plan = plannedChunks(position, radius);
        }

        /**
         * Recomputes ready on every call and spends at most ticketsRemaining new tickets. Example:
         * with a budget of 2 and nine unloaded planned chunks, the first call tickets the two
         * nearest, leaves ready false and returns 0, so later jobs get no tickets this tick.
         */
        int prepare(int ticketsRemaining) {
            Map<ChunkPos, Integer> tickets = TERRAIN_TICKETS.get(level);
            ready = true;
            for (ChunkPos chunk : plan) {
                // 共用其他任务已持有的区块票据
                if (tickets != null) {
                    Integer users = tickets.get(chunk);
                    // held.add makes a job count a shared chunk only once, however many times
                    // prepare runs.
                    if (users != null && held.add(chunk)) tickets.put(chunk, users + 1);
                }

                // Chunks that are already loaded need no ticket of their own.
                if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) continue;
                ready = false;
                // Wait for a later tick when no tickets are left, or when this job already holds
                // the ticket for a chunk that is still loading.
                if (ticketsRemaining == 0 || !held.add(chunk)) continue;
                if (tickets == null) {
                    tickets = new HashMap<>();
                    TERRAIN_TICKETS.put(level, tickets);
                }
                tickets.put(chunk, 1);
                level.getChunkSource().addRegionTicket(DETONATION_TICKET, chunk, 0, chunk);
                ticketsRemaining--;
            }
            return ticketsRemaining;
        }

        /**
         * Each chunk in held has a map entry, because prepare adds to held only alongside a put. A
         * ticket is removed when its count reaches zero, and the level's map is removed when it
         * empties.
         */
        void release() {
            if (held.isEmpty()) return;
            Map<ChunkPos, Integer> tickets = TERRAIN_TICKETS.get(level);
            for (ChunkPos chunk : held) {
                int users = tickets.get(chunk);
                if (users > 1) tickets.put(chunk, users - 1);
                else {
                    tickets.remove(chunk);
                    level.getChunkSource().removeRegionTicket(DETONATION_TICKET, chunk, 0, chunk);
                }
            }
            held.clear();
            if (tickets.isEmpty()) TERRAIN_TICKETS.remove(level);
        }
    }

    /**
     * One crater job. Its cursor fields persist between ticks so each phase resumes where the
     * budget stopped it. They are not saved, so a job restored after a restart starts again from
     * phase 0.
     */
    private static final class Work {
        final ServerLevel level;
        final UUID id;
        final Vec3 position;
        final byte profile;
        final long requestedAt;
        final RandomSource random;
        final List<TerrainTarget> targets;
        final List<SilentExplosionWork> explosions;
        final TerrainChunks chunks;
        int phase; int explosionTarget; int scorchTarget; int coreTarget; int fireTarget;
        int scorchX = -13, scorchY = -11, scorchZ = -13;
        int coreX = -3, coreY = -3, coreZ = -3;
        int fireOffset;

        Work(ServerLevel level, UUID id, Vec3 position, byte profile, long requestedAt) {
            this.level = level; this.id = id; this.position = position; this.profile = profile;
            this.requestedAt = requestedAt;
            // The seed depends only on the UUID and the request time, both of which are saved, so
            // with the same targets a restored job draws the same random values.
            long workSeed = id.getMostSignificantBits() ^ id.getLeastSignificantBits()
                    ^ requestedAt;
            this.random = RandomSource.create(workSeed);
            float strength = explosionStrength(profile);
            // Targets use readinessRadius, while the chunk plan takes the larger of that and
            // rayRadius, so the plan covers the full ray reach in the root level.
            this.targets = terrainTargets(level, position, readinessRadius(profile), true);
            this.explosions = strength <= 0 ? List.of()
                    : this.targets.stream().map(target -> new SilentExplosionWork(
                            target.level(), target.center(), strength,
                                workSeed ^ (target.subLevelId() == null
                                        ? 0L : target.subLevelId().getLeastSignificantBits())))
                        .toList();
            this.chunks = new TerrainChunks(level, position,
                    Math.max(readinessRadius(profile), rayRadius(strength)));
        }

        /**
         * Returns true when the job is finished. Nuclear jobs run the separate nuclear routine in
         * one call, and jobs with no explosions (zero strength) complete at once.
         */
        boolean tick() {
            if (profile == PROFILE_NUCLEAR) {
                MianbaoNuclearDetonation.detonate(level, id, position);
                return true;
            }
            if (explosions.isEmpty()) {
                CruiseMissileGuidance.completeImpactDestruction(id);
                return true;
            }

            // 阶段：0 爆炸，1 焦土，2 地面核心，3 完成，4 燃烧
            Set<ChunkPos> dirty = new HashSet<>();
            // A false from an explosion's tick means the budget ran out partway through; the next
            // call resumes that same explosion.
            if (phase == 0) {
                while (explosionTarget < explosions.size()
                        && explosions.get(explosionTarget).tick(dirty, TERRAIN_WORK)) explosionTarget++;
                if (explosionTarget >= explosions.size()) phase = 1;
            }
            // Routing after the blasts: little bomb, rocket and heavy rocket finish, incendiary
            // goes to fire, bomb scorches then finishes, and ground scorches, carves a core, then
            // finishes.
            if (phase == 1 && (profile == PROFILE_LITTLE_BOMB
                    || profile == PROFILE_ROCKET || profile == PROFILE_HEAVY_ROCKET)) phase = 3;
            else if (phase == 1 && profile == PROFILE_INCENDIARY_ROCKET) phase = 4;
            // When scorching completes for a ground crater it sets phase 2, so the core starts
            // within the same call.
            if (phase == 1) processScorch(dirty);
            if (phase == 2) processGroundCore(dirty);
            if (phase == 4) processIncendiary(dirty);
            if (!dirty.isEmpty()) CruiseMissileGuidance.markImpactChunksDirty(id, dirty);
            if (phase != 3) return false;

            // The player-loaded check feeds only the log line.
            boolean playerLoaded = isImpactAreaLoadedByPlayer(
                    level, position, readinessRadius(profile));
            CruiseMissileGuidance.completeImpactDestruction(id);
            StabilizedTurret.LOGGER.info(
                    "Completed silent Mianbao terrain detonation profile={} id={} at {} playerLoaded={}",
                    profile, id, position, playerLoaded);
            return true;
        }

        boolean isRocketWork() { return MianbaoDeferredDetonation.isRocketProfile(profile); }

        /**
         * Scans a 27×23×27 box and keeps cells inside an ellipsoid of radii 13, 11 and 13. Every
         * cell costs a scan, even outside the ellipsoid, so one target takes 16,767 scans, or at
         * least five ticks at 4,096 per tick. Example: (13,0,0) scores 1.0 and is kept; (13,1,0)
         * scores about 1.008 and is skipped.
         */
        private void processScorch(Set<ChunkPos> dirty) {
            while (scorchTarget < targets.size()) {
                if (scorchY > 11) {
                    scorchTarget++; scorchX = -13; scorchY = -11; scorchZ = -13;
                    continue;
                }
                // The cursor moves only after a scan is granted, so a refused scan leaves this
                // cell for the next tick.
                if (!TERRAIN_WORK.scan()) return;
                int x = scorchX, y = scorchY, z = scorchZ;
                advanceScorch();
                double distance = (double) (x * x) / 169 + (double) (y * y) / 121
                        + (double) (z * z) / 169;
                if (distance > 1) continue;
                TerrainTarget target = targets.get(scorchTarget);
                BlockPos pos = BlockPos.containing(
                        target.center().x + x, target.center().y + y, target.center().z + z);
                if (transformScorchedBlock(target.level(), pos, x, y, z, random)) dirty.add(new ChunkPos(pos));
            }
            // Only ground craters continue to the core phase.
            if (scorchTarget >= targets.size()) phase = profile == PROFILE_GROUND ? 2 : 3;
        }

        /**
         * Steps z fastest, then x, then y; once y passes 11, processScorch moves to the next
         * target and resets the cursor.
         */
        private void advanceScorch() {
            if (++scorchZ <= 13) return;
            scorchZ = -13;
            if (++scorchX <= 13) return;
            scorchX = -13;
            scorchY++;
        }

        /**
         * Clears a radius-3 sphere (x²+y²+z² ≤ 9) from a 7×7×7 scan. It skips air, blocks with
         * destroy speed 0 or below, no_block-tagged blocks, liquid blocks, and blocks holding a
         * source fluid.
         */
        private void processGroundCore(Set<ChunkPos> dirty) {
            while (coreTarget < targets.size()) {
                if (coreY > 3) {
                    coreTarget++; coreX = -3; coreY = -3; coreZ = -3;
                    continue;
                }
                if (!TERRAIN_WORK.scan()) return;
                int x = coreX, y = coreY, z = coreZ;
                advanceCore();
                if (x * x + y * y + z * z > 9) continue;
                TerrainTarget target = targets.get(coreTarget);
                BlockPos pos = BlockPos.containing(
                        target.center().x + x, target.center().y + y, target.center().z + z);
                BlockState state = target.level().getBlockState(pos);
                if (state.isAir() || state.getDestroySpeed(target.level(), pos) <= 0
                        || state.is(MIANBAO_NO_BLOCK) || state.getBlock() instanceof LiquidBlock
                        || state.getFluidState().isSource()) continue;
                TERRAIN_WORK.recordBlock();
                // UPDATE_CLIENTS sends the change to clients without the neighbour-notify flag.
                if (target.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS)) {
                    dirty.add(new ChunkPos(pos));
                }
            }
            if (coreTarget >= targets.size()) phase = 3;
        }

        private void advanceCore() {
            if (++coreZ <= 3) return;
            coreZ = -3;
            if (++coreX <= 3) return;
            coreX = -3;
            coreY++;
        }

        /**
         * Walks FIRE_OFFSETS for each target and places fire in air cells where fire can survive.
         * Each offset costs a scan, and each placement attempt costs a block unit, even when
         * setBlock changes nothing.
         */
        private void processIncendiary(Set<ChunkPos> dirty) {
            BlockState fire = Blocks.FIRE.defaultBlockState();
            while (fireTarget < targets.size()) {
                if (fireOffset >= FIRE_OFFSETS.length) {
                    fireTarget++;
                    fireOffset = 0;
                    continue;
                }
                if (!TERRAIN_WORK.scan()) return;
                // Decoding mirrors buildFireOffsets: bits 5–9 hold x, bits 0–4 hold z and bits 10
                // and up hold y, each shifted back by FIRE_RADIUS.
                int packed = FIRE_OFFSETS[fireOffset++];
                TerrainTarget target = targets.get(fireTarget);
                BlockPos pos = BlockPos.containing(
                        target.center().x + (((packed >> 5) & 31) - FIRE_RADIUS),
                        target.center().y + ((packed >> 10) - FIRE_RADIUS),
                        target.center().z + ((packed & 31) - FIRE_RADIUS));
                if (target.level().getBlockState(pos).isAir()
                        && fire.canSurvive(target.level(), pos)) {
                    TERRAIN_WORK.recordBlock();
                    if (target.level().setBlock(pos, fire, Block.UPDATE_CLIENTS)) dirty.add(new ChunkPos(pos));
                }
            }
            if (fireTarget >= targets.size()) phase = 3;
        }
    }

    /**
     * A strength-based blast. With drops it runs one full explosion call once chunks are ready;
     * otherwise it runs one silent explosion per terrain target under the budget, and target
     * indexes the explosion being advanced.
     */
    private static final class DetachedExplosionWork {
        final ServerLevel level;
        final UUID id;
        final Vec3 position;
        final float strength;
        final long seed;
        final boolean drops;
        final List<SilentExplosionWork> explosions;
        final TerrainChunks chunks;
        int target;

        DetachedExplosionWork(
                ServerLevel level, UUID id, Vec3 position, float strength, long seed, boolean drops) {
            this.level = level;
            this.id = id;
            this.position = position;
            this.strength = strength;
            this.seed = seed;
            this.drops = drops;
            // Example: strength 4 without drops plans chunks for a ray reach of 7 but gathers
            // sub-level targets within 4 × 2 + 1 = 9 blocks.
            this.chunks = new TerrainChunks(level, position,
                    drops ? strength * 2.0 : rayRadius(strength));
            // 带掉落的爆炸不分批，在 tick() 中一次性执行
            this.explosions = drops ? List.of()
                    : terrainTargets(level, position, strength * 2.0 + 1.0, true).stream()
                        .map(terrain -> new SilentExplosionWork(terrain.level(), terrain.center(), strength,
                            seed ^ (terrain.subLevelId() == null
                                    ? 0L : terrain.subLevelId().getLeastSignificantBits()))).toList();
        }

        /**
         * Rebuilds a job from its saved fields; the saved seed reproduces the same ray randomness.
         */
        DetachedExplosionWork(ServerLevel level, StoredDetached stored) {
            this(level, stored.id, stored.position, stored.strength, stored.seed, stored.drops);
        }

        /**
         * Returns true when done. Dirty chunks are reported on every call, even while the blast is
         * incomplete.
         */
        boolean tick() {
            if (drops) {
                MianbaoMissileDetonation.explode(level, position, strength);
                return true;
            }
            Set<ChunkPos> dirty = new HashSet<>();
            while (target < explosions.size() && explosions.get(target).tick(dirty, TERRAIN_WORK)) target++;
            if (!dirty.isEmpty()) CruiseMissileGuidance.markImpactChunksDirty(id, dirty);
            return target >= explosions.size();
        }
    }

    /**
     * 分批执行的原版式爆炸：先追踪射线收集受影响方块，再打乱顺序逐个破坏，
     * 不产生掉落，也不伤害实体。
     */
    static final class SilentExplosionWork {
        private final ServerLevel level;
        private final Vec3 center;
        private final float strength;
        private final RandomSource random;
        private final Explosion context;
        /**
         * The set merges blocks hit by several rays and keeps first-hit order, so the later
         * shuffle is reproducible for a given seed.
         */
        private final Set<BlockPos> affected = new LinkedHashSet<>();
        private List<BlockPos> ordered;
        /**
         * Resume cursors: nextRay indexes EXPLOSION_RAYS and nextBlock indexes ordered.
         */
        private int nextRay, nextBlock;

        SilentExplosionWork(ServerLevel level, Vec3 center, float strength, long seed) {
            this.level = level;
            this.center = center;
            this.strength = strength;
            this.random = RandomSource.create(seed);
            Explosion.BlockInteraction interaction = level.getGameRules()
                    .getBoolean(GameRules.RULE_BLOCK_EXPLOSION_DROP_DECAY)
                            ? Explosion.BlockInteraction.DESTROY_WITH_DECAY
                            : Explosion.BlockInteraction.DESTROY;
            // Serves only as context for the calculator's resistance and breakability queries and
            // is never exploded; its block interaction follows the drop-decay game rule.
            this.context = new Explosion(
                    level, null, null, BLOCK_ONLY,
                    center.x, center.y, center.z, strength, false, interaction,
                    ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER,
                    SoundEvents.GENERIC_EXPLODE);
        }

        /** 不受预算限制地推进。 */
        boolean tick(Set<ChunkPos> dirty) { return tick(dirty, null); }

        /** 在预算允许的范围内推进；全部完成时返回 true。 */
        boolean tick(Set<ChunkPos> dirty, TerrainWorkBudget budget) {
            // Each ray costs one budget ray, so 1,352 rays at 256 per tick take at least six ticks
            // before any block is removed.
            while (nextRay < EXPLOSION_RAYS.length) {
                if (budget != null && !budget.ray()) return false;
                traceRay(EXPLOSION_RAYS[nextRay++]);
            }
            // ordered is built once, after the last ray; affected is then emptied because it is no
            // longer read.
            if (ordered == null) {
                ordered = new ArrayList<>(affected);
                affected.clear();
                Util.shuffle(ordered, random);
            }
            while (nextBlock < ordered.size()) {
                if (budget != null && !budget.scan()) return false;
                BlockPos pos = ordered.get(nextBlock++);
                BlockState state = level.getBlockState(pos);
                // A block already gone costs a scan but no block unit.
                if (state.isAir()) continue;
                if (budget != null) budget.recordBlock();
                // destroyBlock without drops is tried first; the fall-back write to air runs only
                // when destroyBlock reports no change.
                if (level.destroyBlock(pos, false) || level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS)) {
                    dirty.add(new ChunkPos(pos));
                }
            }
            return true;
        }

        private void traceRay(Vec3 step) {
            // Each ray starts with power between 0.7 and 1.3 times the strength. Every 0.3-block
            // step subtracts (resistance + 0.3) × 0.3 and then a fixed 0.225. A block is recorded
            // while power is still positive and the calculator allows it to explode.
            float power = strength * (0.7F + random.nextFloat() * 0.6F);
            double x = center.x, y = center.y, z = center.z;
            BlockPos pos = null;
            BlockState state = null;
            FluidState fluid = null;

            while (power > 0) {
                int blockX = Mth.floor(x), blockY = Mth.floor(y), blockZ = Mth.floor(z);
                // State is read only when the ray enters a new block, since a 0.3-block step often
                // stays inside the same one; leaving the world's height range ends the ray.
                if (pos == null || blockX != pos.getX() || blockY != pos.getY() || blockZ != pos.getZ()) {
                    pos = new BlockPos(blockX, blockY, blockZ);
                    if (!level.isInWorldBounds(pos)) break;
                    state = level.getBlockState(pos);
                    fluid = level.getFluidState(pos);
                }

                Optional<Float> resistance = BLOCK_ONLY.getBlockExplosionResistance(
                        context, level, pos, state, fluid);
                if (resistance.isPresent()) power -= (resistance.get() + 0.3F) * 0.3F;
                if (power > 0.0F
                        && BLOCK_ONLY.shouldBlockExplode(context, level, pos, state, power)) {
                    affected.add(pos);
                }
                power -= 0.22500001F;
                x += step.x; y += step.y; z += step.z;
            }
        }
    }

    /** 每个 server tick 共享的地形工作预算：射线、扫描、方块数量，以及 2 毫秒的时间上限。 */
    static final class TerrainWorkBudget {
        private final LongSupplier nanoTime;
        private int rays, scans, blocks;
        private long startedAt;
        private boolean started;

        /**
         * The default clock is System.nanoTime; the other constructor takes any clock, so the time
         * cap can be driven without real time passing.
         */
        TerrainWorkBudget() { this(System::nanoTime); }
        TerrainWorkBudget(LongSupplier nanoTime) { this.nanoTime = nanoTime; }

        /** 每个 server tick 重新开始预算计算。 */
        void reset() { rays = 256; scans = 4096; blocks = 256; started = false; }

        /**
         * The 2 ms window starts at the first check in a tick, not at reset, so time spent before
         * any terrain work does not count against it.
         */
        private boolean withinTime() {
            long now = nanoTime.getAsLong();
            if (!started) { startedAt = now; started = true; }
            return now - startedAt < 2_000_000L;
        }
        boolean ray() { if (rays == 0 || !withinTime()) return false; rays--; return true; }
        /**
         * scan also refuses once the block allowance is spent. Each caller writes at most one
         * block per granted scan, so writes stay within 256 per tick.
         */
        boolean scan() { if (scans == 0 || blocks == 0 || !withinTime()) return false; scans--; return true; }
        void recordBlock() { blocks--; }
    }

    /**
     * Takes every cell on the surface of a 16×16×16 grid (4,096 − 2,744 = 1,352 cells), maps each
     * axis to [-1, 1], and scales the direction to the 0.3-block step that rayRadius assumes.
     */
    private static Vec3[] buildExplosionRays() {
        List<Vec3> rays = new ArrayList<>();
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    if (x == 0 || x == 15 || y == 0 || y == 15 || z == 0 || z == 15) {
                        double dx = x / 15.0 * 2.0 - 1.0;
                        double dy = y / 15.0 * 2.0 - 1.0;
                        double dz = z / 15.0 * 2.0 - 1.0;
                        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        rays.add(new Vec3(dx / length * 0.30000001192092896,
                                dy / length * 0.30000001192092896,
                                dz / length * 0.30000001192092896));
                    }
        return rays.toArray(Vec3[]::new);
    }

    // 球内偏移打包为 y<<10 | x<<5 | z，各分量加上 FIRE_RADIUS 保证非负
    private static int[] buildFireOffsets() {
        // Example: offset (0,0,0) packs to 14<<10 | 14<<5 | 14 = 14,798.
        List<Integer> offsets = new ArrayList<>();
        for (int y = -FIRE_RADIUS; y <= FIRE_RADIUS; y++)
            for (int x = -FIRE_RADIUS; x <= FIRE_RADIUS; x++)
                for (int z = -FIRE_RADIUS; z <= FIRE_RADIUS; z++)
                    if (x * x + y * y + z * z > FIRE_RADIUS * FIRE_RADIUS) continue;
                    else offsets.add((y + FIRE_RADIUS) << 10 | (x + FIRE_RADIUS) << 5 | (z + FIRE_RADIUS));
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The body runs once per level per server run. Restored crater jobs are matched by UUID alone
     * and detached ones by level and UUID, so jobs already in memory are not duplicated.
     */
    private static void ensureLoaded(ServerLevel level) {
        if (!LOADED_LEVELS.add(level)) return;
        PendingData saved = data(level);
        for (StoredWork stored : saved.entries) {
            if (ACTIVE.stream().noneMatch(work -> work.id.equals(stored.id))) {
                ACTIVE.add(new Work(level, stored.id, stored.position, stored.profile, stored.requestedAt));
            }
        }
        for (StoredDetached stored : detachedData(level).entries) {
            if (DETACHED_EXPLOSIONS.stream().noneMatch(work -> work.level == level && work.id.equals(stored.id))) {
                DETACHED_EXPLOSIONS.add(new DetachedExplosionWork(level, stored));
            }
        }
    }

    /**
     * Loads or creates the level's saved crater list under DATA_NAME; later calls return the same
     * cached instance.
     */
    private static PendingData data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PendingData::new, PendingData::load), DATA_NAME);
    }

    private static DetachedPendingData detachedData(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DetachedPendingData::new, DetachedPendingData::load),
                DETACHED_DATA_NAME);
    }

    private record StoredDetached(
            UUID id, Vec3 position, float strength, long seed, boolean drops) {}

    /**
     * Saved list of detached blasts; each change that alters the list marks the data dirty so the
     * level writes it.
     */
    private static final class DetachedPendingData extends SavedData {
        private final List<StoredDetached> entries = new ArrayList<>();

        private void add(DetachedExplosionWork work) {
            if (entries.stream().anyMatch(entry -> entry.id.equals(work.id))) return;
            entries.add(new StoredDetached(
                    work.id, work.position, work.strength, work.seed, work.drops));
            setDirty();
        }

        /**
         * Replaces any entry with the same UUID; shutdown uses it to write each job's current
         * fields.
         */
        private void update(DetachedExplosionWork work) {
            remove(work.id);
            entries.add(new StoredDetached(
                    work.id, work.position, work.strength, work.seed, work.drops));
            setDirty();
        }

        private void remove(UUID id) {
            if (entries.removeIf(entry -> entry.id.equals(id))) setDirty();
        }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (StoredDetached entry : entries) {
                CompoundTag item = new CompoundTag();
                item.putUUID("Id", entry.id);
                item.putDouble("X", entry.position.x);
                item.putDouble("Y", entry.position.y);
                item.putDouble("Z", entry.position.z);
                item.putFloat("Strength", entry.strength);
                item.putLong("Seed", entry.seed);
                item.putBoolean("Drops", entry.drops);
                list.add(item);
            }
            tag.put("Pending", list);
            return tag;
        }

        /**
         * Entries without a UUID are dropped; missing numeric keys read as zero and a missing
         * Drops reads as false.
         */
        private static DetachedPendingData load(
                CompoundTag tag, HolderLookup.Provider registries) {
            DetachedPendingData data = new DetachedPendingData();
            ListTag list = tag.getList("Pending", Tag.TAG_COMPOUND);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag item = list.getCompound(index);
                if (item.hasUUID("Id")) {
                    data.entries.add(new StoredDetached(
                            item.getUUID("Id"),
                            new Vec3(item.getDouble("X"), item.getDouble("Y"), item.getDouble("Z")),
                            item.getFloat("Strength"), item.getLong("Seed"),
                            item.getBoolean("Drops")));
                }
            }
            return data;
        }
    }

    private record StoredWork(UUID id, Vec3 position, byte profile, long requestedAt) {}

    /**
     * Saved crater jobs, holding only what Work's constructor needs; phase progress is not stored.
     */
    private static final class PendingData extends SavedData {
        private final List<StoredWork> entries = new ArrayList<>();

        /**
         * A second add with the same UUID is ignored.
         */
        private void add(Work work) {
            if (entries.stream().anyMatch(entry -> entry.id.equals(work.id))) return;
            entries.add(new StoredWork(work.id, work.position, work.profile, work.requestedAt));
            setDirty();
        }

        private void remove(UUID id) {
            if (entries.removeIf(entry -> entry.id.equals(id))) setDirty();
        }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (StoredWork entry : entries) {
                CompoundTag item = new CompoundTag();
                item.putUUID("Id", entry.id);
                item.putDouble("X", entry.position.x);
                item.putDouble("Y", entry.position.y);
                item.putDouble("Z", entry.position.z);
                item.putByte("Profile", entry.profile);
                item.putLong("RequestedAt", entry.requestedAt);
                list.add(item);
            }
            tag.put("Pending", list);
            return tag;
        }

        /**
         * Entries without a UUID are skipped; a missing Profile reads as 0, the bomb profile.
         */
        private static PendingData load(CompoundTag tag, HolderLookup.Provider registries) {
            PendingData data = new PendingData();
            ListTag list = tag.getList("Pending", Tag.TAG_COMPOUND);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag item = list.getCompound(index);
                if (item.hasUUID("Id")) {
                    data.entries.add(new StoredWork(
                            item.getUUID("Id"),
                            new Vec3(item.getDouble("X"), item.getDouble("Y"), item.getDouble("Z")),
                            item.getByte("Profile"), item.getLong("RequestedAt")));
                }
            }
            return data;
        }
    }

    /**
     * Checks in order: logs, dirt, pickaxe-mineable blocks within radius 9, gravel, then sand; the
     * first match wins. For dirt the two draws are independent, giving about 40% scorched land,
     * 48% the second variant and 12% packed mud when both blocks exist. Returns true only when
     * setBlock changed the block, though the block unit is charged either way.
     */
    private static boolean transformScorchedBlock(
            ServerLevel level, BlockPos pos, int x, int y, int z, RandomSource random) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockState replacement = null;
        if (state.is(BlockTags.LOGS) && ScorchedBlocks.WOOD != Blocks.AIR) {
            replacement = ScorchedBlocks.WOOD.defaultBlockState();
        } else if (state.is(BlockTags.DIRT)) {
            if (random.nextDouble() < 0.4 && ScorchedBlocks.LAND != Blocks.AIR) {
                replacement = ScorchedBlocks.LAND.defaultBlockState();
            } else if (random.nextDouble() < 0.8 && ScorchedBlocks.LAND_TWO != Blocks.AIR) {
                replacement = ScorchedBlocks.LAND_TWO.defaultBlockState();
            } else {
                replacement = Blocks.PACKED_MUD.defaultBlockState();
            }
        } else if (x * x + y * y + z * z <= 81 && state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            replacement = random.nextDouble() < 0.3 ? Blocks.COAL_BLOCK.defaultBlockState()
                    : ScorchedBlocks.STONE.defaultBlockState();
        } else if (state.is(Blocks.GRAVEL)) {
            replacement = Blocks.MUD.defaultBlockState();
        } else if (state.is(Blocks.SAND)) {
            replacement = random.nextBoolean() ? Blocks.SANDSTONE.defaultBlockState()
                    : Blocks.PRISMARINE.defaultBlockState();
        }
        if (replacement == null) return false;
        TERRAIN_WORK.recordBlock();
        return level.setBlock(pos, replacement, Block.UPDATE_CLIENTS);
    }

    /**
     * Square of chunk columns covering the radius plus one block on each side. Example: x = 0 with
     * radius 21 runs from floor(-22)>>4 = -2 to 22>>4 = 1, four columns.
     */
    private static Set<ChunkPos> dirtyChunks(Vec3 position, double radius) {
        Set<ChunkPos> chunks = new HashSet<>();
        int minX = (int) Math.floor(position.x - radius - 1) >> 4;
        int maxX = (int) Math.floor(position.x + radius + 1) >> 4;
        int minZ = (int) Math.floor(position.z - radius - 1) >> 4;
        int maxZ = (int) Math.floor(position.z + radius + 1) >> 4;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) chunks.add(new ChunkPos(x, z));
        return chunks;
    }

    // 按与中心区块的切比雪夫距离由近到远排序
    private static List<ChunkPos> plannedChunks(Vec3 position, double radius) {
        // Nearest-first order sends the two tickets per tick to chunks around the impact before
        // outer ones.
        ChunkPos center = new ChunkPos(BlockPos.containing(position));
        List<ChunkPos> chunks = new ArrayList<>(dirtyChunks(position, radius));
        chunks.sort(Comparator.comparingInt(chunk ->
                Math.max(Math.abs(chunk.x - center.x), Math.abs(chunk.z - center.z))));
        return List.copyOf(chunks);
    }

    private MianbaoDeferredDetonation() { }
}
