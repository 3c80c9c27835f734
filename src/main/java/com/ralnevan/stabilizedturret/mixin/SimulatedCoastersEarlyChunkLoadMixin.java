/*
 * Cancels a coaster chunk-load hook on server levels whose server reports no Overworld. The target
 * class is marked optional and the injection may match nothing, so a missing target does not fail
 * startup.
 */
package com.ralnevan.stabilizedturret.mixin;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the coaster chunk-load hook while the server has no Overworld yet. */
@Pseudo
@Mixin(
        targets = "dev.silvergold.simulatedcoasters.track.graph.CoasterPathSubLevelHooks",
        remap = false
)
public abstract class SimulatedCoastersEarlyChunkLoadMixin {
    /**
     * require = 0 lets injection match nothing without error.
     */
    @Inject(method = "onChunkLoad", at = @At("HEAD"), cancellable = true, require = 0)
    private static void stabilizedTurret$skipBeforeOverworld(ChunkEvent.Load event, CallbackInfo ci) {
        // Non-server levels and servers that already have an Overworld fall through and run the
        // hook normally.
        if (event.getLevel() instanceof ServerLevel level && level.getServer().overworld() == null)
            ci.cancel();
    }
}
