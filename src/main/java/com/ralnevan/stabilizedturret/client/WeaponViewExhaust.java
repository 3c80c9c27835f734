/*
 * Draws the exhaust of the missile watched through the weapon view, using the other mod's particle
 * types but keeping the created particles in its own list instead of the engine's particle
 * manager, so it ticks, batches and draws them itself. renderFrame decides per frame whether the
 * model emits, measures the nozzle from the rendered model, and at most once per animation tick
 * spawns smoke along the path plus a flame at the nozzle. Particles from the latest emission of
 * the observed missile are moved every frame onto the live weapon position; beginObservation,
 * endObservation and a change of client level cut that link through the shared session counter.
 * tick and renderParticles advance and draw the list, and requiredFarDistance reports how far the
 * view must reach to show it.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.GuidedMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodCompat;
import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.ralnevan.stabilizedturret.mixin.client.NativeMissileParticleFactory;
import com.ralnevan.stabilizedturret.mixin.client.ParticleAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

final class WeaponViewExhaust {
    private static final ArrayDeque<NativeParticle> SMOKE = new ArrayDeque<>();
    /**
     * Every wrapped particle this class owns, oldest first; renderFrame caps it at 8192 by
     * evicting from the front.
     */
    private static final ArrayDeque<NativeParticle> ACTIVE = new ArrayDeque<>();
    private static NativeParticle flame;
    /**
     * Animation tick of the latest emission; Long.MIN_VALUE means none yet, so the next
     * renderFrame that gets this far always emits.
     */
    private static long emissionTick = Long.MIN_VALUE;
    /**
     * Offset from the missile position to its nozzle, refreshed by renderFrame and read by
     * nozzle(), including by following particles when they compute their anchor; the default sits
     * 0.65 back along -z.
     */
    private static Vec3 nozzleOffset = new Vec3(0.0, 0.0, -0.65);
    private static ClientLevel trackedLevel;
    /**
     * Particles copy observedId and session at creation and follow the nozzle only while both
     * still match the current values.
     */
    private static UUID observedId;
    private static long session;

    static void beginObservation(UUID id) {
        // Ending first detaches the previous missile's particles and bumps the session, so nothing
        // spawned for the old missile attaches to the new one.
        ensureLevel();
        endObservation();
        observedId = id;
    }

    static void endObservation() {
        // Detaching runs before observedId and session change because follows() compares against
        // them; a still-following particle is thereby pinned where it was last drawn.
        for (NativeParticle particle : ACTIVE) {
            particle.detach();
        }
        observedId = null;
        session++;
        emissionTick = Long.MIN_VALUE;
        flame = null;
    }

    private static void ensureLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        // Compared by identity; a new or null level removes every particle and resets the state,
        // so particles never outlive the level they were made in.
        if (level == trackedLevel) {
            return;
        }
        clear();
        trackedLevel = level;
    }

    static void renderFrame(Entity model, Vec3 position, Vec3 velocity) {
        ensureLevel();
        boolean rocket = MianbaoRocketPodCompat.isRocket(model);
        if (!MianbaoAirDefenseCompat.isAnyFireControlMissile(model) && !rocket) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // A squared length below 1e-8 means a speed under 1e-4, too small to orient the exhaust.
        if (level == null || velocity.lengthSqr() < 1.0e-8) {
            return;
        }
        boolean ribbonExhaust = MianbaoMissileExhaust.ribbonEnabled(model);
        ACTIVE.removeIf(p -> !p.isAlive());
        SMOKE.removeIf(p -> !p.isAlive());
        // For rockets with ribbon exhaust the virtual rocket visuals decide; otherwise
        // rocketEmission is null and the missile emits unless the mathematical visuals give an
        // explicit false (null counts as emitting) or the missile settings say no.
        Boolean rocketEmission = rocket && ribbonExhaust
                ? VirtualRocketVisuals.emitting(model.getUUID(), level.getGameTime()) : null;
        boolean emitting = rocketEmission != null
                ? rocketEmission : !Boolean.FALSE.equals(MathematicalMissileVisuals.emitting(model.getUUID()))
                && MissileSettings.emitting(model);
        // Air-to-air missiles emit only while their flight is managed.
        if (MianbaoAircraftCompat.isAirToAir(MianbaoAircraftCompat.typeOf(model))
                && !AirToAirMissileFlight.managed(model)) {
            emitting = false;
        }
        // The ribbon is fed even when not emitting; a true result means the ribbon draws the
        // smoke, so the particle smoke below is skipped.
        boolean ribbonSmoke = ribbonExhaust && MianbaoMissileExhaust.submit(
                model, model.getUUID(), position, position, velocity, emitting);
        // When the ribbon also owns the flame, particles have nothing left to draw.
        if (!emitting || ribbonSmoke && MianbaoMissileExhaust.ownsFlame(model)) {
            return;
        }
        // The nozzle is remeasured every frame, before the once-per-tick check, so attached
        // particles track the current pose.
        nozzleOffset = sampleNozzle(model);
        if (emissionTick == ClientWeaponViewState.animationTick()) {
            return;
        }
        emissionTick = ClientWeaponViewState.animationTick();
        Vec3 nozzle = nozzle(position);
        float scale = MianbaoRackScale.get(model);
        if (!ribbonSmoke) {
            // Each puff keeps offset = point minus nozzle, so while it follows it stays at the
            // same place relative to the moving nozzle.
            Vec3 smokeVelocity = velocity.scale(0.99f);
            for (int count = GuidedMissileFlight.smokeCount(smokeVelocity), index = 0; index < count; index++) {
                Vec3 point = GuidedMissileFlight.smokePosition(nozzle, smokeVelocity, index);
                // Each drift component is uniform in [-0.75, 0.75).
                Vec3 drift = new Vec3(
                        (level.random.nextDouble() * 2.0 - 1.0) * 0.75,
                        (level.random.nextDouble() * 2.0 - 1.0) * 0.75,
                        (level.random.nextDouble() * 2.0 - 1.0) * 0.75);
                NativeParticle smoke = spawn(
                        level, "newsmoke_2", point, drift, point.subtract(nozzle), scale);
                if (smoke != null) {
                    SMOKE.addLast(smoke);
                }
            }
        }
        // Ordinary air-defense types get the small trail, rockets the rocket trail, every other
        // missile the standard trail.
        String flameType = OrdinaryAirDefenseGuidance.isOrdinaryType(model.getType())
                ? "newrocketmissiletrailsmall"
                : rocket ? "rocketmissiletrail_3" : "newrocketmissiletrail";
        // The flame sits exactly on the nozzle, with no motion and no offset.
        flame = spawn(level, flameType, nozzle, Vec3.ZERO, Vec3.ZERO, scale);
        while (ACTIVE.size() > 8192) {
            // Removing the evicted wrapper also removes its original particle.
            ACTIVE.removeFirst().remove();
        }
    }

    static Vec3 nozzle(Vec3 position) {
        return position.add(nozzleOffset);
    }

    /**
     * Renders the model once into a NozzleProbe at the rack scale under an otherwise identity
     * pose, so captured vertices are offsets from the entity position. The result is the average
     * of the rearmost vertices moved a further 0.04*scale back along the axis; with no vertices it
     * falls back to 0.65*scale behind, e.g. scale 2 gives 1.3 behind. The real delta movement is
     * restored in finally even if rendering throws.
     */
    static Vec3 sampleNozzle(Entity model) {
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 movement = model.getDeltaMovement();
        Vec3 poseMotion = MathematicalMissileVisuals.rendererMotion(model, partial, movement);
        Vec3 axis = poseMotion.normalize();
        NozzleProbe probe = new NozzleProbe(axis);
        EntityRenderer<? super Entity> renderer = Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(model);
        float scale = MianbaoRackScale.get(model);
        PoseStack poses = new PoseStack();
        poses.scale(scale, scale, scale);
        // The renderer orients the model from its motion, so render once with the visual motion
        model.setDeltaMovement(poseMotion);
        try {
            // Every render type maps to the same probe, so all of the model's geometry is
            // measured.
            renderer.render(model, model.getYRot(), partial, poses,
                    type -> probe, 0x00F000F0);
        } finally {
            model.setDeltaMovement(movement);
        }
        return probe.count == 0 ? axis.scale(-0.65 * scale)
                : probe.sum.scale(1.0 / probe.count).subtract(axis.scale(0.04 * scale));
    }

    // Collects the rearmost vertices along the flight axis to locate the nozzle
    private static final class NozzleProbe implements VertexConsumer {
        final Vec3 axis;
        double rear = Double.POSITIVE_INFINITY;
        Vec3 sum = Vec3.ZERO;
        int count;

        NozzleProbe(Vec3 axis) {
            this.axis = axis;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vec3 point = new Vec3(x, y, z);
            // Depth is the projection on the flight axis, so a smaller value lies further back.
            double depth = point.dot(axis);
            // A vertex more than 1e-3 behind the current rear restarts the average and one within
            // 1e-3 joins it; depths -0.5, -0.5005, -0.7 give count 1, then 2, then a reset to 1 at
            // -0.7. rear does not move when a vertex joins, so the band stays centred on the
            // vertex that opened it.
            if (depth < rear - 1.0e-3) {
                rear = depth;
                sum = point;
                count = 1;
            } else if (Math.abs(depth - rear) <= 1.0e-3) {
                sum = sum.add(point);
                count++;
            }
            return this;
        }

        /**
         * Only positions matter; every other vertex attribute is ignored.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /**
     * Looks up the type in the mianbaos_modernwarfare namespace and builds the particle through
     * the particle engine's factory accessor without registering it there. Returns null when the
     * type is missing, is not its own ParticleOptions, or the factory yields nothing; otherwise
     * the wrapper is appended to ACTIVE.
     */
    private static NativeParticle spawn(ClientLevel level, String path, Vec3 point, Vec3 motion, Vec3 offset, float scale) {
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path)).orElse(null);
        if (!(type instanceof ParticleOptions options)) {
            return null;
        }
        Particle original = ((NativeMissileParticleFactory) Minecraft.getInstance().particleEngine)
                .createFireControl$makeParticle(options, point.x, point.y, point.z, motion.x, motion.y, motion.z);
        if (original == null) {
            return null;
        }
        // Scaling is skipped at 1 so unscaled racks leave the particle as the factory made it.
        if (scale != 1.0f) {
            original.scale(scale);
        }
        NativeParticle particle = new NativeParticle(level, original, point, offset);
        ACTIVE.addLast(particle);
        return particle;
    }

    static void tick() {
        ensureLevel();
        // Skipping while paused freezes the exhaust with the game; a wrapper dies as soon as its
        // original does.
        if (Minecraft.getInstance().isPaused()) {
            return;
        }
        for (NativeParticle particle : ACTIVE) {
            if (particle.isAlive()) {
                particle.tick();
            }
        }
        ACTIVE.removeIf(p -> !p.isAlive());
        SMOKE.removeIf(p -> !p.isAlive());
    }

    static void renderParticles(RenderLevelStageEvent event) {
        ensureLevel();
        if (ACTIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Matrix4fStack matrix = RenderSystem.getModelViewStack();
        // Draws under the render stage's model-view matrix; the previous one is pushed here and
        // popped in finally.
        matrix.pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.enableDepthTest();
        try {
            // Groups live particles by render type in first-seen order so each type begins and
            // uploads a single buffer.
            LinkedHashMap<ParticleRenderType, List<NativeParticle>> batches = new LinkedHashMap<>();
            for (NativeParticle particle : ACTIVE) {
                if (particle.isAlive()) {
                    batches.computeIfAbsent(particle.getRenderType(), ignored -> new ArrayList<>())
                            .add(particle);
                }
            }
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
            for (Map.Entry<ParticleRenderType, List<NativeParticle>> entry : batches.entrySet()) {
                RenderSystem.setShader(GameRenderer::getParticleShader);
                BufferBuilder vertices = entry.getKey()
                        .begin(Tesselator.getInstance(), mc.getTextureManager());
                // A null buffer from begin skips that whole batch.
                if (vertices == null) {
                    continue;
                }
                for (NativeParticle particle : entry.getValue()) {
                    particle.render(vertices, event.getCamera(), partial);
                }
                MeshData mesh = vertices.build();
                // A null mesh, as when a batch wrote no vertices, draws nothing.
                if (mesh != null) {
                    BufferUploader.drawWithShader(mesh);
                }
            }
        } finally {
            // Depth writes, blending, lighting and the matrix are restored even when a particle
            // throws.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            mc.gameRenderer.lightTexture().turnOffLightLayer();
            matrix.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    static void clear() {
        // Removes each original along with its wrapper, then resets emission and observation and
        // bumps the session.
        ACTIVE.forEach(Particle::remove);
        ACTIVE.clear();
        SMOKE.clear();
        flame = null;
        emissionTick = Long.MIN_VALUE;
        observedId = null;
        session++;
    }

    /**
     * Wraps a particle made outside the engine, forwarding tick, render type, render and removal
     * to it, and pins it to the nozzle while follows() holds. It records the observed missile, the
     * session and the animation tick at creation.
     */
    private static final class NativeParticle extends Particle {
        final Particle original;
        final long bornAt;
        final Vec3 offset;
        final UUID missileId;
        final long observationSession;
        boolean detached;

        NativeParticle(ClientLevel level, Particle original, Vec3 point, Vec3 offset) {
            super(level, point.x, point.y, point.z);
            this.original = original;
            this.offset = offset;
            this.bornAt = ClientWeaponViewState.animationTick();
            this.missileId = observedId;
            this.observationSession = session;
        }

        // Only particles from the latest emission of the observed missile stay attached to the nozzle
        private boolean follows() {
            // The tick clause keeps a particle attached only for its birth tick and the next; born
            // at 40, it follows during 40 and 41 and stays where it is from 42. A newer emission
            // releases it at once, since bornAt no longer equals emissionTick.
            return !detached && observationSession == session && Objects.equals(missileId, observedId)
                    && ClientWeaponViewState.observes(missileId) && bornAt == emissionTick
                    && ClientWeaponViewState.animationTick() <= bornAt + 1;
        }

        /**
         * Pins a still-following particle where it would be drawn now, then stops it following for
         * good.
         */
        void detach() {
            if (follows()) {
                place(anchor(Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(true)));
            }
            detached = true;
        }

        private void place(Vec3 point) {
            // Setting the previous position too keeps interpolation from streaking from the old
            // spot to the anchor.
            original.setPos(point.x, point.y, point.z);
            ParticleAccessor state = (ParticleAccessor) original;
            state.createFireControl$setXo(point.x);
            state.createFireControl$setYo(point.y);
            state.createFireControl$setZo(point.z);
        }

        private Vec3 anchor(float partial) {
            return nozzle(ClientWeaponViewState.weaponPosition(partial)).add(offset);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return original.getRenderType();
        }

        @Override
        public AABB getBoundingBox() {
            // original is still null if the super constructor asks for the box before the field is
            // assigned.
            if (original == null) {
                return super.getBoundingBox();
            }
            // A following particle reports a box inflated by 4 around its live anchor, since the
            // original's position is updated only when it is drawn.
            return follows()
                    ? new AABB(
                    anchor(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)),
                    anchor(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true))).inflate(4.0)
                    : original.getBoundingBox();
        }

        @Override
        public void tick() {
            original.tick();
            // The wrapper dies together with its original.
            if (!original.isAlive()) {
                remove();
            }
        }

        @Override
        public void render(VertexConsumer vertices, Camera camera, float partial) {
            // Following particles are moved to the anchor for this partial tick before drawing.
            if (follows()) {
                place(anchor(partial));
            }
            original.render(vertices, camera, partial);
        }

        @Override
        public void remove() {
            // Removing the wrapper also removes the original, so eviction and clear end both.
            super.remove();
            if (original != null) {
                original.remove();
            }
        }
    }

    /**
     * Returns 0 after a level change or with nothing active. Otherwise, among live particles ahead
     * of the camera (positive dot with the look vector) and within 20000 blocks, takes the largest
     * distance plus a 256 margin; a puff 1000 away in front gives 1256, one behind counts for
     * nothing.
     */
    static float requiredFarDistance() {
        if (trackedLevel == null || trackedLevel != Minecraft.getInstance().level || ACTIVE.isEmpty()) {
            return 0.0f;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 origin = camera.getPosition();
        Vec3 forward = new Vec3(camera.getLookVector());
        double far = 0.0;
        for (NativeParticle particle : ACTIVE) {
            if (!particle.isAlive()) {
                continue;
            }
            Vec3 relative = particle.original.getPos().subtract(origin);
            double distance = relative.length();
            if (relative.dot(forward) > 0.0 && distance <= 20_000.0) {
                far = Math.max(far, distance + 256.0);
            }
        }
        return (float) far;
    }

    private WeaponViewExhaust() {
    }
}
