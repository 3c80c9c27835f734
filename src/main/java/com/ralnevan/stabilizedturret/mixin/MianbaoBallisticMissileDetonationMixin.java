/*
 * Hooks the ballistic missile's detonation to add effects in world coordinates before the native
 * explosion. On the server, it first checks a very short segment through the impact point for a
 * block contact and, if one is found, runs aircraft hit effects. For missiles carrying the owner
 * tag, it records the impact with ballistic guidance and broadcasts a detonation visual once. If
 * the impact counts as visual-only, the missile is removed and the native detonation is cancelled.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.AircraftHitEffects;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileEffects;
import com.ralnevan.stabilizedturret.content.controller.SableMissileFuze;
import com.ralnevan.stabilizedturret.content.display.BallisticMissileGuidance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
    targets = "net.mcreator.myfirstmod.entity.BallisticMissileEntity",
    remap = false,
    priority = 2000
)
public abstract class MianbaoBallisticMissileDetonationMixin {
    private static final String OWNER_TAG = "CreateFireControlBallisticOwner";
    /**
     * Persistent flag that makes the relay run at most once per missile.
     */
    private static final String VISUAL_SENT_TAG =
        "CreateFireControlBallisticDetonationVisualSent";

    @Inject(
        method = "detonateAt",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void createFireControl$relayRemoteBallisticVisual(
        Vec3 rawImpact,
        CallbackInfo ci
    ) {
        Entity missile = (Entity)(Object)this;
        // Client calls, repeat calls after the flag is set, and null impacts all fall through to
        // the native detonation.
        if (missile.level().isClientSide()
            || missile.getPersistentData().getBoolean(VISUAL_SENT_TAG)
            || rawImpact == null) {
            return;
        }

        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root == null) {
            return;
        }
        // The raw impact point is converted to world space, the same space as the root level used
        // for every check below.
        Vec3 impact = MianbaoMissileCompat.getWorldPosition(missile, rawImpact);

        if (FireControlSettings.airToAirHitEffectEnabled()) {
            // Builds a 0.01-block step along the direction from the missile to the impact. If both
            // points coincide, normalising gives a zero vector and the check is skipped.
            Vec3 tangent = impact.subtract(MianbaoMissileCompat.getWorldPosition(missile))
                .normalize().scale(0.01);
            if (tangent.lengthSqr() > 0.0) {
                // Checks the 0.02-block segment centred on the impact for a block; a hit passes
                // its sub-level id to the aircraft hit effects.
                SableMissileFuze.Contact blockContact =
                    SableMissileFuze.firstBlockContact(
                        root,
                        impact.subtract(tangent),
                        impact.add(tangent)
                    );
                if (blockContact != null) {
                    AircraftHitEffects.beforeExplosion(
                        root,
                        missile,
                        blockContact.subLevelId()
                    );
                }
            }
        }

        // Missiles without the owner tag get no visual relay and always detonate natively.
        if (!missile.getPersistentData().getBoolean(OWNER_TAG)) {
            return;
        }

        BallisticMissileGuidance.noteNativeImpact(missile, impact);
        // The flag is set before broadcasting so that any later call returns early.
        missile.getPersistentData().putBoolean(VISUAL_SENT_TAG, true);
        boolean visualOnly = MianbaoMissileCompat.visualOnlyImpact(root, impact);
        // The last argument is true only when the impact is not visual-only.
        MianbaoMissileEffects.broadcastDetonationVisual(
            root,
            impact,
            (byte)4,
            root.getRandom().nextLong(),
            !visualOnly
        );
        // A visual-only impact removes the missile and cancels the native detonation; otherwise
        // the native detonation proceeds.
        if (visualOnly) {
            missile.discard();
            ci.cancel();
        }
    }
}
