/*
 * Keeps client-side proxy entities for bombs described by server flight payloads, and draws them
 * each frame. accept() checks each bomb state, creates or reuses a proxy keyed by the state's
 * UUID, rebuilds its flight simulation from the snapshot and runs it forward up to five ticks.
 * tick() steps every flight up to the current game time, feeds the result into the render
 * interpolation, and drops bombs once their age reaches 1200. render() places each proxy at its
 * interpolated position and heading and draws it after the level. All three share the ACTIVE map,
 * which is emptied whenever the client level object changes.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBombBallistics;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;
import com.ralnevan.stabilizedturret.content.controller.VirtualBombFlight;
import com.ralnevan.stabilizedturret.network.BombFlightPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid="create_fire_control", value=Dist.CLIENT)
public final class VirtualBombVisuals {
    /**
     * Keyed by the bomb UUID sent in the payload; accept() refuses to create more than 256
     * entries.
     */
    private static final Map<java.util.UUID,Visual> ACTIVE = new HashMap<>();
    private static ClientLevel trackedLevel;
    /**
     * Proxy ids count down from -3,000,000, so each new proxy gets a fresh negative id.
     */
    private static int nextId = -3_000_000;

    private VirtualBombVisuals() {}

    public static void accept(BombFlightPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // A payload for a dimension other than the current level's is ignored as a whole, removals
        // included.
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        ensureLevel(level);
        // Removals run before updates, so a removed id that also appears in bombs() gets a fresh
        // proxy.
        for (var id : payload.removed()) { var v=ACTIVE.remove(id); if(v!=null) v.proxy.discard(); }
        for (var state : payload.bombs()) {
            // A state with a null weapon, a non-finite vector or an age outside 0..1199 is
            // skipped, and any existing visual for it is left untouched.
            if (state.weapon()==null || !MianbaoBombBallistics.finite(state.position()) || !MianbaoBombBallistics.finite(state.velocity())
                    || !MianbaoBombBallistics.finite(state.target()) || state.lasers().stream().anyMatch(v->!MianbaoBombBallistics.finite(v))
                    || state.age()<0 || state.age()>=1200) continue;
            var visual = ACTIVE.get(state.id());
            if (visual==null) {
                // At the 256 cap only new bombs are dropped; existing visuals still update.
                if (ACTIVE.size()>=256) continue;
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(state.entityType()).orElse(null);
                // An unknown type id or a null result from create() skips the bomb until a later
                // payload.
                Entity proxy = type==null?null:type.create(level);
                if (proxy==null) continue;
                // The proxy is made inert (no physics, no gravity, silent) and tagged in its
                // persistent data.
                proxy.setId(nextId--); proxy.setUUID(state.id()); proxy.noPhysics=true; proxy.setNoGravity(true);
                proxy.setSilent(true); proxy.getPersistentData().putBoolean("CreateFireControlRemoteVisual", true);
                visual = new Visual(proxy); ACTIVE.put(state.id(), visual);
            }
            // A snapshot no newer than the last one applied is ignored, so packets arriving out of
            // order cannot move a bomb backwards.
            if (payload.serverTick()<=visual.snapshotTick) continue;
            visual.snapshotTick = payload.serverTick();
            MianbaoRackScale.apply(visual.proxy, state.scale()); visual.state=state;
            visual.flight = new VirtualBombFlight(state.weapon(), state.position(), state.velocity(), state.age());
            visual.updated=level.getGameTime();
            // Catch up on the ticks that passed since the server snapshot.
            int delay = (int)Mth.clamp(level.getGameTime()-payload.serverTick(), 0, 5);
            for (int i=0;i<delay;i++) visual.advance();
            // The interpolation is initialized only once per visual; later snapshots reach it
            // through tick().
            if (!visual.render.initialized()) { visual.render.initialize(visual.flight.position(), visual.flight.velocity()); visual.displayedTick=level.getGameTime(); }
        }
    }

    /**
     * Compares by reference, so any new ClientLevel instance, or null, discards every proxy.
     */
    private static void ensureLevel(ClientLevel level) { if (trackedLevel!=level) { ACTIVE.values().forEach(v->v.proxy.discard()); ACTIVE.clear(); trackedLevel=level; } }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level; ensureLevel(level); if (level==null) return;
        var iterator=ACTIVE.values().iterator();
        while(iterator.hasNext()) {
            Visual v=iterator.next();
            // `updated` is the last game tick simulated; the flight advances one step per elapsed
            // tick and stops at age 1200.
            while(v.updated<level.getGameTime() && v.flight.age()<1200) { v.advance(); v.updated++; }
            // The interpolation advances at most once per game tick, whatever the number of flight
            // steps.
            if(v.displayedTick<level.getGameTime()) { v.render.advance(v.flight.position(),v.flight.velocity()); v.displayedTick=level.getGameTime(); }
            // Removal goes through the iterator because the map is being iterated.
            if (v.flight.age()>=1200) { v.proxy.discard(); iterator.remove(); }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc=Minecraft.getInstance(); if (mc.level==null || ACTIVE.isEmpty()) return;
        // The model-view stack is reset to identity because the pose already carries the event's
        // model-view matrix; the finally block restores it.
        var stack=RenderSystem.getModelViewStack(); stack.pushMatrix().identity(); RenderSystem.applyModelViewMatrix();
        try {
            PoseStack pose = new PoseStack(); pose.mulPose(event.getModelViewMatrix());
            MultiBufferSource.BufferSource buffers=mc.renderBuffers().bufferSource();
            Vec3 camera=event.getCamera().getPosition(); float partial=event.getPartialTick().getGameTimeDeltaPartialTick(true);
            List<Visual> visible = new ArrayList<>(ACTIVE.values());
            // Sorting by entity type id keeps proxies of the same type next to each other in draw
            // order.
            visible.sort(Comparator.comparing(v -> v.state.entityType().toString()));
            for(var v:visible) {
                // 400,000,000 is 20,000 squared, so bombs farther than 20,000 blocks from the
                // camera are skipped.
                Vec3 velocity=v.render.velocity(partial), world=v.render.position(partial); if(world.distanceToSqr(camera)>400_000_000D) continue;
                // Velocity (0,-1,1) gives yaw atan2(0,1)=0° and pitch atan2(-1,1)=-45°.
                float yaw=(float)Math.toDegrees(Math.atan2(velocity.x,velocity.z)), pitch=(float)Math.toDegrees(Math.atan2(velocity.y,velocity.horizontalDistance()));
                v.proxy.setPos(world); v.proxy.setDeltaMovement(velocity); v.proxy.tickCount=v.flight.age();
                // Current and previous rotations are set to the same value, so the renderer's tick
                // blending has nothing to interpolate between.
                v.proxy.setYRot(yaw); v.proxy.yRotO=yaw; v.proxy.setXRot(pitch); v.proxy.xRotO=pitch;
                Vec3 relative=world.subtract(camera);
                // 0xF000F0 is the packed full-brightness light value, so bombs render lit
                // regardless of their surroundings.
                mc.getEntityRenderDispatcher().render(v.proxy, relative.x, relative.y, relative.z, yaw, partial, pose, buffers, 0xF000F0);
            }
            // Flushes the buffered draws before the model-view stack is popped.
            buffers.endBatch();
        } finally { stack.popMatrix(); RenderSystem.applyModelViewMatrix(); }
    }

    private static final class Visual {
        final Entity proxy; BombFlightPayload.State state; VirtualBombFlight flight; long updated;
        long snapshotTick=Long.MIN_VALUE;
        long displayedTick=Long.MIN_VALUE; final BombRenderInterpolation render = new BombRenderInterpolation();
        Visual(Entity proxy) { this.proxy=proxy; }
        /**
         * Each step uses the latest state's coordinates, target, lasers and water flag.
         */
        void advance() { flight.advance(state.coordinates(), state.target(), state.lasers(), state.water()); }
    }
}
