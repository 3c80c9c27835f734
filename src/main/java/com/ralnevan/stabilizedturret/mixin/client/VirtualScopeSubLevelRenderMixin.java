/*
 * Before Sable's vanilla and fancy dispatchers run their section-layer, after-section and
 * block-entity passes, the sub-level list handed to them is replaced with
 * VirtualScopeVisibility.visibleBodies. Bodies that this call leaves out are therefore skipped in
 * all three passes.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Filters the sub-levels drawn by Sable's render dispatchers.
 */
@Mixin(targets = {
        "dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher",
        "dev.ryanhcode.sable.sublevel.render.dispatcher.FancySubLevelRenderDispatcher"
}, remap = false)
public abstract class VirtualScopeSubLevelRenderMixin {
    // ordinal 0 selects the first Iterable<ClientSubLevel> parameter of each listed method, and
    // one handler serves all three methods in both targets.
    @ModifyVariable(
            method = {"renderSectionLayer", "renderAfterSections", "renderBlockEntities"},
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Iterable<ClientSubLevel> createFireControl$visibleTurrets(
            final Iterable<ClientSubLevel> bodies) {
        return VirtualScopeVisibility.visibleBodies(bodies);
    }
}
