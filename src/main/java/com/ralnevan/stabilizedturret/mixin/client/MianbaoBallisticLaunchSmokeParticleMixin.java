/*
 * Enlarges launch smoke particles created while DF-26 scaling is active, and changes how the
 * flight-smoke kind grows. The constructor hook reads the scaling flag once and stores it on the
 * particle, so both tick hooks act on the value seen at creation. Kind 2 is resized to a fixed
 * radius and every other kind is multiplied by 4.5. In each case initialSize is updated to match,
 * and the tick hook later reads it. For kind 2 the tick hook then overwrites the quad size with an
 * age-based curve.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.Df26BallisticMissileVisuals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.client.particle.BallisticLaunchSmokeParticle",
        remap = false, priority = 2_000)
public abstract class MianbaoBallisticLaunchSmokeParticleMixin {
    /**
     * Mutable so the constructor hook can rewrite the start size after resizing the quad.
     */
    @Shadow @Final @Mutable private float initialSize;
    @Shadow @Final private int kind;
    @Unique private boolean createFireControl$df26Particle;

    @Inject(method = "<init>", at = @At("RETURN"), require = 1)
    private void createFireControl$scaleDf26Particle(ClientLevel level, double x, double y, double z,
                                                     double velocityX, double velocityY, double velocityZ,
                                                     SpriteSet sprites, int kind, CallbackInfo ci) {
        // Stored per particle so the tick hooks depend on the state at creation rather than on the
        // global flag's later value.
        createFireControl$df26Particle = Df26BallisticMissileVisuals.scalingParticles();
        if (!createFireControl$df26Particle) {
            return;
        }

        if (kind == 2) {
            // Normalise every flight-smoke instance to a fixed 1.5-block radius.
            float targetRadius = 1.5F;
            // A start size at or near zero would make the division blow up, so the quad is then
            // left at scale 1 while initialSize is still set to 1.5. Example: initialSize 0.5
            // gives scale 3.0.
            float scale = initialSize <= 1.0E-6F
                    ? 1.0F
                    : targetRadius / initialSize;
            ((SingleQuadParticle) (Object) this).scale(scale);
            // Later age-based growth in the tick hook starts from this 1.5 value.
            initialSize = targetRadius;
        } else if (kind == 0) {
            // Kind 0 and every other kind get the same 4.5 factor, and initialSize is scaled with
            // the quad so the two stay proportional.
            float scale = 4.5F;
            ((SingleQuadParticle) (Object) this).scale(scale);
            initialSize *= scale;
        } else {
            ((SingleQuadParticle) (Object) this).scale(4.5F);
            initialSize *= 4.5F;
        }
    }

    @Inject(method = "tick()V", at = @At("RETURN"), require = 1)
    private void createFireControl$growFlightSmoke(CallbackInfo ci) {
        // Only flight smoke (kind 2) created during a scaling window is reshaped; all other
        // particles keep the native tick result.
        if (!createFireControl$df26Particle || kind != 2) return;
        ParticleAccessor particle = (ParticleAccessor) this;
        SingleQuadParticleAccessor quad = (SingleQuadParticleAccessor) this;
        int age = particle.createFireControl$getAge();
        int lifetime = particle.createFireControl$getLifetime();
        // A lifetime of zero or less counts as fully aged, which avoids dividing by zero.
        float lifetimeProgress = lifetime <= 0 ? 1.0F : (float) age / lifetime;
        // Replace the lifetime-based growth with an age-based one capped at three times the start size.
        float nativeSize = initialSize * (1.0F + 0.7F * lifetimeProgress);
        // Example: with initialSize 1.5, age 40 gives 1.5 * 2 = 3.0, and from age 80 on the size
        // stays at 4.5. The native estimate serves only as a guard, and when it is near zero the
        // quad is left untouched.
        float desiredSize = initialSize * Math.min(3.0F, 1.0F + age / 40.0F);
        if (nativeSize > 1.0E-6F) {
            quad.createFireControl$setQuadSize(desiredSize);
        }
    }

    // Raise the native 1.6 growth cap only for particles spawned during a DF-26 launch.
    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 1.6F), require = 0)
    private float createFireControl$doubleGroundCloudMaximum(float nativeGrowth) {
        // Because the flag is per particle, only particles created in a scaling window get the 4.2
        // cap. With require = 0, the mixin still applies if the constant is absent.
        return createFireControl$df26Particle ? 4.2F : nativeGrowth;
    }
}
