/*
 * Client-side presentation of long-range missile effects. It turns network payloads for remote
 * missile state, removals, countermeasure salvos, explosions, shockwaves and detonations into
 * proxy entities and queued visual objects, then advances them on each client tick under per-tick
 * particle budgets. acceptRemoteState creates or updates one RemoteVisual per server missile UUID.
 * onClientTick extrapolates or interpolates those proxies, expires stale ones, drives trails for
 * proxies that are not in the level, and ticks the queued explosion and nuclear visuals. All state
 * is static: ensureLevel clears it when the client level instance changes, and the tick clears it
 * while no level exists. Render hooks ask the suppression and section-bypass queries here so that
 * the same missile is not drawn twice.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCountermeasureCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodCompat;
import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.ralnevan.stabilizedturret.network.CountermeasureSalvoPayload;
import com.ralnevan.stabilizedturret.network.MianbaoDetonationVisualPayload;
import com.ralnevan.stabilizedturret.network.MissileExplosionPayload;
import com.ralnevan.stabilizedturret.network.MissileRemoteRemovalPayload;
import com.ralnevan.stabilizedturret.network.MissileRemoteStatePayload;
import com.ralnevan.stabilizedturret.network.NuclearShockwavePayload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Only onClientTick and renderNuclearFlash are driven by the client event bus. The public accept
 * and render methods run only when something calls them with a payload.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class MissileLongRangeEffects {
    /**
     * This flag is set on every proxy built by acceptRemoteState. It lets suppression, trail,
     * lifetime and position code tell proxies apart from native entities that carry the same
     * missile id.
     */
    private static final String REMOTE_VISUAL_TAG = "CreateFireControlRemoteVisual";
    // Persistent-data key mapping an exhaust model to the missile id that owns it.
    private static final String EXHAUST_OWNER_TAG = "CreateFireControlExhaustOwner";
    /**
     * This is the entity type id given to flares. acceptCountermeasureSalvo feeds flares through
     * acceptRemoteState under this type, and that method compares against it to skip rotation,
     * DF-26 marking and native start positions.
     */
    private static final ResourceLocation COUNTERMEASURE_TYPE =
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "countermeasure");

    /**
     * 1024 is 32 squared. A non-remote missile closer than 32 blocks to the camera is assumed to
     * show its own native particles, so no long-range trail is added for it.
     */
    private static final double NATIVE_PARTICLE_DISTANCE_SQR = 1024;
    /**
     * This uses the same 32-block radius for explosions whose payload says native particles are
     * expected near the camera.
     */
    private static final double NATIVE_EXPLOSION_DISTANCE_SQR = 1024;
    /**
     * A remote visual that has had no payload for more than 6 ticks is discarded by onClientTick.
     * It also stops moving in extrapolate.
     */
    private static final int REMOTE_TIMEOUT_TICKS = 6;
    /**
     * This is the trail particle budget shared by every missile and flare trail in one tick.
     * onClientTick refills it, and each emitted trail particle takes one from it.
     */
    private static final int TRAIL_PARTICLES_PER_TICK = 128;
    /**
     * This budget is split across queued RocketExplosionVisuals each tick, with no visual getting
     * more than 12 per call.
     */
    private static final int EXPLOSION_PARTICLES_PER_TICK = 64;
    /**
     * When 64 rocket explosion visuals are already queued, renderExplosion ignores further
     * non-nuclear explosions.
     */
    private static final int MAX_QUEUED_EXPLOSION_VISUALS = 64;
    /**
     * 16 is 4 squared. A generic explosion within 4 blocks of one queued in the last tick is
     * merged into it.
     */
    private static final double EXPLOSION_VISUAL_MERGE_DISTANCE_SQR = 16;
    private static final int NUCLEAR_PARTICLES_PER_TICK = 48;
    private static final int SHOCKWAVE_SOURCES_PER_TICK = 10;

    /**
     * Maps an entity id to the game tick of its last trail emission. A missile rendered in several
     * frames of one tick, or both rendered and ticked, therefore emits at most once per tick.
     * Entries for vanished ids are pruned each tick.
     */
    private static final Map<Integer, Long> LAST_TRAIL_TICK = new HashMap<>();
    /**
     * Holds the first tick each native missile or countermeasure was seen on this client.
     * onClientTick discards natives that outlive clientLifetime plus a 20-tick grace period.
     */
    private static final Map<Integer, Long> CLIENT_FIRST_SEEN_TICK = new HashMap<>();
    /**
     * Keyed by the server missile UUID, not by the proxy's derived UUID. This lets lookups by the
     * real missile id find the proxy.
     */
    private static final Map<UUID, RemoteVisual> REMOTE_VISUALS = new HashMap<>();
    /**
     * Holds the UUIDs whose latest remote payload carried the DF-26 flag. isDf26Visual uses it for
     * native entities that lack the flag themselves.
     */
    private static final Set<UUID> DF26_MISSILE_IDS = new HashSet<>();
    private static final List<NuclearVisual> NUCLEAR_VISUALS = new ArrayList<>();
    private static final List<NuclearShockwaveVisual> NUCLEAR_SHOCKWAVES = new ArrayList<>();
    private static final List<MianbaoDetonationVisual> MIANBAO_DETONATIONS = new ArrayList<>();
    private static final List<AlwaysVisibleExplosionEmitter> EXPLOSION_EMITTERS = new ArrayList<>();
    private static final List<RocketExplosionVisual> ROCKET_EXPLOSION_VISUALS = new ArrayList<>();
    /**
     * Packed BlockPos longs of every native fire-control missile or countermeasure, rebuilt each
     * tick as an immutable set. It is empty when no level is loaded.
     */
    private static Set<Long> missileRenderBlocks = Set.of();
    private static ClientLevel trackedLevel;
    /**
     * Proxy entity ids count downward from -1,000,000, one per proxy, and are reset whenever the
     * level changes.
     */
    private static int nextProxyId = -1_000_000;
    /** Remaining ticks of the nuclear screen flash drawn in the GUI layer. */
    private static int nuclearFlashTicks;
    /** Per-tick budget prevents dense launches from flooding the CPU particle pipeline. */
    private static int trailParticlesRemaining;

    /**
     * The flash lasts 40 ticks. renderNuclearFlash holds it at full strength until 18 ticks
     * remain, then fades it out.
     */
    private static final int NUCLEAR_FLASH_DURATION = 40;

    /**
     * A salvo from another dimension is ignored. Removals are applied first, discarding each proxy
     * and clearing its trail cadence entry. Each flare is then forwarded to acceptRemoteState as a
     * countermeasure state stamped with the salvo's server tick.
     */
    public static void acceptCountermeasureSalvo(CountermeasureSalvoPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        ensureLevel(level);

        for (UUID id : payload.removed()) {
            RemoteVisual removed = REMOTE_VISUALS.remove(id);
            if (removed != null) {
                LAST_TRAIL_TICK.remove(removed.entity.getId());
                removed.entity.discard();
            }
        }

        for (CountermeasureSalvoPayload.State flare : payload.flares()) {
            Vec3 p = flare.position();
            Vec3 v = flare.velocity();
            // A flare with any NaN or infinite position or velocity component is dropped rather
            // than given a proxy.
            if (Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z)
                    && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)) {
                acceptRemoteState(new MissileRemoteStatePayload(
                        flare.id(), COUNTERMEASURE_TYPE,
                        p.x, p.y, p.z, v.x, v.y, v.z,
                        0, 0, 0, 1, false, payload.serverTick()));
            }
        }
    }

    /**
     * This first records the DF-26 flag and powered ages for the missile id, both on the native
     * entity and in ClientWeaponViewState. It then either builds a new proxy or refreshes the
     * existing one. Chunk-bound proxies are moved straight to the payload position. Detached
     * proxies only store the state, and interpolateDetached moves them on later ticks.
     */
    public static void acceptRemoteState(MissileRemoteStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        ensureLevel(level);
        // Countermeasure salvos are identified by their entity type id.
        boolean countermeasure = COUNTERMEASURE_TYPE.equals(payload.entityType());
        // Set membership follows the latest payload, so a later payload without the flag removes
        // the id again.
        if (payload.df26()) DF26_MISSILE_IDS.add(payload.uuid());
        else DF26_MISSILE_IDS.remove(payload.uuid());
        if (!countermeasure) markTrackedDf26(level, payload);
        ClientWeaponViewState.acceptAirAge(payload.uuid(), payload.airPoweredAge());
        ClientWeaponViewState.acceptLandAge(payload.uuid(), payload.landPoweredAge());

        // A proxy that was removed elsewhere counts as missing and is rebuilt; the put below
        // overwrites the old map entry.
        RemoteVisual visual = REMOTE_VISUALS.get(payload.uuid());
        if (visual == null || visual.entity.isRemoved()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(payload.entityType())
                    .orElse(null);
            // An unknown entity type id, or a failed create, drops this update silently, and the
            // next payload tries again.
            if (type == null) return;
            Entity proxy = type.create(level);
            if (proxy == null) return;
            // If the physical Mianbao entity is not streamed into this client, the interpolated
            // proxy must reproduce its last server-side rack scale.
            MianbaoRackScale.apply(proxy, payload.scale());
            // Each proxy takes the next negative id, so its LAST_TRAIL_TICK key never matches a
            // server-assigned entity.
            proxy.setId(nextProxyId--);
            // The proxy UUID is a name-based UUID derived from the missile UUID. The same missile
            // therefore always maps to the same proxy UUID, which never equals the missile's own.
            proxy.setUUID(UUID.nameUUIDFromBytes(("create_fire_control:" + payload.uuid())
                    .getBytes(StandardCharsets.UTF_8)));
            proxy.getPersistentData().putBoolean(REMOTE_VISUAL_TAG, true);
            // Exhaust submitted for the proxy is keyed to the real missile's id.
            if (MianbaoMissileExhaust.handles(proxy))
                proxy.getPersistentData().putUUID(EXHAUST_OWNER_TAG, payload.uuid());
            AirToAirMissileFlight.acceptAge(proxy, payload.airPoweredAge());
            LandAttackMissileFlight.acceptAge(proxy, payload.landPoweredAge());
            MianbaoBallisticMissileCompat.setDf26(proxy, payload.df26());
            // Physics, gravity and sound are disabled so that only this class moves the proxy and
            // it makes no noise of its own.
            proxy.noPhysics = true;
            proxy.setNoGravity(true);
            proxy.setSilent(true);

            Vec3 velocity = velocity(payload);
            float yaw = yaw(velocity);
            float pitch = pitch(velocity);
            // Ballistic missiles, ordinary air-defence types and countermeasures are detached.
            // They are never added to the level, so their movement and trails are driven from
            // onClientTick whether or not their chunks are loaded here.
            boolean detachedFromClientChunks =
                    MianbaoBallisticMissileCompat.isMissileType(type)
                            || OrdinaryAirDefenseGuidance.isOrdinaryType(type)
                            || MianbaoCountermeasureCompat.isCountermeasure(proxy);
            Vec3 authoritativePosition = new Vec3(payload.x(), payload.y(), payload.z());
            // A detached missile starts at the native entity's current interpolated render
            // position, if one is visible, so taking over from it causes no jump. Flares and
            // chunk-bound proxies start at the server position.
            Vec3 initialPosition = detachedFromClientChunks && !countermeasure
                    ? nativeRenderedPosition(level, payload.uuid(), authoritativePosition)
                    : authoritativePosition;
            proxy.absMoveTo(initialPosition.x, initialPosition.y, initialPosition.z, yaw, pitch);
            // Copying the new position into the previous-tick fields makes the first rendered
            // frame interpolate from the same point, not from the world origin.
            proxy.setOldPosAndRot();
            proxy.setDeltaMovement(velocity);
            if (!countermeasure) applyRemoteRotation(proxy, payload);
            // Only chunk-bound proxies join the client level; detached ones are driven from here.
            if (!detachedFromClientChunks) level.addEntity(proxy);
            // The payload's position, velocity and server tick become the first authoritative
            // state that interpolateDetached steers toward.
            visual = new RemoteVisual(proxy, level.getGameTime(), detachedFromClientChunks, payload);
            REMOTE_VISUALS.put(payload.uuid(), visual);
            AirToAirMissileSounds.update(payload.uuid(), proxy);
            if (detachedFromClientChunks && !MianbaoCountermeasureCompat.isCountermeasure(proxy))
                StabilizedTurret.LOGGER.info(
                "Created chunk-independent missile visual {} at {}",
                payload.uuid(), proxy.position());
            return;
        }

        // Update path: scale, DF-26 flag, ages and sound state are refreshed for both proxy kinds
        // before they branch.
        Entity proxy = visual.entity;
        MianbaoRackScale.apply(proxy, payload.scale());
        MianbaoBallisticMissileCompat.setDf26(proxy, payload.df26());
        AirToAirMissileFlight.acceptAge(proxy, payload.airPoweredAge());
        AirToAirMissileSounds.update(payload.uuid(), proxy);
        LandAttackMissileFlight.acceptAge(proxy, payload.landPoweredAge());
        // Detached proxies only record the new state here. The next tick moves them toward it,
        // which smooths out the gaps between payloads.
        if (visual.detachedFromClientChunks) {
            visual.acceptDetached(payload, level.getGameTime());
            return;
        }

        Vec3 velocity = velocity(payload);
        // Old and new rotations are captured so that the previous-rotation fields can be rebuilt
        // for shortest-path interpolation below.
        float oldYRot = proxy.getYRot();
        float oldXRot = proxy.getXRot();
        float newYRot = yaw(velocity);
        float newXRot = pitch(velocity);
        // The current pose is saved as the previous one before the snap, so rendering interpolates
        // from where the proxy was toward the server position.
        proxy.setOldPosAndRot();
        proxy.absMoveTo(payload.x(), payload.y(), payload.z(), newYRot, newXRot);
        // The previous yaw is rewritten as the new yaw minus the wrapped difference. For example,
        // old 179 and new -179 give a wrapped difference of 2, so yRotO becomes -181 and the model
        // turns 2 degrees instead of 358.
        proxy.yRotO = newYRot - Mth.wrapDegrees(newYRot - oldYRot);
        proxy.xRotO = newXRot - Mth.wrapDegrees(newXRot - oldXRot);
        proxy.setDeltaMovement(velocity);
        applyRemoteRotation(proxy, payload);
        proxy.noPhysics = true;
        proxy.setNoGravity(true);
        visual.lastUpdateTick = level.getGameTime();
        // Marking this tick as already extrapolated stops extrapolate from adding another step of
        // velocity on top of a fresh server position.
        visual.lastExtrapolatedTick = visual.lastUpdateTick;
    }

    /** Returns the live proxy entity for a remote missile, or null. */
    public static Entity getRemoteVisual(UUID missileId) {
        if (missileId == null) return null;
        RemoteVisual visual = REMOTE_VISUALS.get(missileId);
        return visual != null && !visual.entity.isRemoved() ? visual.entity : null;
    }

    /**
     * A removal for another dimension is ignored. Otherwise the proxy is discarded and its trail
     * cadence entry forgotten, and an unknown id does nothing.
     */
    public static void removeRemote(MissileRemoteRemovalPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        RemoteVisual visual = REMOTE_VISUALS.remove(payload.uuid());
        if (visual != null) {
            LAST_TRAIL_TICK.remove(visual.entity.getId());
            visual.entity.discard();
        }
    }

    /** Live detached proxies that are not countermeasures. */
    public static List<Entity> detachedBallisticVisuals() {
        // The result is an immutable snapshot, so callers cannot change the result, and later
        // changes to the map do not alter it.
        List<Entity> result = new ArrayList<>();
        for (RemoteVisual visual : REMOTE_VISUALS.values())
            if (visual.detachedFromClientChunks && !visual.entity.isRemoved()
                    && !MianbaoCountermeasureCompat.isCountermeasure(visual.entity))
                result.add(visual.entity);
        return List.copyOf(result);
    }

    public static boolean shouldSuppressNativeMissile(Entity entity) {
        // Hide a native missile while a synchronized proxy for the same id exists.
        // The proxies mark themselves as remote visuals and must not suppress themselves.
        return entity != null
                && !entity.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)
                && (MianbaoAirDefenseCompat.isAnyFireControlMissile(entity)
                || MianbaoCountermeasureCompat.isCountermeasure(entity))
                && REMOTE_VISUALS.containsKey(entity.getUUID());
    }

    /** Hides an exhaust-handled missile model when another visual already draws the same missile. */
    public static boolean shouldSuppressDuplicateAirMissile(Entity model) {
        if (!MianbaoMissileExhaust.handles(model)) return false;
        UUID id = exhaustOwner(model);
        // Only a model carrying an exhaust-owner mapping, which here means a proxy, is hidden
        // while the view observes the real missile.
        if (model.getPersistentData().hasUUID(EXHAUST_OWNER_TAG)
            && ClientWeaponViewState.observes(id)) return true;
        // Suppress the model while a separate mathematical visual for the same id is shown and the
        // camera does not observe that missile.
        Entity mathematicalModel = MathematicalMissileVisuals.find(id);
        return mathematicalModel != null && mathematicalModel != model
            && !ClientWeaponViewState.observes(id);
    }

    public static boolean isDf26Visual(Entity entity) {
        // The entity's own flag covers proxies and tagged missiles. The id set covers native
        // missiles whose flag arrived only by payload.
        return entity != null && (MianbaoBallisticMissileCompat.isDf26(entity)
                || DF26_MISSILE_IDS.contains(entity.getUUID()));
    }

    /**
     * Compares by reference, so any new level instance, even of the same dimension, wipes all
     * proxies, queued visuals, tracking maps and the flash, and restarts proxy ids. The trail
     * budget is not touched here because onClientTick refills it every tick.
     */
    private static void ensureLevel(ClientLevel level) {
        if (trackedLevel == level) return;
        REMOTE_VISUALS.clear();
        DF26_MISSILE_IDS.clear();
        NUCLEAR_VISUALS.clear();
        NUCLEAR_SHOCKWAVES.clear();
        MIANBAO_DETONATIONS.clear();
        EXPLOSION_EMITTERS.clear();
        ROCKET_EXPLOSION_VISUALS.clear();
        nuclearFlashTicks = 0;
        LAST_TRAIL_TICK.clear();
        CLIENT_FIRST_SEEN_TICK.clear();
        missileRenderBlocks = Set.of();
        trackedLevel = level;
        nextProxyId = -1_000_000;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // With no level, every piece of state is dropped. trackedLevel becomes null so that the
        // next level always passes through ensureLevel's reset.
        if (level == null) {
            missileRenderBlocks = Set.of();
            REMOTE_VISUALS.clear();
            DF26_MISSILE_IDS.clear();
            NUCLEAR_VISUALS.clear();
            NUCLEAR_SHOCKWAVES.clear();
            MIANBAO_DETONATIONS.clear();
            EXPLOSION_EMITTERS.clear();
            ROCKET_EXPLOSION_VISUALS.clear();
            nuclearFlashTicks = 0;
            trailParticlesRemaining = 0;
            LAST_TRAIL_TICK.clear();
            CLIENT_FIRST_SEEN_TICK.clear();
            trackedLevel = null;
            return;
        }
        ensureLevel(level);

        long now = level.getGameTime();

        // The budget refills here at the start of the tick, so trail calls made from rendering
        // between ticks draw on whatever this tick left over.
        trailParticlesRemaining = TRAIL_PARTICLES_PER_TICK;
        if (nuclearFlashTicks > 0) nuclearFlashTicks--;
        // Each visual's tick returns true once it is finished, and removeIf drops it in the same
        // pass.
        NUCLEAR_VISUALS.removeIf(visual -> visual.tick(level));
        NUCLEAR_SHOCKWAVES.removeIf(visual -> visual.tick(level));
        MIANBAO_DETONATIONS.removeIf(visual -> visual.tick(level));
        EXPLOSION_EMITTERS.removeIf(emitter -> emitter.tick(level));
        // A visual expires when its proxy was removed or when more than REMOTE_TIMEOUT_TICKS
        // passed since its last payload. For example, an update at tick 100 is still valid at 106
        // and expires at 107. Live proxies are discarded before their entry is removed.
        REMOTE_VISUALS.entrySet().removeIf(entry -> {
            RemoteVisual visual = entry.getValue();
            boolean expired = visual.entity.isRemoved()
                    || now - visual.lastUpdateTick > REMOTE_TIMEOUT_TICKS;
            if (expired && !visual.entity.isRemoved()) visual.entity.discard();
            return expired;
        });
        // Works from a snapshot list so that the visuals can be visited starting at a rotating
        // index.
        List<RemoteVisual> tickVisuals = new ArrayList<>(REMOTE_VISUALS.values());
        // For example, with 5 visuals on tick 101, floorMod(3232, 5) is 2, so this tick's pass
        // starts at the third visual and wraps around.
        int trailOffset = tickVisuals.isEmpty() ? 0
                // Rotate the starting visual each tick so one missile does not always win the
                // shared trail budget.
                : Math.floorMod(now * 32, tickVisuals.size());
        for (int index = 0; index < tickVisuals.size(); index++) {
            RemoteVisual visual = tickVisuals.get((index + trailOffset) % tickVisuals.size());
            // Chunk-bound proxies advance by one tick of velocity, while detached ones move
            // halfway toward their predicted server position.
            visual.extrapolate(now);
            Entity missile = visual.entity;
            // Proxies may not be rendered, so their ribbon exhaust is submitted from the tick.
            if (MianbaoMissileExhaust.ribbonEnabled(missile)) {
                UUID id = exhaustOwner(missile);
                // Skip when the owner is observed or a mathematical visual already draws it.
                if (!ClientWeaponViewState.observes(id)
                    && MathematicalMissileVisuals.find(id) == null)
                    submitExhaust(missile, id, MissileSettings.emitting(missile));
            }
            // Detached proxies are not in the level, so their trails are driven from here.
            if (visual.detachedFromClientChunks) onMissileRendered(visual.entity);
        }
        // The television-guided missile visual also gets its trail every tick.
        Entity televisionMissile = ClientTelevisionGuidanceState.getMissileVisual();
        if (televisionMissile != null) onMissileRendered(televisionMissile);
        // Queued explosion visuals share a per-tick particle budget.
        int explosionBudget = EXPLOSION_PARTICLES_PER_TICK;
        int remainingVisuals = ROCKET_EXPLOSION_VISUALS.size();
        Iterator<RocketExplosionVisual> explosionIterator = ROCKET_EXPLOSION_VISUALS.iterator();
        while (explosionIterator.hasNext() && explosionBudget > 0) {
            RocketExplosionVisual visual = explosionIterator.next();
            int share = Math.max(1, Math.min(12, explosionBudget / Math.max(1, remainingVisuals)));
            explosionBudget -= visual.emit(level, share);
            remainingVisuals--;
            if (visual.complete()) explosionIterator.remove();
        }
        // Generic explosion visuals older than 2 ticks are dropped even if the budget never
        // reached them. Aircraft and air-defence visuals stay queued until they have emitted their
        // full count.
        ROCKET_EXPLOSION_VISUALS.removeIf(visual ->
                        !visual.preservesNativeParticles()
                                && now - visual.createdAt > 2);

        // activeIds starts with every proxy id, so the cadence and first-seen entries of live
        // proxies survive the pruning below.
        Set<Long> blocks = new HashSet<>();
        Set<Integer> activeIds = new HashSet<>();
        for (RemoteVisual visual : REMOTE_VISUALS.values()) activeIds.add(visual.entity.getId());
        List<Entity> expired = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            boolean countermeasure = MianbaoCountermeasureCompat.isCountermeasure(entity);
            // Only native fire-control missiles and countermeasures are tracked; other rendered
            // entities are skipped.
            if (!countermeasure && !MianbaoAirDefenseCompat.isAnyFireControlMissile(entity)) continue;
            activeIds.add(entity.getId());
            blocks.add(entity.blockPosition().asLong());
            // Cap the native engine age of missiles not managed by the air-to-air flight model.
            if (!countermeasure && !AirToAirMissileFlight.managed(entity)) {
                double nativeAge = entity.getPersistentData().getDouble("fadongji1");
                if (nativeAge > 100.0) entity.getPersistentData().putDouble("fadongji1", 100.0);
            }
            // Only native entities get a client-side lifetime. A missile still present 20 ticks
            // after clientLifetime from its first sighting is scheduled for discard.
            if (!entity.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)) {
                long firstSeen = CLIENT_FIRST_SEEN_TICK.computeIfAbsent(entity.getId(), id -> now);
                if (now - firstSeen > clientLifetime(entity) + 20) expired.add(entity);
            }
        }
        // Discarding happens after the scan rather than inside it, so the level's entity
        // collection is not changed while it is being iterated.
        for (Entity entity : expired) entity.discard();
        // Forget tracking state for entities that are no longer present.
        CLIENT_FIRST_SEEN_TICK.keySet().retainAll(activeIds);
        LAST_TRAIL_TICK.keySet().retainAll(activeIds);
        missileRenderBlocks = Set.copyOf(blocks);
    }

    /**
     * Returns true for block positions that held a native missile or countermeasure at the last
     * tick. A null position returns false.
     */
    public static boolean shouldBypassSectionCompilation(BlockPos pos) {
        return pos != null && missileRenderBlocks.contains(pos.asLong());
    }

    /** Emits the long-range trail for a rendered missile or countermeasure. */
    public static void onMissileRendered(Entity missile) {
        // The trail is skipped when the owning missile is observed, or when the entity is a
        // mathematical or virtual-rocket visual that draws its own effects.
        UUID owner = exhaustOwner(missile);
        if (ClientWeaponViewState.observes(owner)) return;
        if (missile.getPersistentData().getBoolean("CreateFireControlMathematicalMissileVisual"))
            return;
        if (missile.getPersistentData().getBoolean("CreateFireControlVirtualRocketVisual")) return;
        // Countermeasures have a separate, simpler trail path with its own distance and budget
        // rules.
        if (MianbaoCountermeasureCompat.isCountermeasure(missile)) {
            renderCountermeasureTrail(missile);
            return;
        }
        if (!MianbaoAirDefenseCompat.isAnyFireControlMissile(missile)) return;
        if (!MissileSettings.emitting(missile)) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // The camera position is needed for the native-distance check, so no trail is drawn before
        // a camera exists.
        if (level == null || minecraft.gameRenderer.getMainCamera() == null) return;
        Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
        boolean remote = missile.getPersistentData().getBoolean(REMOTE_VISUAL_TAG);
        boolean sharedExhaust = MianbaoMissileExhaust.handles(missile);
        // A mathematical visual for this owner draws its own exhaust.
        if (sharedExhaust && MathematicalMissileVisuals.find(owner) != null) return;
        boolean airToAir = sharedExhaust && MianbaoMissileExhaust.usesStraightFlame(missile);
        boolean ribbon = sharedExhaust && FireControlSettings.ribbonMissileSmoke();
        // Native missiles that already have a native exhaust sample keep their own plume.
        if (!remote && (ribbon || airToAir) && MianbaoMissileExhaust.hasNativeSample(missile)) return;
        // A native missile within 32 blocks of the camera is left to its own particles; only
        // distant natives and proxies get long-range trails.
        if (!remote && minecraft.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(position) <= NATIVE_PARTICLE_DISTANCE_SQR) return;
        boolean ballistic = MianbaoBallisticMissileCompat.isMissile(missile);
        // No ballistic exhaust before ignition or while docked.
        if (ballistic && !remote) {
            MianbaoBallisticMissileCompat.Telemetry telemetry =
                    MianbaoBallisticMissileCompat.telemetry(missile);
            if (telemetry == null || !telemetry.ignited() || telemetry.docked()) return;
        }
        // Ribbon smoke is assumed for proxies and non-air-to-air missiles. For a native air-to-air
        // missile it holds only if submitExhaust accepts the submission, and only then is
        // submitExhaust called at all.
        boolean ribbonSmoke = ribbon && (remote || !airToAir
                || submitExhaust(missile, owner, true));
        boolean ribbonFlame = ribbonSmoke && MianbaoMissileExhaust.ownsFlame(missile);
        // When the ribbon also owns the flame, a non-ballistic missile gets no particles at all. A
        // ballistic missile still gets launch smoke below.
        if (ribbonFlame && !ballistic) return;
        if (trailParticlesRemaining <= 0) return;
        long tick = level.getGameTime();
        // put returns the previous tick. If it equals this tick, the missile already emitted a
        // trail this tick and this call stops.
        Long previous = LAST_TRAIL_TICK.put(missile.getId(), tick);
        if (previous != null && previous == tick) return;
        if (ballistic) {
            renderBallisticLaunchSmoke(level, missile, position,
                    MianbaoMissileCompat.getWorldVelocity(missile));
            if (!ribbonFlame)
                renderBallisticTrail(level, position, MianbaoMissileCompat.getWorldVelocity(missile),
                        missile);
            return;
        }
        // The small trail flame is used for ordinary air-defence types and the larger one for
        // everything else. Smoke is left out when the ribbon already draws it.
        ParticleOptions flame = particle(OrdinaryAirDefenseGuidance.isOrdinaryType(missile.getType())
                ? "newrocketmissiletrailsmall" : "rocketmissiletrail_3").orElse(null);
        ParticleOptions smoke = ribbonSmoke ? null : particle("newsmoke_2").orElse(null);
        // If neither particle type is registered, there is nothing to emit.
        if (flame == null && smoke == null) return;

        Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
        // Start the trail at the rack-scaled nozzle rather than the model origin.
        Vec3 nozzle = MianbaoRackScale.trailOrigin(missile, position, velocity);
        // The number of samples is the speed in blocks per tick, rounded up and clamped to 1..5.
        // At speed 3.2 there are 4 samples, placed 0.0625, 0.3125, 0.5625 and 0.8125 of one tick's
        // travel behind the nozzle.
        int samples = Mth.clamp((int) Math.ceil(velocity.length()), 1, 5);
        RandomSource random = level.random;
        for (int i = 0; i < samples && trailParticlesRemaining > 0; i++) {
            double fraction = (i + 0.25) / samples;
            Vec3 sample = nozzle.subtract(velocity.scale(fraction));
            // Flame goes to the exact sample point with no motion, and each particle takes one
            // unit of the shared budget.
            if (flame != null && trailParticlesRemaining-- > 0)
                addMissileTrailParticle(level, missile, flame, sample.x, sample.y, sample.z,
                        0, 0, 0);
            if (smoke != null && trailParticlesRemaining > 0) {
                trailParticlesRemaining--;
                // Smoke drifts with a random velocity of up to ±0.175 per axis.
                addMissileTrailParticle(level, missile, smoke, sample.x, sample.y, sample.z,
                        (random.nextDouble() - 0.5) * 0.35,
                        (random.nextDouble() - 0.5) * 0.35,
                        (random.nextDouble() - 0.5) * 0.35);
            }
        }
        // Keep the cadence map bounded during long sessions.
        if (LAST_TRAIL_TICK.size() > 512)
            LAST_TRAIL_TICK.entrySet().removeIf(entry -> entry.getValue() < tick - 40);
    }

    /** Missile id owning this model's exhaust; the model's own id when no mapping is stored. */
    private static UUID exhaustOwner(Entity model) {
        // Proxies carry the mapping written in acceptRemoteState, so their exhaust is filed under
        // the real missile's UUID.
        CompoundTag data = model.getPersistentData();
        return data.hasUUID(EXHAUST_OWNER_TAG) ? data.getUUID(EXHAUST_OWNER_TAG) : model.getUUID();
    }

    /** Position of the proxy at the start of its current tick interval. */
    static Vec3 remoteRenderStart(Entity model) {
        // Reads the fields that setOldPosAndRot filled at the start of the tick, which pair with
        // the current position to form this tick's segment.
        return new Vec3(model.xOld, model.yOld, model.zOld);
    }

    /**
     * Submits one exhaust segment and returns whether MianbaoMissileExhaust accepted it. A proxy
     * under the air-to-air flight model uses its own tick segment and renderer motion sampled at
     * partial tick 0.5. Every other model uses its world position at partial 0 and now, together
     * with its world velocity.
     */
    private static boolean submitExhaust(Entity model, UUID id, boolean burning) {
        if (model.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)
            && AirToAirMissileFlight.managed(model)) {
            Vec3 nozzleMotion = MathematicalMissileVisuals.rendererMotion(
                model, 0.5F, model.getDeltaMovement());
            return MianbaoMissileExhaust.submit(
                model, id, remoteRenderStart(model), model.position(), nozzleMotion, burning);
        }
        return MianbaoMissileExhaust.submit(model, id,
            MianbaoMissileCompat.getWorldPosition(model, model.getPosition(0)),
            MianbaoMissileCompat.getWorldPosition(model),
            MianbaoMissileCompat.getWorldVelocity(model), burning);
    }

    /** Spawns a trail particle, honouring beam management and the rack scale. */
    private static void addMissileTrailParticle(ClientLevel level, Entity missile, ParticleOptions options,
                                                double x, double y, double z,
                                                double dx, double dy, double dz) {
        // Beam-managed missiles go through BeamMissileParticles with the rack scale. A scaled
        // missile's particle is created by the particle engine and then resized. An unscaled one
        // is added as an always-visible particle.
        float scale = MianbaoRackScale.get(missile);
        if (BeamMissileParticles.isManaged(missile))
            BeamMissileParticles.spawn(level, options, x, y, z, dx, dy, dz, scale);
        else if (scale != 1.0F) {
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(options,
                    x, y, z, dx, dy, dz);
            if (particle != null) particle.scale(scale);
        }
        else level.addAlwaysVisibleParticle(options, true, x, y, z, dx, dy, dz);
    }

    private static void renderBallisticTrail(ClientLevel level, Vec3 position, Vec3 velocity,
                                             Entity missile) {
        // DF-26 trail particles are emitted with the missile's particle scale.
        boolean df26 = MianbaoBallisticMissileCompat.isDf26(missile);
        // The try/finally ensures that endScaledParticles runs even if emission throws, so DF-26
        // scaling cannot leak into later particles.
        if (df26) Df26BallisticMissileVisuals.beginScaledParticles(missile);
        try {
            renderBallisticTrailParticles(level, position, velocity);
        } finally {
            if (df26) Df26BallisticMissileVisuals.endScaledParticles();
        }
    }

    /** DF-26 launch ground smoke, emitted on even launch ages from 0 to 180. */
    private static void renderBallisticLaunchSmoke(ClientLevel level, Entity missile, Vec3 position,
                                                   Vec3 velocity) {
        // Non-DF-26 missiles, and missiles with no velocity or near-zero velocity, get no launch
        // smoke.
        if (!MianbaoBallisticMissileCompat.isDf26(missile) || velocity == null
                || velocity.lengthSqr() < 1.0e-8) return;
        int launchAge = MianbaoBallisticMissileCompat.launchAge(missile);
        // Ages outside 0..180, and every odd age, are skipped, so smoke is emitted every other
        // launch tick.
        if (launchAge < 0 || launchAge > 180 || (launchAge & 1) != 0) return;
        Quaternionf rotation = MianbaoBallisticMissileCompat.renderRotation(missile);
        // Without a render rotation the forward axis is unknown, so nothing is emitted.
        if (rotation == null) return;
        Vector3f forwardVector = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 forward = new Vec3(forwardVector.x, forwardVector.y, forwardVector.z).normalize();
        // Nozzle offset in the missile's rotated model frame.
        Vector3f nozzleOffset = rotation.transform(new Vector3f(0.0F, -0.5F, -0.1875F));
        Vec3 nozzle = position.add(nozzleOffset.x, nozzleOffset.y, nozzleOffset.z);
        Vec3 exhaustEnd = nozzle.subtract(forward.scale(Math.min(24.0, (launchAge + 1) * 1.35)));
        Df26BallisticMissileVisuals.beginScaledParticles(missile);
        try {
            Df26BallisticMissileVisuals.emitReliableGroundSmoke(missile, level, nozzle, exhaustEnd,
                    forward, launchAge);
        } finally {
            Df26BallisticMissileVisuals.endScaledParticles();
        }
    }

    private static void renderBallisticTrailParticles(ClientLevel level, Vec3 position, Vec3 velocity) {
        // Nothing is emitted when the velocity is missing or near zero, or when the budget is
        // already spent.
        if (velocity == null || velocity.lengthSqr() < 1.0e-8 || trailParticlesRemaining <= 0) return;
        Vec3 direction = velocity.normalize();
        ParticleOptions flame = particle("rocketmissiletrail_3").orElse(null);
        ParticleOptions smoke = particle("ballistic_flight_smoke").orElse(null);
        // Keep the short bright core near the nozzle rather than centred on the entity.
        Vec3 nozzle = position.subtract(direction.scale(0.5));
        // Three flame particles are placed 0, 8/3 and 16/3 blocks behind the nozzle, stopping
        // early if the budget runs out.
        for (int i = 0; i < 3 && flame != null && trailParticlesRemaining > 0; i++) {
            Vec3 sample = nozzle.subtract(direction.scale(8.0 * i / 3.0));
            trailParticlesRemaining--;
            level.addAlwaysVisibleParticle(flame, true, sample.x, sample.y, sample.z, 0, 0, 0);
        }
        if (smoke == null || trailParticlesRemaining <= 0) return;
        // One smoke sample per 0.3 blocks of travel, between 3 and 18 samples.
        int samples = Math.min(18, Math.max(3, (int) Math.ceil(velocity.length() / 0.3)));
        RandomSource random = level.random;
        for (int i = 0; i < samples && trailParticlesRemaining > 0; i++) {
            double fraction = (i + 1.0) / samples;
            Vec3 sample = nozzle.subtract(velocity.scale(fraction));
            // Df26BallisticMissileVisuals may move each smoke sample before it is spawned.
            sample = Df26BallisticMissileVisuals.circularTailPosition(smoke, sample);
            trailParticlesRemaining--;
            level.addAlwaysVisibleParticle(smoke, true, sample.x, sample.y, sample.z,
                    random.nextGaussian() * 0.018,
                    random.nextGaussian() * 0.018,
                    random.nextGaussian() * 0.018);
        }
    }

    /**
     * Looks for the first rendered entity with the payload's UUID and copies the powered ages onto
     * it. Only a ballistic missile also receives the DF-26 flag. It does nothing when the missile
     * is not rendered on this client.
     */
    private static void markTrackedDf26(ClientLevel level, MissileRemoteStatePayload payload) {
        for (Entity candidate : level.entitiesForRendering()) {
            if (candidate.getUUID().equals(payload.uuid())) {
                AirToAirMissileFlight.acceptAge(candidate, payload.airPoweredAge());
                LandAttackMissileFlight.acceptAge(candidate, payload.landPoweredAge());
                if (MianbaoBallisticMissileCompat.isMissile(candidate))
                    MianbaoBallisticMissileCompat.setDf26(candidate, payload.df26());
                return;
            }
        }
    }

    /**
     * A proxy flare hands its trail to VirtualRocketParticles with the camera position, before the
     * budget check. A distant native flare gets up to four particles: bright core, ember, flame
     * and smoke, each costing one unit of budget.
     */
    private static void renderCountermeasureTrail(Entity countermeasure) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.gameRenderer.getMainCamera() == null) return;
        Vec3 position = MianbaoMissileCompat.getWorldPosition(countermeasure);
        boolean remote = countermeasure.getPersistentData().getBoolean(REMOTE_VISUAL_TAG);
        // As with missiles, a native flare within 32 blocks keeps its own particles.
        if (!remote && minecraft.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(position) <= NATIVE_PARTICLE_DISTANCE_SQR) return;
        long tick = level.getGameTime();
        // Uses the same once-per-tick cadence check as missile trails.
        Long previous = LAST_TRAIL_TICK.put(countermeasure.getId(), tick);
        if (previous != null && previous == tick) return;
        if (remote) {
            VirtualRocketParticles.countermeasure(level, position,
                    minecraft.gameRenderer.getMainCamera().getPosition());
            return;
        }
        if (trailParticlesRemaining <= 0) return;
        ParticleOptions bright = particle("countermeasure_trail").orElse(null);
        ParticleOptions ember = particle("countermeasuretrail_1").orElse(null);
        ParticleOptions smoke = particle("newsmoke_5").orElse(null);
        RandomSource random = level.random;
        if (bright != null && trailParticlesRemaining > 0) {
            trailParticlesRemaining--;
            level.addAlwaysVisibleParticle(bright, true, position.x, position.y, position.z, 0, 0, 0);
        }
        if (ember != null && trailParticlesRemaining > 0) {
            trailParticlesRemaining--;
            level.addAlwaysVisibleParticle(ember, true, position.x, position.y, position.z, 0, 0, 0);
        }
        if (trailParticlesRemaining > 0) {
            trailParticlesRemaining--;
            // The flame particle scatters with a random velocity of up to ±0.2 per axis.
            level.addAlwaysVisibleParticle(ParticleTypes.FLAME, true, position.x, position.y, position.z,
                    (random.nextDouble() - 0.5) * 0.4,
                    (random.nextDouble() - 0.5) * 0.4,
                    (random.nextDouble() - 0.5) * 0.4);
        }
        if (smoke == null || trailParticlesRemaining <= 0) return;
        trailParticlesRemaining--;
        level.addAlwaysVisibleParticle(smoke, true, position.x, position.y, position.z,
                (random.nextDouble() - 0.5) * 0.35,
                (random.nextDouble() - 0.5) * 0.35,
                (random.nextDouble() - 0.5) * 0.35);
    }

    /**
     * Skips the explosion when native particles are expected within 32 blocks. Nuclear blasts go
     * to NuclearVisual. A generic explosion may merge into one queued nearby. Otherwise a new
     * RocketExplosionVisual is queued, subject to the 64-visual cap, and sounds may play.
     */
    public static void renderExplosion(MissileExplosionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (payload.nativeParticlesExpected() && minecraft.gameRenderer.getMainCamera()
                .getPosition()
                .distanceToSqr(payload.x(), payload.y(), payload.z()) <= NATIVE_EXPLOSION_DISTANCE_SQR)
            return;
        if (payload.nuclear()) {
            renderNuclearExplosion(level, payload);
            return;
        }
        ensureLevel(level);
        long now = level.getGameTime();
        Vec3 position = new Vec3(payload.x(), payload.y(), payload.z());
        // Only generic-profile explosions merge, and only into a generic visual created within the
        // last tick. For example, two hits 3 blocks apart on the same tick are 9 apart in squared
        // distance, which is within 16, so they become one stronger visual.
        for (RocketExplosionVisual queued : ROCKET_EXPLOSION_VISUALS) {
            if (payload.particleProfile() == 0
                    && !queued.preservesNativeParticles()
                    && now - queued.createdAt <= 1
                    && queued.position.distanceToSqr(position)
                    <= EXPLOSION_VISUAL_MERGE_DISTANCE_SQR) {
                queued.merge(payload.strength());
                return;
            }
        }
        // Cap the queue so barrages cannot exhaust the local particle pool.
        if (ROCKET_EXPLOSION_VISUALS.size() >= MAX_QUEUED_EXPLOSION_VISUALS) return;
        ROCKET_EXPLOSION_VISUALS.add(new RocketExplosionVisual(
                position, payload.strength(), payload.particleProfile(), now, level.random.nextLong()));
        // Play sounds only when block damage is enabled or the impact chunk is loaded.
        ChunkPos chunk = new ChunkPos(BlockPos.containing(position));
        // Sounds play when weapon block damage is enabled, or when the impact chunk is currently
        // loaded on the client.
        if (FireControlSettings.weaponBlockDamageEnabled() || level.getChunkSource()
                .getChunkNow(chunk.x, chunk.z) != null)
            playRocketExplosionSounds(payload, level.random);
    }

    /**
     * A null payload or missing level is ignored. Otherwise the shockwave is queued for
     * onClientTick to advance.
     */
    public static void renderNuclearShockwave(NuclearShockwavePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || payload == null) return;
        ensureLevel(level);
        NUCLEAR_SHOCKWAVES.add(new NuclearShockwaveVisual(payload));
    }

    /**
     * Immediate effects run only when the payload asks for them. The visual is queued either way,
     * so that delayed smoke or nuclear waves can still follow.
     */
    public static void renderMianbaoDetonation(MianbaoDetonationVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || payload == null) return;
        ensureLevel(level);
        MianbaoDetonationVisual visual = new MianbaoDetonationVisual(payload);
        if (payload.initialEffects()) visual.start(level);
        MIANBAO_DETONATIONS.add(visual);
        // The screen flash starts only for a nuclear profile with both initial and close-player
        // effects, and only when the camera is within 192 blocks (compared squared).
        if (payload.initialEffects() && isNuclearProfile(payload.profile())
                && payload.closePlayerEffects()) {
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            if (camera.distanceToSqr(payload.x(), payload.y(), payload.z()) <= 192.0 * 192.0)
                nuclearFlashTicks = NUCLEAR_FLASH_DURATION;
        }
    }

    /** Full-screen white flash that holds, then fades out over the final part of its duration. */
    @SubscribeEvent
    public static void renderNuclearFlash(RenderGuiEvent.Post event) {
        if (nuclearFlashTicks <= 0) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // For example, with 9 ticks left the normalized value is 0.225, and dividing by 0.45 gives
        // an alpha of 0.5, or 127 once packed. Above 18 ticks the flash stays fully opaque.
        float normalized = nuclearFlashTicks / (float) NUCLEAR_FLASH_DURATION;
        float alpha = normalized > 0.45F ? 1.0F : normalized / 0.45F;
        int packedAlpha = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        // The alpha is packed into the top byte over pure white RGB and drawn across the whole
        // GUI.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), packedAlpha << 24 | 0x00FF_FFFF);
    }

    private static void renderNuclearExplosion(ClientLevel level, MissileExplosionPayload payload) {
        // Each nuclear visual gets its own random seed from the level's random source.
        NUCLEAR_VISUALS.add(new NuclearVisual(payload.x(), payload.y(), payload.z(), level.random.nextLong()));
    }

    /** A ring of explosion sources, activated a few at a time each tick. */
    private static final class NuclearShockwaveVisual {
        /**
         * Each source emits for 8 ticks after it is activated.
         */
        private static final int SOURCE_LIFETIME = 8;
        /**
         * Holds one centre source and 60 ring sources.
         */
        private final List<ExplosionSource> sources = new ArrayList<>(61);
        private final ParticleOptions smoke;
        private int nextSource;

        /**
         * Seeding from the payload gives every client the same ring heights and particle scatter.
         * The centre sits one radius above the blast point. The ring has five times the payload
         * radius and sits 5 to 10 blocks above it.
         */
        private NuclearShockwaveVisual(NuclearShockwavePayload payload) {
            RandomSource random = RandomSource.create(payload.seed());
            smoke = particle("nukesmoke_3").or(() -> particle("nukesmoke_2"))
                    .or(() -> particle("newsmoke_2")).orElse(null);
            sources.add(new ExplosionSource(payload.x(), payload.y() + payload.radius(),
                    payload.z(), random.nextLong(), false));
            double ringRadius = payload.radius() * 5;
            for (int index = 0; index < 60; index++) {
                double angle = index * Math.PI * 2 / 60;
                sources.add(new ExplosionSource(payload.x() + Math.cos(angle) * ringRadius,
                        payload.y() + random.nextInt(5, 11),
                        payload.z() + Math.sin(angle) * ringRadius, random.nextLong(), true));
            }
        }

        /**
         * Activates up to 10 sources per call, in order, so all 61 are active by the seventh call.
         * Every active source then emits 6 explosion particles per call until age 8. The last
         * source finishes after its eighth emission, and the visual reports done on the fifteenth
         * call.
         */
        boolean tick(ClientLevel level) {
            int activated = 0;
            while (nextSource < sources.size() && activated++ < SHOCKWAVE_SOURCES_PER_TICK) {
                ExplosionSource source = sources.get(nextSource++);
                source.active = true;
                // Only ring sources puff a single rising smoke particle when they activate.
                if (source.ring && smoke != null)
                    level.addAlwaysVisibleParticle(smoke, true, source.x, source.y, source.z,
                            0.0, 0.5, 0.0);
            }
            boolean alive = false;
            for (ExplosionSource source : sources) {
                if (!source.active || source.age >= SOURCE_LIFETIME) continue;
                alive = true;
                for (int particleIndex = 0; particleIndex < 6; particleIndex++) {
                    // The difference of two uniform values scatters particles up to 4 blocks on
                    // each axis, clustered toward the source.
                    double x = source.x + (source.random.nextDouble() - source.random.nextDouble()) * 4;
                    double y = source.y + (source.random.nextDouble() - source.random.nextDouble()) * 4;
                    double z = source.z + (source.random.nextDouble() - source.random.nextDouble()) * 4;
                    // The source's age over 8 is passed as the particle's first velocity argument.
                    level.addAlwaysVisibleParticle(ParticleTypes.EXPLOSION, true,
                            x, y, z, (double) source.age / SOURCE_LIFETIME, 0, 0);
                }
                source.age++;
            }
            return nextSource >= sources.size() && !alive;
        }
    }

    /**
     * Each source has its own seeded random source so that its scatter does not depend on the
     * order in which sources are processed.
     */
    private static final class ExplosionSource {
        private final double x;
        private final double y;
        private final double z;
        private final RandomSource random;
        private final boolean ring;
        private boolean active;
        private int age;

        private ExplosionSource(double x, double y, double z, long seed, boolean ring) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.random = RandomSource.create(seed);
            this.ring = ring;
        }
    }

    /** Nuclear-only visual, spread over several ticks under a per-tick particle budget. */
    private static final class NuclearVisual {
        private final double x;
        private final double y;
        private final double z;
        private final RandomSource random;
        private final ParticleOptions explosionOne;
        private final ParticleOptions explosionThree;
        private final ParticleOptions smokeOne;
        private final ParticleOptions smokeTwo;
        private int phase;
        private int index;

        /**
         * explosionOne falls back through the listed types and ends at the vanilla emitter, so it
         * is never null. explosionThree falls back to explosionOne. Either smoke may be null, and
         * add skips null types.
         */
        private NuclearVisual(double x, double y, double z, long seed) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.random = RandomSource.create(seed);
            this.explosionOne = particle("nukeexplosion_1")
                    .or(() -> particle("nukeexplosion_2"))
                    .or(() -> particle("explosionlarge"))
                    .orElse(ParticleTypes.EXPLOSION_EMITTER);
            this.explosionThree = particle("nukeexplosion_3").orElse(this.explosionOne);
            this.smokeOne = particle("nukesmoke_1").or(() -> particle("newsmoke_2"))
                    .orElse(null);
            this.smokeTwo = particle("nukesmoke_2").orElse(this.smokeOne);
        }

        /**
         * Works through five phases of 50, 12, 50, 60 and 60 steps. Phase 0 and the last phase
         * cost 2 per step, for 342 units in all. At 48 per call that is 8 calls. A 2-cost step may
         * take the budget to -1, which simply ends that call.
         */
        boolean tick(ClientLevel level) {
            int budget = NUCLEAR_PARTICLES_PER_TICK;
            while (budget > 0 && phase < 5) {
                switch (phase) {
                    case 0 -> {
                        add(level, explosionOne, x + between(-1, 1) * 20,
                                y - 5 + between(-0.5, 0.8) * 20, z + between(-1, 1) * 20,
                                0, 15, 0);
                        add(level, explosionThree, x + between(-1, 1) * 16,
                                y - 5 + between(-0.5, 0.7) * 15, z + between(-1, 1) * 16,
                                0, 13, 0);
                        budget -= 2;
                        // Phase 0 scatters paired fireballs in a 20-block and a 16-block box
                        // around a point 5 below centre, all rising fast.
                        if (++index >= 50) advancePhase();
                    }
                    case 1 -> {
                        // Phase 1 builds a stem: each particle rises with an upward speed equal to
                        // its step index, 0 through 11.
                        add(level, explosionThree, x + random.nextInt(-2, 3),
                                y, z + random.nextInt(-2, 3), 0, index, 0);
                        budget--;
                        if (++index >= 12) advancePhase();
                    }
                    case 2 -> {
                        // Phase 2 places particles that start 20 blocks up and sink, each step
                        // lower by 0.5 and wider by 0.6.
                        double riseOffset = index * 0.5;
                        double spread = index * 0.6;
                        add(level, explosionOne, x + between(-1, 1) * spread,
                                y + 20 - riseOffset, z + between(-1, 1) * spread, 0, -1, 0);
                        budget--;
                        if (++index >= 50) advancePhase();
                    }
                    case 3 -> {
                        // Phase 3 spreads heavy smoke in a Gaussian cloud of about 30 blocks
                        // horizontally.
                        add(level, smokeTwo, x + random.nextGaussian() * 30,
                                y + random.nextGaussian() * -5,
                                z + random.nextGaussian() * 30,
                                random.nextGaussian() * 0.1,
                                random.nextGaussian() * 0.1,
                                random.nextGaussian() * 0.1);
                        budget--;
                        if (++index >= 60) advancePhase();
                    }
                    default -> {
                        // Phase 4 steps the angle so that 60 steps make one full turn. Each step
                        // sends two smoke particles outward from a ring 40 to 50 blocks out, one
                        // near cloud height and one near the ground.
                        double angle = index * 0.10471975;
                        double radius = random.nextInt(40, 51);
                        double fromX = x + Math.cos(angle) * radius;
                        double fromZ = z + Math.sin(angle) * radius;
                        double horizontalOffset = random.nextInt(-5, 6);
                        double depthOffset = random.nextInt(-5, 6);
                        add(level, smokeOne, fromX + horizontalOffset,
                                y + 50 + random.nextInt(-5, 6), fromZ + depthOffset,
                                Math.cos(angle) * 10,
                                between(-0.25, 0.25),
                                Math.sin(angle) * 10);
                        add(level, smokeOne, fromX + random.nextInt(-5, 6),
                                y + 5 + random.nextInt(-5, 6), fromZ + random.nextInt(-5, 6),
                                Math.cos(angle) * 15,
                                between(-0.25, 0.25),
                                Math.sin(angle) * 15);
                        budget -= 2;
                        if (++index >= 60) advancePhase();
                    }
                }
            }
            return phase >= 5;
        }

        /**
         * Resetting the index gives each phase its own step count.
         */
        private void advancePhase() {
            phase++;
            index = 0;
        }

        private double between(double min, double max) {
            return min + random.nextDouble() * (max - min);
        }

        private static void add(ClientLevel level, ParticleOptions options, double x, double y,
                                double z, double velocityX, double velocityY, double velocityZ) {
            if (options != null)
                level.addAlwaysVisibleParticle(options, true, x, y, z, velocityX, velocityY,
                        velocityZ);
        }
    }

    /** Replays a Mianbao detonation's particles and sounds on the client. */
    private static final class MianbaoDetonationVisual {
        private static final int NUCLEAR_WAVE_INTERVAL = 11;
        private static final int NUCLEAR_WAVES = 30;

        /**
         * Profile selects the effect set used by start: 0 and 1 are large bombs, 2 is a little
         * bomb, 3 and 4 are nuclear.
         */
        private final byte profile;
        private final double x;
        private final double y;
        private final double z;
        private final long seed;
        private final boolean initialEffects;
        private final boolean closePlayerEffects;
        private final RandomSource random;
        private int age;
        private boolean delayedSmoke;
        private int smokeStart;
        private int smokeInterval;
        private int smokeCount;
        private int smokeEmitted;
        /**
         * Wave radii count up from 1. A wave starts only when no other wave is active and the age
         * has reached its radius times 11.
         */
        private int nextNuclearWaveRadius = 1;
        private int activeNuclearWaveRadius;
        private int nuclearWaveSource;
        private int nuclearWaveSliceTicks;

        /**
         * Every random choice comes from the payload seed, so each client replays the same
         * pattern.
         */
        private MianbaoDetonationVisual(MianbaoDetonationVisualPayload payload) {
            profile = payload.profile();
            x = payload.x();
            y = payload.y();
            z = payload.z();
            seed = payload.seed();
            initialEffects = payload.initialEffects();
            closePlayerEffects = payload.closePlayerEffects();
            random = RandomSource.create(payload.seed());
        }

        /**
         * Profile 1 is the ground variant of the large bomb. Profile 4 is nuclear at twice the
         * scale. Any other profile starts no effects.
         */
        private void start(ClientLevel level) {
            switch (profile) {
                case 0 -> startLargeBomb(level, false);
                case 1 -> startLargeBomb(level, true);
                case 2 -> startLittleBomb(level);
                case 3, 4 -> startNuclear(level);
                default -> { }
            }
        }

        private void startLargeBomb(ClientLevel level, boolean ground) {
            vanillaExplosion(level, x, y, z, true, random.nextLong());
            playMianbaoSound(level, "bomb_explode_3", 16f, between(0.8f, 1.0f));
            playMianbaoSound(level, "explode_far_sound4", 32f, between(0.7f, 1.0f));
            emitLargeBombHemisphere(level, ground);
            emitExplosionBlast(level);
            // The delayed scorched-smoke schedule is derived from the detonation seed.
            RandomSource schedule = RandomSource.create(seed ^ 0x6a09e667f3bcc909L);
            delayedSmoke = schedule.nextBoolean();
            // Smoke starts at age 320 to 380, repeats every 18 to 22 ticks, and runs for 35 to 40
            // puffs. With start 320, interval 18 and 35 puffs, the last puff comes at age 932.
            smokeStart = 320 + schedule.nextInt(61);
            smokeInterval = 18 + schedule.nextInt(5);
            smokeCount = 35 + schedule.nextInt(6);
        }

        /**
         * Walks a grid of semi-axes 7, 12 and 7 above the blast and keeps cells inside the
         * ellipsoid but at least 4 blocks from the vertical axis, which leaves a hollow core. For
         * example, cell (5,0,0) scores 0.51 and is kept, while (3,0,0) falls inside the core. Each
         * cell is jittered by ±1, and 70% use the large particle.
         */
        private void emitLargeBombHemisphere(ClientLevel level, boolean ground) {
            ParticleOptions large = particle("explosionlarge").orElse(null);
            ParticleOptions small = particle("explosionsmall").orElse(null);
            for (int iy = 0; iy < 12; iy++) {
                for (int ix = -7; ix <= 7; ix++) {
                    for (int iz = -7; iz <= 7; iz++) {
                        double ellipsoid = ((ix * ix) / 49.0) + ((iy * iy) / 144.0)
                                + ((iz * iz) / 49.0);
                        if (ellipsoid > 1.0 || Math.sqrt((ix * ix) + (iz * iz)) < 4.0) continue;
                        double originX = x + ix + nextIntInclusive(-1, 1);
                        double originY = y + iy + nextIntInclusive(-1, 1);
                        double originZ = z + iz + nextIntInclusive(-1, 1);
                        boolean useLarge = random.nextDouble() < 0.7D;
                        ParticleOptions options = useLarge ? large : small;
                        // The ground variant keeps particles tighter horizontally. The air variant
                        // gives small particles a wider spread with lower speed.
                        if (ground) {
                            if (useLarge)
                                addCountOne(level, options, originX, originY, originZ,
                                        0, 0.5, 0, 0.5);
                            else
                                addCountOne(level, options, originX, originY, originZ,
                                        0, 1, 0, 0.5);
                        } else if (useLarge) {
                            addCountOne(level, options, originX, originY, originZ,
                                    0, 1, 0, 0.5);
                        } else {
                            addCountOne(level, options, originX, originY, originZ,
                                    0.5, 0.5, 0.5, 0.25);
                        }
                    }
                }
            }
        }

        private void emitExplosionBlast(ClientLevel level) {
            ParticleOptions blast = particle("explosionblast").orElse(null);
            // Seventy-two directions 0.08727 radians apart make one full circle. Each direction
            // gets two blast particles 5 blocks out, one raised by 5, moving outward at 3.6 and
            // 4.5 respectively.
            for (int index = 0; index < 72; index++) {
                double angle = index * 0.08727;
                double fromX = x + Math.cos(angle) * 5.0;
                double fromY = y + nextIntInclusive(1, 2);
                double fromZ = z + Math.sin(angle) * 5.0;
                addCountZero(level, blast, fromX, fromY + 5, fromZ, Math.cos(angle) * 4,
                        0, Math.sin(angle) * 4, 0.9);
                addCountZero(level, blast, fromX, fromY, fromZ, Math.cos(angle) * 4.5,
                        0, Math.sin(angle) * 4.5, 1);
            }
        }

        /**
         * The little bomb plays its sounds first, then a vanilla emitter and a single vanilla
         * explosion. After that comes a solid ellipsoid of semi-axes 3, 5 and 3 with no hollow
         * core, each cell jittered by up to one block.
         */
        private void startLittleBomb(ClientLevel level) {
            playMianbaoSound(level, "new_little_bomb_explode", 12f, between(0.8f, 1.0f));
            playMianbaoSound(level, "explode_far_sound", 32f, between(0.7f, 1.0f));
            vanillaExplosion(level, x, y, z, true, random.nextLong());
            vanillaExplosion(level, x, y, z, false, random.nextLong());
            ParticleOptions large = particle("explosionlarge").orElse(null);
            ParticleOptions small = particle("explosionsmall").orElse(null);
            for (int iy = 0; iy < 5; iy++) {
                for (int ix = -3; ix <= 3; ix++) {
                    for (int iz = -3; iz <= 3; iz++) {
                        double ellipsoid = ((ix * ix) / 9.0) + ((iy * iy) / 25.0)
                                + ((iz * iz) / 9.0);
                        if (ellipsoid > 1.0) continue;
                        double originX = x + ix + between(-1, 1);
                        double originY = y + iy + between(-1, 1);
                        double originZ = z + iz + between(-1, 1);
                        ParticleOptions options = random.nextDouble() < 0.7D ? large : small;
                        addCountOne(level, options, originX, originY, originZ, 0, 0.5, 0, 0.25);
                    }
                }
            }
        }

        /**
         * Emits the whole nuclear burst at once, scaled by nuclearScale: 100 fireball particles,
         * 40 for the stem, 50 sinking and 120 ring smoke. Distances and speeds double for profile
         * 4.
         */
        private void startNuclear(ClientLevel level) {
            double scale = nuclearScale();
            ParticleOptions explosionOne = particle("nukeexplosion_1").orElse(null);
            ParticleOptions explosionThree = particle("nukeexplosion_3").orElse(null);
            ParticleOptions smokeOne = particle("nukesmoke_1").orElse(null);
            for (int index = 0; index < 50; index++) {
                addCountZero(level, explosionOne, x + between(-1, 1) * 22 * scale,
                        y - 5 * scale + between(-0.5, 0.8) * 22 * scale,
                        z + between(-1, 1) * 22 * scale, 0, 16 * scale, 0, 0.1);
                addCountZero(level, explosionThree, x + between(-1, 1) * 18 * scale,
                        y - 5 * scale + between(-0.5, 0.7) * 17 * scale,
                        z + between(-1, 1) * 18 * scale, 0, 16 * scale, 0, 0.1);
            }
            for (int index = 0; index < 20; index++) {
                addCountZero(level, explosionThree, x + between(-4, 4) * scale,
                        y + between(-2, 2) * scale, z + between(-4, 4) * scale, 0,
                        (index + between(-2, 2)) * scale, 0, 0.1);
                addCountZero(level, explosionThree, x + between(-3, 3) * scale,
                        y, z + between(-3, 3) * scale, 0, index * scale, 0, 0.1);
            }
            for (int index = 0; index < 50; index++) {
                double riseOffset = index * 0.5;
                double spread = index * 0.6;
                addCountZero(level, explosionOne, x + between(-1, 1) * spread * scale,
                        y + (20 - riseOffset) * scale, z + between(-1, 1) * spread * scale,
                        0, -1 * scale, 0, 0.1);
            }
            for (int index = 0; index < 60; index++) {
                double angle = index * 0.0872;
                double fromX = x + Math.cos(angle) * nextIntInclusive(40, 50) * scale;
                double fromZ = z + Math.sin(angle) * nextIntInclusive(40, 50) * scale;
                addCountZero(level, smokeOne, fromX + nextIntInclusive(-5, 5) * scale,
                        y + (50 + nextIntInclusive(-5, 5)) * scale,
                        fromZ + nextIntInclusive(-5, 5) * scale,
                        Math.cos(angle) * 10 * scale, between(-0.25, 0.25) * scale,
                        Math.sin(angle) * 10 * scale, 0.8);
                addCountZero(level, smokeOne, fromX + nextIntInclusive(-5, 5) * scale,
                        y + (5 + nextIntInclusive(-5, 5)) * scale,
                        fromZ + nextIntInclusive(-5, 5) * scale,
                        Math.cos(angle) * 15 * scale, between(-0.25, 0.25) * scale,
                        Math.sin(angle) * 15 * scale, 0.8);
            }
        }

        /**
         * Advances one tick and returns true when the visual is finished. A nuclear visual ends
         * after wave 30 completes. A bomb with delayed smoke ends once every puff is out. Any
         * other visual ends on its first tick, including bombs whose start never ran.
         */
        private boolean tick(ClientLevel level) {
            age++;
            if (isNuclearProfile(profile)) {
                // The nuke sound is played 20 ticks after the detonation, and only for close,
                // initial-effects payloads.
                if (initialEffects && closePlayerEffects && age == 20)
                    playMianbaoSound(level, "nuke_explode", 50f, between(0.7f, 1.0f));
                // Only one wave is active at a time. For example, wave 3 cannot start before age
                // 33, or before wave 2 has finished.
                if (activeNuclearWaveRadius == 0 && nextNuclearWaveRadius <= NUCLEAR_WAVES
                        && age >= nextNuclearWaveRadius * NUCLEAR_WAVE_INTERVAL) {
                    activeNuclearWaveRadius = nextNuclearWaveRadius++;
                    nuclearWaveSource = 0;
                    nuclearWaveSliceTicks = 0;
                }
                if (activeNuclearWaveRadius != 0) emitNuclearWaveSlice(level);
                return nextNuclearWaveRadius > NUCLEAR_WAVES && activeNuclearWaveRadius == 0;
            }
            // With start 330 and interval 20, puffs fall at ages 330, 350, 370 and so on until
            // smokeCount puffs have been emitted.
            if ((profile == 0 || profile == 1)
                    && delayedSmoke && smokeEmitted < smokeCount && age >= smokeStart
                    && (age - smokeStart) % smokeInterval == 0) {
                emitScorchedSmoke(level);
                smokeEmitted++;
            }
            if (delayedSmoke) return smokeEmitted >= smokeCount;
            return age > 0;
        }

        // Spreads the 61 sources of the active wave ring evenly over the wave interval.
        private void emitNuclearWaveSlice(ClientLevel level) {
            ParticleOptions smoke = particle("nukesmoke_3").orElse(null);
            ParticleOptions denseSmoke = particle("nukesmoke_2").orElse(null);
            // Each slice spreads the remaining work over the remaining ticks, rounding up: a fresh
            // wave gives ceil(61/11) = 6. The slices run 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, so the
            // wave finishes in 11 ticks.
            int remainingSources = 61 - nuclearWaveSource;
            int remainingTicks = Math.max(1, NUCLEAR_WAVE_INTERVAL - nuclearWaveSliceTicks);
            int budget = (remainingSources + remainingTicks - 1) / remainingTicks;
            double scale = nuclearScale();
            // For example, wave 3 at profile 4 has a ring radius of 3 × 5 × 2 = 30 blocks.
            double ringRadius = activeNuclearWaveRadius * 5.0 * scale;
            while (budget-- > 0 && nuclearWaveSource < 61) {
                int source = nuclearWaveSource++;
                // Source 0 is a vanilla emitter at the centre, raised by the wave number. Sources
                // 1 to 60 sit evenly around the ring.
                if (source == 0) {
                    vanillaExplosion(level, x, y + activeNuclearWaveRadius, z, true,
                            random.nextLong());
                    continue;
                }
                int index = source - 1;
                double angle = index * Math.PI * 2 / 60;
                double sourceX = x + Math.cos(angle) * ringRadius;
                double sourceY = y + nextIntInclusive(5, 10) * scale;
                double sourceZ = z + Math.sin(angle) * ringRadius;
                addCountZero(level, smoke, sourceX, sourceY, sourceZ, 0, 5 * scale, 0, 0.1);
                for (int particleIndex = 0; particleIndex < 3; particleIndex++) {
                    addCountOne(level, denseSmoke, sourceX, sourceY, sourceZ,
                            3 * scale, 2 * scale, 3 * scale, 0.5);
                }
                vanillaExplosion(level, sourceX, sourceY, sourceZ, true, random.nextLong());
            }
            nuclearWaveSliceTicks++;
            // Clearing the active radius lets tick start the next wave once its age threshold is
            // reached.
            if (nuclearWaveSource >= 61) {
                activeNuclearWaveRadius = 0;
                nuclearWaveSource = 0;
                nuclearWaveSliceTicks = 0;
            }
        }

        /**
         * Emits two scorched-smoke puffs at random offsets, one on each side of the blast on the x
         * axis, both drifting toward negative x and z.
         */
        private void emitScorchedSmoke(ClientLevel level) {
            ParticleOptions smoke = particle("scorchedstonesmokeparticle").orElse(null);
            addCountZero(level, smoke, x + nextIntInclusive(-5, 0), y + nextIntInclusive(-5, 0),
                    z + nextIntInclusive(-5, 5), -3, 0.5, -3, 0.25);
            addCountZero(level, smoke, x + nextIntInclusive(0, 5), y + nextIntInclusive(-5, 0),
                    z + nextIntInclusive(-5, 5), -3, 0.5, -3, 0.25);
        }

        /**
         * Uses the delta as a fixed direction scaled by speed, with no random jitter. Null types
         * are skipped.
         */
        private void addCountZero(ClientLevel level, ParticleOptions options, double px, double py,
                                  double pz, double deltaX, double deltaY, double deltaZ,
                                  double speed) {
            if (options == null) return;
            addDetonationParticle(level, options, px, py, pz, deltaX * speed,
                    deltaY * speed, deltaZ * speed);
        }

        /**
         * Jitters the position by Gaussian amounts scaled by each delta and gives the particle a
         * random Gaussian velocity scaled by speed.
         */
        private void addCountOne(ClientLevel level, ParticleOptions options, double px, double py,
                                 double pz, double deltaX, double deltaY, double deltaZ,
                                 double speed) {
            if (options == null) return;
            double particleX = px + random.nextGaussian() * deltaX;
            double particleY = py + random.nextGaussian() * deltaY;
            double particleZ = pz + random.nextGaussian() * deltaZ;
            addDetonationParticle(level, options, particleX, particleY, particleZ,
                    random.nextGaussian() * speed, random.nextGaussian() * speed,
                    random.nextGaussian() * speed);
        }

        private void addDetonationParticle(ClientLevel level, ParticleOptions options, double px,
                                           double py, double pz, double velocityX,
                                           double velocityY, double velocityZ) {
            // A nuclear particle within 512 blocks of the camera uses the level's normal particle
            // path. Everything else is forced always-visible.
            if (isNuclearProfile(profile) && isWithinNativeParticleRange(px, py, pz))
                level.addParticle(options, px, py, pz, velocityX, velocityY, velocityZ);
            else level.addAlwaysVisibleParticle(options, true, px, py, pz, velocityX, velocityY,
                    velocityZ);
        }

        private void vanillaExplosion(ClientLevel level, double px, double py, double pz,
                                      boolean emitter, long seed) {
            // The explosion sound plays only for close-player payloads, with a pitch from 0.56 to
            // 0.84.
            if (closePlayerEffects)
                MissileLongRangeEffects.playAtImpact(SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.BLOCKS, 4f, (1f + (level.random.nextFloat()
                                - level.random.nextFloat()) * 0.2f) * 0.7f, px, py, pz);
            // Near the camera a nuclear profile uses vanilla particles directly. Otherwise an
            // emitter becomes an AlwaysVisibleExplosionEmitter that runs for 8 ticks, and a plain
            // explosion becomes a single always-visible particle.
            if (isNuclearProfile(profile) && isWithinNativeParticleRange(px, py, pz)) {
                level.addParticle(emitter ? ParticleTypes.EXPLOSION_EMITTER
                        : ParticleTypes.EXPLOSION, px, py, pz, 1, 0, 0);
                return;
            }
            if (emitter) EXPLOSION_EMITTERS.add(new AlwaysVisibleExplosionEmitter(px, py, pz, seed));
            else level.addAlwaysVisibleParticle(ParticleTypes.EXPLOSION, true, px, py, pz,
                    1, 0, 0);
        }

        private boolean isWithinNativeParticleRange(double px, double py, double pz) {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a camera the range check fails, so particles fall back to the always-visible
            // path.
            if (minecraft.gameRenderer.getMainCamera() == null) return false;
            return minecraft.gameRenderer.getMainCamera().getPosition()
                    .distanceToSqr(px, py, pz) <= 512.0 * 512.0;
        }

        private double nuclearScale() {
            return profile == 4 ? 2.0 : 1.0;
        }

        private void playMianbaoSound(ClientLevel level, String path, float volume, float pitch) {
            // Far-away payloads play no Mianbao sounds, and an unregistered sound id is silently
            // skipped.
            if (!closePlayerEffects) return;
            BuiltInRegistries.SOUND_EVENT
                    .getOptional(ResourceLocation.fromNamespaceAndPath(
                            "mianbaos_modernwarfare", path))
                    .ifPresent(sound -> MissileLongRangeEffects.playAtImpact(sound,
                            SoundSource.NEUTRAL, volume, pitch, x, y, z));
        }

        private int nextIntInclusive(int min, int max) {
            // Both bounds are included: (-1, 1) calls nextInt(3) and yields -1, 0 or 1.
            return min + random.nextInt(max - min + 1);
        }

        private double between(double min, double max) {
            return min + random.nextDouble() * (max - min);
        }

        private float between(float min, float max) {
            return min + random.nextFloat() * (max - min);
        }
    }

    private static boolean isNuclearProfile(byte profile) {
        return profile == 3 || profile == 4;
    }

    /** Always-visible stand-in for the vanilla explosion emitter's eight-tick burst. */
    private static final class AlwaysVisibleExplosionEmitter {
        private static final int LIFETIME = 8;
        private final double x;
        private final double y;
        private final double z;
        private final RandomSource random;
        private int age;

        private AlwaysVisibleExplosionEmitter(double x, double y, double z, long seed) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.random = RandomSource.create(seed);
        }

        private boolean tick(ClientLevel level) {
            if (age >= LIFETIME) return true;
            for (int index = 0; index < 6; index++) {
                level.addAlwaysVisibleParticle(ParticleTypes.EXPLOSION, true,
                        x + (random.nextDouble() - random.nextDouble()) * 4,
                        y + (random.nextDouble() - random.nextDouble()) * 4,
                        z + (random.nextDouble() - random.nextDouble()) * 4,
                        (double) age / LIFETIME, 0, 0);
            }
            age++;
            return age >= LIFETIME;
        }
    }

    private static void playAtImpact(SoundEvent sound, SoundSource source, float volume,
                                     float pitch, double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        // The sound is positioned at the impact, attenuates linearly and is not relative to the
        // listener, so its loudness falls with distance from the blast.
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), source,
                volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    private static Vec3 velocity(MissileRemoteStatePayload payload) {
        return new Vec3(payload.velocityX(), payload.velocityY(), payload.velocityZ());
    }

    private static void applyRemoteRotation(Entity proxy, MissileRemoteStatePayload payload) {
        // The payload's four rotation fields are read in x, y, z, w order as the proxy's render
        // quaternion.
        MianbaoBallisticMissileCompat.setRemoteRenderRotation(proxy, new Quaternionf(
                payload.rotationX(), payload.rotationY(),
                payload.rotationZ(), payload.rotationW()));
    }

    /** Interpolated render position of the native entity with this id, or the fallback. */
    private static Vec3 nativeRenderedPosition(ClientLevel level, UUID missileId, Vec3 fallback) {
        // The partial tick is clamped to 0..1 and used to lerp between the entity's previous and
        // current position, which gives the point it is being drawn at this frame. Proxies are
        // excluded by their tag.
        float partialTick = Mth.clamp(Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        for (Entity candidate : level.entitiesForRendering()) {
            if (candidate.getUUID().equals(missileId)
                    && !candidate.getPersistentData().getBoolean(REMOTE_VISUAL_TAG))
                return new Vec3(Mth.lerp(partialTick, candidate.xo, candidate.getX()),
                        Mth.lerp(partialTick, candidate.yo, candidate.getY()),
                        Mth.lerp(partialTick, candidate.zo, candidate.getZ()));
        }
        return fallback;
    }

    private static float yaw(Vec3 velocity) {
        // Near-vertical or stationary motion has no defined heading, so yaw is 0. Otherwise
        // atan2(x, z) is converted from radians to degrees: velocity (1, 0, 0) gives 90.
        if (velocity.horizontalDistanceSqr() < 1.0e-12) return 0f;
        return (float) (Mth.atan2(velocity.x, velocity.z) * 57.2957763671875);
    }

    private static float pitch(Vec3 velocity) {
        // Pitch is positive while climbing. For example, velocity (1, 1, 0) gives 45, and a
        // stationary proxy gives 0.
        if (velocity.lengthSqr() < 1.0e-12) return 0f;
        return (float) (Mth.atan2(velocity.y, velocity.horizontalDistance()) * 57.2957763671875);
    }

    /**
     * The first matching category decides the lifetime: flares get 200 ticks, rockets 300, and
     * ballistic and cruise missiles their configured lifetime. Aircraft weapons use their
     * configured value, or the aircraft default if unsupported. Air-defence missiles use their own
     * value, and anything else falls back to 400 when unsupported.
     */
    private static int clientLifetime(Entity missile) {
        if (MianbaoCountermeasureCompat.isCountermeasure(missile)) return 200;
        if (MianbaoRocketPodCompat.isRocket(missile)) return 300;
        if (MianbaoBallisticMissileCompat.isMissile(missile))
            return MissileSettings.lifetimeTicks(missile);
        if (MianbaoCruiseMissileCompat.isMissile(missile))
            return MissileSettings.lifetimeTicks(missile);
        MianbaoAircraftCompat.WeaponType aircraft = MianbaoAircraftCompat.typeOf(missile);
        if (aircraft != null)
            return MissileSettings.supported(missile)
                    ? MissileSettings.lifetimeTicks(missile)
                    : MianbaoAircraftCompat.lifetimeTicks(aircraft);
        if (MianbaoAirDefenseCompat.isMissile(missile))
            return MianbaoAirDefenseCompat.getLifetimeTicks(missile);
        return MissileSettings.supported(missile)
                ? MissileSettings.lifetimeTicks(missile) : 400;
    }

    /**
     * Looks up the path in the particle namespace used throughout this class. A missing entry, or
     * a type that is not itself a ParticleOptions, yields an empty Optional, which lets callers
     * chain fallbacks.
     */
    private static Optional<ParticleOptions> particle(String path) {
        Object type = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.fromNamespaceAndPath(
                "mianbaos_modernwarfare", path));
        return type instanceof ParticleOptions options ? Optional.of(options) : Optional.empty();
    }

    // A near impact cue plus a distant cue chosen by explosion strength.
    private static void playRocketExplosionSounds(MissileExplosionPayload payload,
                                                  RandomSource random) {
        // The near cue is the air-defence or rocket explosion sound at volume 12.
        BuiltInRegistries.SOUND_EVENT
                .getOptional(ResourceLocation.fromNamespaceAndPath(
                        "mianbaos_modernwarfare",
                        payload.airDefenseExplosion() ? "missile_explode" : "new_rocket_explode"))
                .ifPresent(sound -> playAtImpact(sound, SoundSource.NEUTRAL, 12f,
                        Mth.randomBetween(random, 0.8f, 1f), payload.x(), payload.y(), payload.z()));

        // Strength of 4.5 or more selects the heavier distant cue, played at volume 32.
        String farSound = payload.strength() >= 4.5f ? "explode_far_sound3" : "explode_far_sound";
        BuiltInRegistries.SOUND_EVENT
                .getOptional(ResourceLocation.fromNamespaceAndPath(
                        "mianbaos_modernwarfare", farSound))
                .ifPresent(sound -> playAtImpact(sound, SoundSource.NEUTRAL, 32f,
                        Mth.randomBetween(random, 0.7f, 1f), payload.x(), payload.y(), payload.z()));
    }

    /**
     * Holds one queued explosion. Profile 1 uses the aircraft particle pattern and profile 2 the
     * air-defence pattern, and both keep emitting across ticks until their fixed count is reached.
     * Any other profile gives a generic strength-scaled burst.
     */
    private static final class RocketExplosionVisual {
        private final Vec3 position;
        private final long createdAt;
        private final RandomSource random;
        private final AircraftExplosionParticles aircraftParticles;
        private final AirDefenseExplosionParticles airDefenseParticles;
        private float strength;
        private int targetParticles;
        private int emittedParticles;

        private RocketExplosionVisual(Vec3 position, float strength, byte particleProfile,
                                      long createdAt, long seed) {
            this.position = position;
            this.createdAt = createdAt;
            this.random = RandomSource.create(seed);
            this.strength = strength;
            this.aircraftParticles = particleProfile == 1
                    ? AircraftExplosionParticles.forStrength(strength) : null;
            this.airDefenseParticles = particleProfile == 2
                    ? new AirDefenseExplosionParticles(AirDefenseExplosionParticles.ADOPTED_SCALE) : null;
            // Generic counts are strength × 4, rounded and clamped to 8..24: strength 1 gives 8,
            // strength 3 gives 12, and strength 10 gives 24.
            this.targetParticles = airDefenseParticles != null
                    ? AirDefenseExplosionParticles.PARTICLE_COUNT
                    : aircraftParticles != null ? AircraftExplosionParticles.PARTICLE_COUNT : particleCount(strength);
        }

        private boolean preservesNativeParticles() {
            return aircraftParticles != null || airDefenseParticles != null;
        }

        /**
         * The strongest strength wins, and each merge adds 3 particles, up to 24. For example,
         * target 12 merged with strength 4 gives max(12, 16) + 3 = 19.
         */
        private void merge(float mergedStrength) {
            strength = Math.max(strength, mergedStrength);
            targetParticles = Math.min(24,
                    Math.max(targetParticles, particleCount(strength)) + 3);
        }

        /**
         * Emits up to limit particles and returns how many it emitted. If the particle type is
         * missing, the visual is marked complete and returns 0 so that it does not stay queued.
         */
        private int emit(ClientLevel level, int limit) {
            ParticleOptions explosion = airDefenseParticles != null
                    ? particle(AirDefenseExplosionParticles.PARTICLE).orElse(null)
                    : particle("explosionlarge").or(() -> particle("explosionsmall"))
                    .orElse(null);
            if (explosion == null) {
                emittedParticles = targetParticles;
                return 0;
            }
            int count = Math.min(limit, targetParticles - emittedParticles);
            // For example, strength 4 gives a radius of 3 blocks and a cylinder height of up to
            // 5.1 blocks. Weak explosions never shrink below a radius of 1.5.
            double radius = Math.max(1.5, strength * 0.75D);
            for (int index = 0; index < count; index++) {
                if (airDefenseParticles != null) {
                    AirDefenseExplosionParticles.Sample sample =
                            airDefenseParticles.sample(emittedParticles + index, random);
                    Vec3 point = position.add(sample.offset());
                    Vec3 velocity = sample.velocity();
                    Particle spawned = Minecraft.getInstance().particleEngine.createParticle(
                            explosion, point.x, point.y, point.z,
                            velocity.x, velocity.y, velocity.z);
                    if (spawned != null) spawned.scale(airDefenseParticles.scale());
                } else if (aircraftParticles != null) {
                    Vec3 point = position.add(aircraftParticles.offset(random));
                    Vec3 velocity = aircraftParticles.velocity(random);
                    Particle spawned = Minecraft.getInstance().particleEngine.createParticle(
                            explosion, point.x, point.y, point.z,
                            velocity.x, velocity.y, velocity.z);
                    if (spawned != null) spawned.scale(aircraftParticles.scale());
                } else {
                    // Random points in a cylinder whose radius and height scale with strength.
                    double angle = random.nextDouble() * Math.PI * 2.0D;
                    // Taking the square root of the uniform draw spreads points evenly over the
                    // disc's area instead of bunching them at its centre.
                    double radial = Math.sqrt(random.nextDouble()) * radius;
                    double height = random.nextDouble() * radius * 1.7D;
                    VirtualRocketParticles.explosion(level, position.x + Math.cos(angle) * radial,
                            position.y + height, position.z + Math.sin(angle) * radial,
                            (random.nextDouble() - 0.5) * 0.25, random.nextDouble() * 0.25,
                            (random.nextDouble() - 0.5) * 0.25);
                }
            }
            emittedParticles += count;
            // A generic visual finishes after a single call even if the limit cut it short. For
            // example, limit 5 with target 12 emits 5 particles and then completes.
            if (!preservesNativeParticles()) emittedParticles = targetParticles;
            return count;
        }

        private boolean complete() {
            return emittedParticles >= targetParticles;
        }

        private static int particleCount(float strength) {
            return Mth.clamp(Math.round(strength * 4f), 8, 24);
        }
    }

    /**
     * Pairs a proxy entity with its update timing and the last server-reported position, velocity
     * and server tick. The latter drive interpolation for detached proxies.
     */
    private static final class RemoteVisual {
        private final Entity entity;
        private final boolean detachedFromClientChunks;
        private long lastUpdateTick;
        private long lastExtrapolatedTick;
        private Vec3 authoritativePosition;
        private Vec3 authoritativeVelocity;
        private long authoritativeServerTick;

        private RemoteVisual(Entity entity, long lastUpdateTick,
                             boolean detachedFromClientChunks,
                             MissileRemoteStatePayload payload) {
            this.entity = entity;
            this.detachedFromClientChunks = detachedFromClientChunks;
            this.lastUpdateTick = lastUpdateTick;
            this.lastExtrapolatedTick = lastUpdateTick;
            this.authoritativePosition = new Vec3(payload.x(), payload.y(), payload.z());
            this.authoritativeVelocity = velocity(payload);
            this.authoritativeServerTick = payload.serverGameTime();
        }

        /**
         * Does not move the proxy. It stores the new target, updates velocity and rotation
         * (rotation only for non-flares), and refreshes the timeout.
         */
        private void acceptDetached(MissileRemoteStatePayload payload, long now) {
            authoritativePosition = new Vec3(payload.x(), payload.y(), payload.z());
            authoritativeVelocity = velocity(payload);
            authoritativeServerTick = payload.serverGameTime();
            entity.setDeltaMovement(authoritativeVelocity);
            if (!MianbaoCountermeasureCompat.isCountermeasure(entity))
                applyRemoteRotation(entity, payload);
            lastUpdateTick = now;
        }

        /**
         * Runs at most once per tick, and never for a removed or timed-out proxy. A chunk-bound
         * proxy with non-zero velocity moves one tick of velocity along its heading, and rockets
         * also gain their per-tick drop.
         */
        private void extrapolate(long now) {
            if (entity.isRemoved() || lastExtrapolatedTick >= now
                    || now - lastUpdateTick > REMOTE_TIMEOUT_TICKS) return;
            // Detached proxies are steered toward the latest server state instead.
            if (detachedFromClientChunks) {
                interpolateDetached(now);
                return;
            }
            Vec3 movement = entity.getDeltaMovement();
            // A stationary proxy keeps its pose but is still marked as handled for this tick.
            if (movement.lengthSqr() < 1.0e-12) {
                lastExtrapolatedTick = now;
                return;
            }
            float oldYRot = entity.getYRot();
            float oldXRot = entity.getXRot();
            float newYRot = yaw(movement);
            float newXRot = pitch(movement);
            entity.setOldPosAndRot();
            entity.absMoveTo(entity.getX() + movement.x,
                    entity.getY() + movement.y,
                    entity.getZ() + movement.z,
                    newYRot, newXRot);
            entity.yRotO = newYRot - Mth.wrapDegrees(newYRot - oldYRot);
            entity.xRotO = newXRot - Mth.wrapDegrees(newXRot - oldXRot);
            // Rocket proxies follow the rocket's per-tick drop.
            if (MianbaoRocketPodCompat.isRocket(entity))
                entity.setDeltaMovement(movement.add(0, -MianbaoRocketPodCompat.flightDrop(entity), 0));
            lastExtrapolatedTick = now;
        }

        private void interpolateDetached(long now) {
            // Prediction covers how far the game time has run past the server tick in the payload,
            // clamped to 0..3. A gap of 5 predicts 3 ticks ahead, and a negative gap predicts
            // none.
            long predictionTicks = Mth.clamp(now - authoritativeServerTick, 0, 3);
            Vec3 desired = authoritativePosition.add(authoritativeVelocity.scale(predictionTicks));
            // Countermeasures are predicted with drag and gravity.
            if (MianbaoCountermeasureCompat.isCountermeasure(entity)) {
                // Flares repeat a per-tick step: move by the velocity, then scale it by 0.99 and
                // subtract 0.02 vertically. Starting at rest for 2 ticks, this ends 0.02 below the
                // reported position.
                desired = authoritativePosition;
                Vec3 predictedVelocity = authoritativeVelocity;
                for (int index = 0; index < predictionTicks; index++) {
                    desired = desired.add(predictedVelocity);
                    predictedVelocity = predictedVelocity.scale(0.99F).add(0, -0.02D, 0);
                }
            }
            Vec3 current = entity.position();
            Vec3 error = desired.subtract(current);
            // The snap threshold is the larger of 128 blocks and eight ticks of travel, so speed
            // 20 gives 160. Below it, a proxy 10 blocks off moves 5 this tick and 2.5 the next.
            double snapDistance = Math.max(128.0D, authoritativeVelocity.length() * 8.0D);
            // Close half the error each tick; large discontinuities snap immediately.
            Vec3 next = error.lengthSqr() > snapDistance * snapDistance ? desired
                    : current.add(error.scale(0.5D));
            float oldYRot = entity.getYRot();
            float oldXRot = entity.getXRot();
            // Rotation always follows the reported velocity, not the smoothed movement of the
            // proxy.
            float newYRot = yaw(authoritativeVelocity);
            float newXRot = pitch(authoritativeVelocity);
            entity.setOldPosAndRot();
            entity.absMoveTo(next.x, next.y, next.z, newYRot, newXRot);
            entity.yRotO = newYRot - Mth.wrapDegrees(newYRot - oldYRot);
            entity.xRotO = newXRot - Mth.wrapDegrees(newXRot - oldXRot);
            entity.setDeltaMovement(authoritativeVelocity);
            lastExtrapolatedTick = now;
        }
    }

    /**
     * Static-only holder; no instances are created.
     */
    private MissileLongRangeEffects() {
    }

}
