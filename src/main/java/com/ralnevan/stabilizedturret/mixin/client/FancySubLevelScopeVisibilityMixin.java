/*
 * While the client is scoped, filters the sub-levels given to the fancy sub-level render
 * dispatcher's section, after-section and block-entity render methods, dropping each one
 * VirtualScopeVisibility hides. The first Iterable argument is replaced at method entry, so each
 * of the three methods iterates only the filtered list.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.FancySubLevelRenderDispatcher;

import java.util.stream.StreamSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = FancySubLevelRenderDispatcher.class, remap = false)
public abstract class FancySubLevelScopeVisibilityMixin {
    @ModifyVariable(
            method = {"renderSectionLayer", "renderAfterSections", "renderBlockEntities"},
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Iterable<ClientSubLevel> stabilizedTurret$hideScopedCannonSubLevel(Iterable<ClientSubLevel> subLevels) {
        // When not scoped, the original iterable is passed through without being copied.
        if (!ClientAimState.isScoped()) {
            return subLevels;
        }

        // The list is rebuilt on every call, and toList yields an unmodifiable list for the render
        // method to read.
        return StreamSupport.stream(subLevels.spliterator(), false)
                .filter(subLevel -> !VirtualScopeVisibility.hides((SubLevel) (Object) subLevel))
                .toList();
    }
}
