/*
 * Lets five bomb-rack release procedures count a fire-control command, looked up through
 * MianbaoBombCompat by level and position, as a release trigger alongside redstone.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBombCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// A commanded bomb rack releases as if it were powered; a redstone signal still works as before.
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.BombrackgoProcedure",
        "net.mcreator.myfirstmod.procedures.MediumBombrackgoProcedure",
        "net.mcreator.myfirstmod.procedures.ClusterBombrackgoProcedure",
        "net.mcreator.myfirstmod.procedures.HighresistancebombrackgoProcedure",
        "net.mcreator.myfirstmod.procedures.Nuclear_bomb_rack_dropProcedure"
}, remap = false)
public abstract class MianbaoBombRackSignalMixin {
    // The redirect names no ordinal, so every hasNeighborSignal call inside execute is replaced,
    // not just the first.
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;hasNeighborSignal(Lnet/minecraft/core/BlockPos;)Z"))
    private static boolean createFireControl$commandedRelease(Level level, BlockPos pos) {
        // The command check runs first; the redstone lookup is made only when the rack is not
        // commanded.
        return MianbaoBombCompat.isCommanded(level, pos) || level.hasNeighborSignal(pos);
    }
}
