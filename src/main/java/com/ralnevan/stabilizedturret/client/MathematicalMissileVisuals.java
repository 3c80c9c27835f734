/*
 * Keeps display-only client entities for missiles that the server describes only through snapshot
 * payloads, and draws them between snapshots. accept() creates or updates one Visual per missile
 * id from each payload, after dropping removed ids and skipping non-finite or out-of-order
 * snapshots. ACTIVE, trackedLevel and animationTick are shared state, and ensureLevel wipes them
 * whenever the client level changes. clock advances animationTick, tick expires visuals left
 * without a snapshot for over 40 ticks and feeds ribbon exhaust, and render draws each model
 * interpolated for one tick past its snapshot, then extrapolated along velocity for one more.
 * prepare queues smoke, flame and sound effects that are held back until their animation-tick
 * time, and a snapshot that departs from the dead-reckoned path cancels those not yet started.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.GuidedMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileFlightProfile;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;
import com.ralnevan.stabilizedturret.mixin.client.NativeMissileParticleFactory;
import com.ralnevan.stabilizedturret.network.MathematicalMissilePayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class MathematicalMissileVisuals {
    /**
     * Persistent-data key set on every model entity created in accept, marking it as one of these
     * visuals.
     */
    public static final String VISUAL = "CreateFireControlMathematicalMissileVisual";

    /**
     * Visuals keyed by missile UUID; emptied by ensureLevel whenever the tracked level changes.
     */
    private static final Map<UUID, Visual> ACTIVE = new HashMap<>();
    /**
     * Level the ACTIVE entries belong to; renderPosition and antiRadiationFarDistance report
     * nothing while it differs from the current client level.
     */
    private static ClientLevel trackedLevel;
    /**
     * Local clock in client ticks since the level was tracked, compared against Visual.received
     * and against scheduled effect times.
     */
    private static long animationTick;
    /**
     * Decremented for each created model, so every model gets its own negative entity id.
     */
    private static int nextId = -3_000_000;

    /**
     * Per-missile record holding the model, the latest snapshot, the animationTick it arrived at,
     * and the payload's server tick. That tick starts at Long.MIN_VALUE so the first payload
     * always passes. It also holds pending particles and sounds.
     */
    private static final class Visual {
        final Entity model;
        MathematicalMissilePayload.State state;
        long received;
        long serverTick = Long.MIN_VALUE;
        final List<ScheduledParticle> prepared = new ArrayList<>();
        final List<ScheduledSound> sounds = new ArrayList<>();

        Visual(Entity model) { this.model = model; }

        /**
         * Removes particles that have not started yet and drops every queued sound; particles
         * already started stay in the engine and run out normally.
         */
        void cancelFuture() {
            prepared.forEach(ScheduledParticle::cancelFuture);
            prepared.clear();
            sounds.clear();
        }
    }

    public static Entity find(UUID uuid) {
        Visual visual = ACTIVE.get(uuid);
        return visual == null ? null : visual.model;
    }

    /**
     * Returns a vector along the rendered body axis, with the length of fallback floored at 0.001
     * so a zero fallback still gives a direction. Entities with no aircraft weapon type get
     * fallback unchanged. A visual's own model, or an observed entity, is posed from the
     * snapshot's yaw and pitch. Any other entity uses the local +Y axis of its remote render
     * rotation, or fallback when there is none.
     */
    public static Vec3 rendererMotion(Entity entity, float partialTick, Vec3 fallback) {
        MianbaoAircraftCompat.WeaponType airType = MianbaoAircraftCompat.typeOf(entity);
        if (airType == null) return fallback;
        boolean airMissile = MianbaoAircraftCompat.isAirToAir(airType);
        Visual visual = ACTIVE.get(entity.getUUID());
        boolean observed = ClientWeaponViewState.isObservedModel(entity);
        double speed = Math.max(0.001D, fallback.length());
        if (visual != null && (entity == visual.model || observed)) {
            MathematicalMissilePayload.State state = visual.state;
            double elapsed = renderElapsed(visual, partialTick);
            // Air-to-air poses stop at the snapshot pose once elapsed passes 1, during
            // extrapolation; other types blend by partialTick alone.
            float posePhase = airMissile ? (float) Math.min(elapsed, 1.0D) : partialTick;
            float yaw = Mth.rotLerp(posePhase, state.previousYaw(), state.yaw());
            float pitch = Mth.rotLerp(posePhase, state.previousPitch(), state.pitch());
            Vec3 look = Vec3.directionFromRotation(-pitch, -yaw);
            if (airMissile) {
                // Keep the launch body attitude until the delayed maneuver starts,
                // then blend from that axis to the flight tangent.
                double guidanceAge = state.airEngineAge() < 0.0D ? state.airEngineAge()
                        : state.airEngineAge() + elapsed - 1.0D;
                // While still interpolating (elapsed below 1), the tangent is the snapshot's step
                // from previous to position. After that it is the snapshot velocity, and observed
                // models use fallback.
                Vec3 renderedVelocity = observed ? fallback
                        : (elapsed < 1.0D ? state.position().subtract(state.previous()) : state.velocity());
                look = flightVisualDirection(airType, look, renderedVelocity, fallback, guidanceAge);
            }
            return look.scale(speed);
        }
        // No matching visual: an observed entity takes its rotation from the long-range remote
        // visual, and anything else uses itself.
        Entity source = observed ? MissileLongRangeEffects.getRemoteVisual(entity.getUUID()) : entity;
        Quaternionf rotation = MianbaoBallisticMissileCompat.remoteRenderRotation(source);
        if (rotation == null) return fallback;
        Vector3f up = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 look = new Vec3(up.x, up.y, up.z);
        if (airMissile && AirToAirMissileFlight.managed(source)) {
            int asyncAge = AirToAirMissileFlight.poweredAge(source);
            Vec3 velocity = observed ? fallback
                    : source.position().subtract(MissileLongRangeEffects.remoteRenderStart(source));
            look = flightVisualDirection(airType, look, velocity, fallback,
                    asyncAge < 0 ? asyncAge : asyncAge + partialTick - 1.0F);
        }
        return look.scale(speed);
    }

    /**
     * mix = clamp(age - maneuver delay, 0, 1). For example, delay 3 and age 3.25 give mix 0.25, a
     * quarter of the slerp from launch axis to tangent. A near-zero tangent falls back to
     * fallback, and if that is also near zero the launch axis is kept. The blend is a slerp from
     * identity toward the rotation that carries the launch axis onto the tangent.
     */
    private static Vec3 flightVisualDirection(MianbaoAircraftCompat.WeaponType type, Vec3 launchLook,
                                              Vec3 tangent, Vec3 fallback, double age) {
        double mix = Mth.clamp(age - MianbaoAircraftCompat.maneuverDelayTicks(type), 0.0D, 1.0D);
        if (mix == 0.0D) return launchLook;
        if (tangent.lengthSqr() < 1.0E-8D) tangent = fallback;
        if (tangent.lengthSqr() < 1.0E-8D) return launchLook;
        tangent = tangent.normalize();
        if (mix == 1.0D) return tangent;
        Vector3f from = launchLook.toVector3f();
        Quaternionf full = new Quaternionf().rotationTo(from, tangent.toVector3f());
        return new Vec3(new Quaternionf().slerp(full, (float) mix).transform(from));
    }

    /**
     * Cancels pending effects so queued particles and sounds of an entity that starts being
     * observed are not shown.
     */
    static void beginObservation(UUID uuid) {
        Visual visual = ACTIVE.get(uuid);
        if (visual != null) visual.cancelFuture();
    }

    /**
     * Null when there is no visual, no snapshot yet, or the tracked level is not the current one.
     */
    public static Vec3 renderPosition(UUID uuid, float partialTick) {
        Visual visual = ACTIVE.get(uuid);
        return visual == null || visual.state == null || trackedLevel != Minecraft.getInstance().level
                ? null : renderPosition(visual, partialTick);
    }

    /**
     * local 0.5 gives the midpoint of previous and position; local 1.5 gives position plus half a
     * tick of velocity. renderElapsed caps local at 2.
     */
    private static Vec3 renderPosition(Visual visual, float partialTick) {
        double local = renderElapsed(visual, partialTick);
        MathematicalMissilePayload.State s = visual.state;
        return local < 1.0D ? s.previous().lerp(s.position(), local)
                : s.position().add(s.velocity().scale(local - 1.0D));
    }

    /**
     * Ticks since the snapshot arrived plus partialTick, clamped to [0, 2], so extrapolation never
     * runs more than one tick past the snapshot.
     */
    private static double renderElapsed(Visual visual, float partialTick) {
        return Mth.clamp(animationTick - visual.received + partialTick, 0.0F, 2.0F);
    }

    /**
     * Same clock as prepare: the engine age picked by the profile's timer plus 1, or age + 1 for
     * land-attack types. It is fed to the profile's smoke test. Null means no visual or snapshot
     * is known, as distinct from false.
     */
    static Boolean emitting(UUID uuid) {
        Visual visual = ACTIVE.get(uuid);
        if (visual == null || visual.state == null) return null;
        MathematicalMissilePayload.State s = visual.state;
        MianbaoMissileFlightProfile flight = MianbaoMissileFlightProfile.of(s.type().getPath());
        double timer = switch (flight.timer()) {
            case "time" -> s.cruiseEngineAge();
            case "fadongji" -> s.groundEngineAge();
            default -> s.airEngineAge();
        };
        return flight.smoke(LandAttackMissileFlight.isTypePath(s.type().getPath())
                ? s.age() + 1 : timer + 1.0D);
    }

    /** Returns the distance of the farthest anti-radiation missile ahead of the camera within 20000 blocks, plus 1024. */
    public static float antiRadiationFarDistance() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns 0 when there is no level, the level is not tracked, or nothing is active.
        if (minecraft.level == null || trackedLevel != minecraft.level || ACTIVE.isEmpty()) return 0.0F;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vec3 look = new Vec3(camera.getLookVector());
        double distance = 0.0D;
        for (Visual visual : ACTIVE.values()) {
            MathematicalMissilePayload.State s = visual.state;
            // Skips missing snapshots, visuals stale for over 40 ticks, removed models and every
            // other entity type.
            if (s == null || animationTick - visual.received > 40L || visual.model.isRemoved() || !s.type().toString().equals("mianbaos_modernwarfare:antiradiationmissiletanshe")) continue;
            Vec3 offset = s.position().subtract(eye);
            double length = offset.length();
            // Only missiles in front of the camera, where the offset has a positive dot product
            // with the look vector, count.
            if (offset.dot(look) > 0.0D && length <= 20_000.0D) distance = Math.max(distance, length + 1024.0D);
        }
        return (float) distance;
    }

    /**
     * Payloads for another dimension are ignored. ensureLevel runs first so visuals from a
     * previous level are discarded before new ids are added, and removals are handled before new
     * states.
     */
    public static void accept(MathematicalMissilePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        ensureLevel(level);
        for (UUID id : payload.removed()) {
            Visual visual = ACTIVE.remove(id);
            if (visual != null) {
                visual.cancelFuture();
                visual.model.discard();
            }
        }
        for (MathematicalMissilePayload.State state : payload.states()) {
            // A snapshot with any non-finite vector is skipped entirely and creates no visual.
            if (!finite(state.position()) || !finite(state.previous()) || !finite(state.velocity())) continue;
            Visual visual = ACTIVE.get(state.id());
            if (visual == null) {
                // The model is built from the registered entity type named in the snapshot; an
                // unknown type or a failed creation skips this state.
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(state.type()).orElse(null);
                Entity entity = type == null ? null : type.create(level);
                if (entity == null) continue;
                entity.setId(nextId--);
                entity.setUUID(state.id());
                entity.noPhysics = true;
                entity.setNoGravity(true);
                entity.setSilent(true);
                entity.getPersistentData().putBoolean(VISUAL, true);
                entity.getPersistentData().putBoolean("CreateFireControlRemoteVisual", true);
                visual = new Visual(entity);
                ACTIVE.put(state.id(), visual);
            }
            // Out-of-order or duplicate payloads (tick not above the last accepted one) are
            // ignored. A newly created visual still has Long.MIN_VALUE, so it always passes.
            if (payload.tick() <= visual.serverTick) continue;
            // Drop not-yet-started effects when the new snapshot departs from the
            // previously dead-reckoned position.
            if (visual.state != null
                    && visual.state.position().add(visual.state.velocity())
                    .distanceToSqr(state.position()) > 1.0E-10D) {
                visual.cancelFuture();
            }
            // Do not let a later snapshot erase a particle effect that has already started.
            visual.prepared.removeIf(particle -> particle.started || !particle.isAlive());
            MianbaoRackScale.apply(visual.model, state.scale());
            visual.state = state;
            // Resetting received restarts renderElapsed at 0 for this snapshot.
            visual.received = animationTick;
            visual.serverTick = payload.tick();
            visual.model.setYRot(state.yaw());
            visual.model.yRotO = state.previousYaw();
            visual.model.setXRot(state.pitch());
            visual.model.xRotO = state.previousPitch();
            visual.model.setDeltaMovement(state.velocity());
            // tickCount follows the server age so age-driven model animation matches it.
            visual.model.tickCount = state.age();
            visual.model.setPos(state.position().x(), state.position().y(), state.position().z());
            if (MianbaoAircraftCompat.isAirToAir(MianbaoAircraftCompat.typeOf(visual.model))) {
                // Air-to-air models follow the server-provided powered engine age.
                AirToAirMissileFlight.acceptAge(visual.model, (int) state.airEngineAge());
                ClientWeaponViewState.acceptAirAge(state.id(), (int) state.airEngineAge());
                AirToAirMissileSounds.update(state.id(), visual.model);
            }
            // Runs after state and received are replaced, because prepare reads both.
            prepare(level, visual);
        }
    }

    /**
     * Any level change, including to null when leaving a world, discards all models and restarts
     * the clock at 0.
     */
    private static void ensureLevel(ClientLevel level) {
        if (trackedLevel == level) return;
        ACTIVE.values().forEach(visual -> {
            visual.cancelFuture();
            visual.model.discard();
        });
        ACTIVE.clear();
        trackedLevel = level;
        animationTick = 0L;
    }

    /**
     * Runs on the Pre phase so animationTick has advanced before the Post-phase expiry in tick and
     * before that tick's rendering.
     */
    @SubscribeEvent
    public static void clock(ClientTickEvent.Pre event) {
        ClientLevel level = Minecraft.getInstance().level;
        ensureLevel(level);
        // The animation clock only advances while the game is not paused.
        if (level != null && !Minecraft.getInstance().isPaused()) animationTick++;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        ensureLevel(level);
        if (level == null) return;
        // Expires visuals whose last snapshot is more than 40 animation ticks old.
        ACTIVE.values().removeIf(visual -> {
            if (animationTick - visual.received <= 40L) return false;
            visual.cancelFuture();
            visual.model.discard();
            return true;
        });
        if (!FireControlSettings.ribbonMissileSmoke()) return;
        for (Visual visual : ACTIVE.values()) {
            UUID uuid = visual.state.id();
            // Ribbon exhaust is fed only for models the exhaust handler takes and that are not
            // being observed.
            if (!MianbaoMissileExhaust.handles(visual.model) || ClientWeaponViewState.observes(uuid)) continue;
            // Live only when the snapshot is at most 2 ticks old and both the profile clock and
            // the air-to-air engine state report emission.
            boolean live = animationTick - visual.received <= 2L
                    && Boolean.TRUE.equals(emitting(uuid))
                    && AirToAirMissileFlight.emitting(visual.model);
            Vec3 stored = visual.state.velocity();
            // Straight-flame models get their flow along the rendered body axis at mid-tick, not
            // along the stored velocity.
            Vec3 flowVelocity = MianbaoMissileExhaust.usesStraightFlame(visual.model)
                    ? rendererMotion(visual.model, 0.5F, stored) : stored;
            // Submits the segment between this tick's interpolated start and end positions.
            MianbaoMissileExhaust.submit(visual.model, uuid, renderPosition(visual, 0.0F),
                    renderPosition(visual, 1.0F), flowVelocity, live);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the AFTER_LEVEL stage. The model-view matrix is pushed and set to the
        // event's matrix, and the finally block restores it even if drawing throws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ACTIVE.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
            PoseStack pose = new PoseStack();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            Vec3 cameraPos = event.getCamera().getPosition();
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
            for (Visual visual : ACTIVE.values()) {
                double soundTime = animationTick + partial;
                // Sounds are due here by fractional time; play returns true once its time is
                // reached, which removes it from the queue.
                visual.sounds.removeIf(sound -> sound.play(minecraft.level, soundTime));
                MathematicalMissilePayload.State s = visual.state;
                Vec3 renderPos = renderPosition(visual, partial);
                // Models beyond 20000 blocks are not drawn, though their sounds were already
                // processed above.
                if (renderPos.distanceToSqr(cameraPos) > 20_000.0D * 20_000.0D) continue;
                Entity entity = visual.model;
                Vec3 offset = renderPos.subtract(cameraPos);
                int light = minecraft.getEntityRenderDispatcher().getPackedLightCoords(entity, partial);
                // The pose stack starts at identity, so each model is placed by its offset from
                // the camera.
                minecraft.getEntityRenderDispatcher().render(entity, offset.x, offset.y, offset.z,
                        entity.getYRot(), partial, pose, buffers, light);
            }
            // Flushes the batched geometry while the pushed matrix is still applied.
            buffers.endBatch();
        } finally {
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Queues this snapshot's effects at end = position + velocity, the point expected one tick
     * later. The clock used is the same one emitting builds.
     */
    private static void prepare(ClientLevel level, Visual visual) {
        MathematicalMissilePayload.State s = visual.state;
        String typeName = s.type().getPath();
        MianbaoMissileFlightProfile flight = MianbaoMissileFlightProfile.of(typeName);
        boolean large = flight.large();
        double timer = switch (flight.timer()) {
            case "time" -> s.cruiseEngineAge();
            case "fadongji" -> s.groundEngineAge();
            default -> s.airEngineAge();
        };
        double clock = LandAttackMissileFlight.isTypePath(typeName)
                ? s.age() + 1 : timer + 1.0D;
        boolean observed = ClientWeaponViewState.observes(s.id());
        Vec3 end = s.position().add(s.velocity());
        // Laser sparks are queued only while the clock is at most 200.
        if (!observed && flight.laserSpark() && clock <= 200.0D) {
            schedule(level, visual, "countermeasuretrail_1", end, Vec3.ZERO,
                    visual.received + 2L);
        }
        // While the clock is between 10 and 20, large missiles get 8 puffs. Each uses a random
        // offset in [-0.8, 0.8) minus 0.99 of the velocity, scaled by 8 - i, so i = 0 is scaled by
        // 8 and i = 7 by 1.
        if (!observed && large && clock >= 10.0D && clock <= 20.0D) {
            for (int i = 0; i < 8; i++) {
                Vec3 offset = new Vec3(level.random.nextDouble() * 1.6D - 0.8D,
                        level.random.nextDouble() * 1.6D - 0.8D, level.random.nextDouble() * 1.6D - 0.8D);
                schedule(level, visual, "newsmoke_4", end,
                        offset.subtract(s.velocity().scale(0.99F))
                                .scale(8 - i), visual.received + 2L);
            }
        }
        // Nothing further is queued once the profile reports no smoke at this clock.
        if (!flight.smoke(clock)) return;
        if (!observed) {
            // Large missiles play at volume 10; pitch is random in [1.0, 1.5).
            float volume = large ? 10.0F : 1.0F;
            // Managed air-to-air missiles play their own engine sound.
            if (!AirToAirMissileFlight.managed(visual.model)) visual.sounds.add(new ScheduledSound(
                    "missile_engine_far", end, volume, 1.0F + level.random.nextFloat() * 0.5F,
                    visual.received + 2L));
            boolean ribbon = MianbaoMissileExhaust.ribbonEnabled(visual.model);
            // Emit from the rack-scaled trail origin.
            Vec3 trail = MianbaoRackScale.trailOrigin(visual.model, end, s.velocity());
            // Without ribbon exhaust, puffs are spread along the step, each delayed by its
            // fractional time so they appear in order during the next tick.
            if (!ribbon) {
                Vec3 smokeStart = s.velocity().scale(0.99F);
                int count = GuidedMissileFlight.smokeCount(smokeStart);
                for (int i = 0; i < count; i++) {
                    Vec3 particlePos = GuidedMissileFlight.smokePosition(trail, smokeStart, i);
                    double delay = GuidedMissileFlight.smokeTimeFraction(smokeStart, i);
                    schedule(level, visual, large ? "newsmoke_3" : "newsmoke_2", particlePos,
                            new Vec3((level.random.nextDouble() * 2 - 1) * 0.75,
                                    (level.random.nextDouble() * 2 - 1) * 0.75,
                                    (level.random.nextDouble() * 2 - 1) * 0.75),
                            visual.received + 1L + delay);
                }
            }
            // The flame trail is queued unless ribbon exhaust owns the flame; one type path gets
            // the smaller trail particle.
            if (!ribbon || !MianbaoMissileExhaust.ownsFlame(visual.model)) {
                schedule(level, visual, typeName.equals("antiairmissiletanshe")
                        ? "newrocketmissiletrailsmall" : "newrocketmissiletrail", trail, Vec3.ZERO, visual.received + 2L);
            }
        }
    }

    /**
     * play returns true as soon as its time is reached, even when the sound is not registered, so
     * a missing sound is dropped, not retried.
     */
    private record ScheduledSound(String path, Vec3 position, float volume, float pitch, double at) {
        boolean play(ClientLevel level, double time) {
            if (time < at) return false;
            Optional<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path));
            sound.ifPresent(event -> level.playLocalSound(position.x, position.y, position.z, event, SoundSource.NEUTRAL, volume, pitch, false));
            return true;
        }
    }

    /**
     * The particle is built through the engine's factory accessor and then wrapped instead of
     * being added directly. An unknown type, a type that is not ParticleOptions, or a null factory
     * result queues nothing. The wrapper goes into both the engine and visual.prepared so
     * cancelFuture can still reach it.
     */
    private static void schedule(ClientLevel level, Visual visual, String name, Vec3 pos, Vec3 velocity,
                                 double at) {
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", name)).orElse(null);
        if (!(type instanceof ParticleOptions options)) return;
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        Particle original = ((NativeMissileParticleFactory) engine).createFireControl$makeParticle(options, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
        if (original == null) return;
        if (visual.state.scale() != 1.0F) original.scale(visual.state.scale());
        ScheduledParticle particle = new ScheduledParticle(level, pos, original, at);
        visual.prepared.add(particle);
        engine.add(particle);
    }

    /**
     * Holds a built particle back until animationTick reaches at, delegating render type and
     * bounding box to it. started is set by the first tick or render at or after that time, and
     * from then on cancelFuture leaves it alone.
     */
    private static final class ScheduledParticle extends net.minecraft.client.particle.Particle {
        final Particle original;
        final double at;
        boolean started;

        ScheduledParticle(ClientLevel level, Vec3 pos, Particle original, double at) {
            super(level, pos.x, pos.y, pos.z);
            this.original = original;
            this.at = at;
        }

        void cancelFuture() {
            if (!started) {
                original.remove();
                remove();
            }
        }

        @Override public ParticleRenderType getRenderType() { return original.getRenderType(); }
        @Override public AABB getBoundingBox() { return original == null ? super.getBoundingBox() : original.getBoundingBox(); }

        /**
         * Before its time the wrapped particle is not ticked, so its lifetime does not run down
         * early; the wrapper removes itself once the wrapped particle dies.
         */
        public void tick() {
            if (animationTick < at) return;
            started = true;
            original.tick();
            if (!original.isAlive()) remove();
        }

        // Draws the wrapped particle once its scheduled time has been reached.
        public void render(VertexConsumer buffer, net.minecraft.client.Camera camera, float partial) {
            // Uses fractional time, so a particle whose at falls mid-tick can start drawing before
            // its first tick.
            double localTick = animationTick + partial;
            if (localTick < at || !original.isAlive()) return;
            started = true;
            original.render(buffer, camera, partial);
        }
    }

    /**
     * True only when all three components are finite, which excludes NaN and infinities.
     */
    private static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }
    private MathematicalMissileVisuals() {}
}
