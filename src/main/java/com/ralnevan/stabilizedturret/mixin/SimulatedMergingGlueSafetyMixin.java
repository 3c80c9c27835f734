/*
 * Changes the masses that merging glue compares during tick so glue on a body that should be kept
 * reports an extremely large mass. The first getMass read is treated as the partner's and raised
 * when only the partner should be kept; the second is treated as the local mass and raised
 * whenever this glue should be kept. A body counts as worth keeping when it is a bearing-bound
 * child or CustomBearings reports a physical assembly involving it.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Reports a very large mass for glue on bearing-bound bodies so merging prefers to keep them. */
@Mixin(value = MergingGlueBlockEntity.class, remap = false)
public abstract class SimulatedMergingGlueSafetyMixin {
    /**
     * A quarter of Double.MAX_VALUE, so up to four such masses can be added together without the
     * sum exceeding Double.MAX_VALUE.
     */
    private static final double CREATE_FIRE_CONTROL$PREFERRED_MASS = Double.MAX_VALUE / 4.0;

    /**
     * Targets the first getMass() call in tick.
     */
    @ModifyExpressionValue(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/physics/mass/MassData;getMass()D",
                    ordinal = 0
            )
    )
    private double createFireControl$preferBoundPartner(double partnerMass) {
        MergingGlueBlockEntity self = (MergingGlueBlockEntity) (Object) this;
        MergingGlueBlockEntity partner = self.getPartnerGlue();
        // The partner is raised only when it alone should be kept; when both sides should be kept,
        // only the local mass is raised by the second hook. Math.max keeps a real mass that is
        // already larger.
        return createFireControl$shouldPreserve(partner, self)
                && !createFireControl$shouldPreserve(self, partner)
                ? Math.max(partnerMass, CREATE_FIRE_CONTROL$PREFERRED_MASS)
                : partnerMass;
    }

    /**
     * Targets the second getMass() call in tick.
     */
    @ModifyExpressionValue(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/physics/mass/MassData;getMass()D",
                    ordinal = 1
            )
    )
    private double createFireControl$preferBoundController(double localMass) {
        MergingGlueBlockEntity self = (MergingGlueBlockEntity) (Object) this;
        // A missing partner still allows this glue to be kept, because the check treats a null
        // partner as having no body.
        return createFireControl$shouldPreserve(self, self.getPartnerGlue())
                ? Math.max(localMass, CREATE_FIRE_CONTROL$PREFERRED_MASS)
                : localMass;
    }

    /**
     * Answers whether glue belongs to a body that should be kept; a null glue or glue outside a
     * server sub-level is never kept.
     */
    private static boolean createFireControl$shouldPreserve(
            MergingGlueBlockEntity glue,
            MergingGlueBlockEntity partner
    ) {
        if (glue == null) return false;
        if (!(Sable.HELPER.getContaining(glue) instanceof ServerSubLevel body)) return false;
        // A bearing-bound child qualifies without looking at the partner.
        if (BearingStabilizer.isBoundChild(body)) return true;
        SubLevel partnerBody = partner == null ? null : Sable.HELPER.getContaining(partner);
        // A null partner, or a partner outside any sub-level, passes null as the partner body.
        return CustomBearings.hasPhysicalAssembly(body, partnerBody);
    }
}
