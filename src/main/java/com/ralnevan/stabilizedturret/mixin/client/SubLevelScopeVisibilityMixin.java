/*
 * While the client is scoped, removes the sub-levels that VirtualScopeVisibility hides from the
 * vanilla sub-level render dispatcher's section, after-section and block-entity rendering. The
 * first Iterable argument of each hooked method is replaced at entry, so the rest of the method
 * sees only the filtered sub-levels.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.util.stream.StreamSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class SubLevelScopeVisibilityMixin {
    /**
     * argsOnly with ordinal 0 selects the first Iterable of ClientSubLevel among the method's
     * parameters, not a local variable.
     */
    @ModifyVariable(
            method = {"renderSectionLayer", "renderAfterSections", "renderBlockEntities"},
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Iterable<ClientSubLevel> stabilizedTurret$hideScopedCannonSubLevel(Iterable<ClientSubLevel> subLevels) {
        // Outside scope mode no filtering happens and the original iterable goes through
        // unchanged.
        if (!ClientAimState.isScoped()) {
            return subLevels;
        }

        // Each sub-level is checked on its own, so only those that VirtualScopeVisibility hides
        // are dropped.
        return StreamSupport.stream(subLevels.spliterator(), false)
                .filter(subLevel -> !VirtualScopeVisibility.hides((SubLevel) (Object) subLevel))
                .toList();
    }
}
