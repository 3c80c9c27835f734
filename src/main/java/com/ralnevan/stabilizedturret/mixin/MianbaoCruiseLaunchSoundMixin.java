/*
 * Lowers the launch volume in the four targeted missile trail procedures by rewriting the 8.0
 * float constant in their execute methods. @Pseudo and require = 0 let loading go on when those
 * classes or constants are absent.
 */
package com.ralnevan.stabilizedturret.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.procedures.GroundMissile1trailProcedure",
        "net.mcreator.myfirstmod.procedures.GroundMissile2trailProcedure",
        "net.mcreator.myfirstmod.procedures.GroundMissile3trailProcedure",
        "net.mcreator.myfirstmod.procedures.Ground_nuclear_cruise_missile_tanshe_trailProcedure"
}, remap = false)
public abstract class MianbaoCruiseLaunchSoundMixin {
    // Replaces the 8.0 volume constant in the launch procedures with 2.0.
    @ModifyConstant(method = "execute", constant = @Constant(floatValue = 8.0F), require = 0, remap = false)
    private static float stabilizedTurret$balanceVerticalIgnitionVolume(float original) {
        // The original value is ignored, so every 8.0F float constant in execute becomes 2.0F.
        return 2.0F;
    }
}
