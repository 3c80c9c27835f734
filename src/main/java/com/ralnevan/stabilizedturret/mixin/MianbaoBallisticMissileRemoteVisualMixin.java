/*
 * Changes how a third-party ballistic missile entity ticks, reports docking and picks its render
 * rotation, using head injections that each fall back to the target method when their condition
 * fails. A docked missile that the compat helper recognises as a DF-26 is placed along its launch
 * rail each tick, at a distance worked out from its launch age. Entities flagged with the
 * remote-visual key are treated as display proxies: their client ticks are skipped, they never
 * report as docked, and they face along a synced rotation or their velocity. With require = 0, an
 * injection whose method is absent is skipped without error.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.entity.BallisticMissileEntity", remap = false, priority = 2000)
public abstract class MianbaoBallisticMissileRemoteVisualMixin {
    /**
     * Persistent-data boolean read by three injections here; the countermeasure trail mixin checks
     * the same literal, so a rename must change both.
     */
    private static final String REMOTE_VISUAL_TAG = "CreateFireControlRemoteVisual";

    // Slides a docked DF-26 along its launch rail; once the full rail length is
    // reached the server detaches it.
    @Inject(method = "tickDocked", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$tickDf26Rail(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Missiles that are not DF-26 return before cancel, so the target's own tickDocked runs
        // for them unchanged.
        if (!MianbaoBallisticMissileCompat.isDf26(self)) return;
        Vec3 base = MianbaoBallisticMissileCompat.mountedWorldPosition(self);
        Quaternionf pose = MianbaoBallisticMissileCompat.renderRotation(self);
        // If the mount position or rotation is missing, nothing is moved, but the target tick is
        // still cancelled below.
        if (base != null && pose != null) {
            // The missile's local +Y axis, rotated into world space, is the rail direction;
            // orientRemoteProxy also treats +Y as the nose.
            Vector3f local = pose.transform(new Vector3f(0.0F, 1.0F, 0.0F));
            final Vec3 axis = new Vec3(local.x, local.y, local.z).normalize();
            double distance = createFireControl$railDistance(
                    MianbaoBallisticMissileCompat.launchAge(self));
            // Position is rebuilt from the mount every tick instead of being added to last tick's
            // position, so the rail distance is absolute and no drift builds up.
            Vec3 position = base.add(axis.scale(distance));
            self.setPos(position.x, position.y, position.z);
            // Zero velocity and noPhysics stop movement or collision from pushing the missile off
            // the computed rail point.
            self.setDeltaMovement(Vec3.ZERO);
            self.noPhysics = true;
            // Detach happens on the server only, and only once railDistance has returned its 5.5
            // cap, which first occurs at launch age 84.
            if (!self.level().isClientSide() && distance >= 5.5) {
                MianbaoBallisticMissileCompat.detachDf26(self);
            }
        }
        ci.cancel();
    }

    /**
     * Ages up to 32 give 0; age 33 adds 0.00012 (elapsed 1); by age 83 the quadratic sum is about
     * 5.46; age 84 adds 0.3245 to reach about 5.79, which is clamped to 5.5.
     */
    private static double createFireControl$railDistance(int entityAge) {
        double total = 0.0;
        // Accumulates the per-tick rail speed for ages 33..160, capped at 5.5 blocks.
        for (int age = 33; age <= Math.min(entityAge, 160); ++age) {
            double elapsed = age - 32.0;
            double a = Math.min(0.36, 0.00012 * elapsed * elapsed);
            total += a;
        }
        return Math.min(5.5, total);
    }

    // Remote visual proxies do not run their own tick logic on the client.
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$freezeRemoteProxy(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Only the client is frozen; the server still runs the proxy's tick.
        if (!self.level().isClientSide()) return;
        if (!self.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)) return;
        ci.cancel();
    }

    // Remote visual proxies always report themselves as detached.
    @Inject(method = "isDocked", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$markProxyDetached(
            CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Unlike the tick freeze, this applies on both sides, so server code also sees proxies as
        // detached.
        if (self.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)) cir.setReturnValue(false);
    }

    // Uses the synchronized rotation of a remote proxy when available, otherwise
    // points the missile along its velocity.
    @Inject(method = "renderRotation", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$orientRemoteProxy(
            CallbackInfoReturnable<Quaternionf> cir) {
        Entity self = (Entity) (Object) this;
        // Untagged missiles fall through to the target's own renderRotation.
        if (!self.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)) return;
        Quaternionf pose = MianbaoBallisticMissileCompat.remoteRenderRotation(self);
        if (pose != null) {
            cir.setReturnValue(pose);
            return;
        }
        Vec3 velocity = self.getDeltaMovement();
        // Below a squared speed of 1e-8 (0.0001 blocks per tick) no direction is taken, and the
        // target method supplies the rotation.
        if (velocity.lengthSqr() < 1.0E-8) return;
        velocity = velocity.normalize();
        // The rotation turns the model's +Y axis onto the unit velocity, so a proxy without synced
        // pose points where it is flying.
        cir.setReturnValue(new Quaternionf().rotationTo(
                new Vector3f(0.0F, 1.0F, 0.0F),
                new Vector3f((float) velocity.x, (float) velocity.y,
                        (float) velocity.z)));
    }
}
