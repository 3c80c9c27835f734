/*
 * Applies the same scoped sub-level filtering to the Sodium sub-level render dispatcher. The
 * target is named by string and the mixin is marked @Pseudo, so it can load even when that class
 * is absent at runtime.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.stream.StreamSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(
        targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.SodiumSubLevelRenderDispatcher",
        remap = false
)
public abstract class SodiumSubLevelScopeVisibilityMixin {
    /**
     * require = 0 lets loading carry on without error if any of the three methods cannot be found
     * in the target.
     */
    @ModifyVariable(
            method = {"renderSectionLayer", "renderAfterSections", "renderBlockEntities"},
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0
    )
    private Iterable<ClientSubLevel> stabilizedTurret$hideScopedCannonSubLevel(Iterable<ClientSubLevel> subLevels) {
        // When not scoped, the original iterable is passed through without being copied.
        if (!ClientAimState.isScoped()) {
            return subLevels;
        }

        // A new filtered list is built on each call and used in place of the argument.
        return StreamSupport.stream(subLevels.spliterator(), false)
                .filter(subLevel -> !VirtualScopeVisibility.hides((SubLevel) (Object) subLevel))
                .toList();
    }
}
