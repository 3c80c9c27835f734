/*
 * Cancels two exact forceload commands while missile or rocket activity is tracked by any of the
 * listed guards and handlers. Cancelling at HEAD means the command never runs.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.FireControlMissileCommandGuard;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseGuidanceHandler;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileGuidanceHandler;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodProjectileHandler;
import com.ralnevan.stabilizedturret.content.display.CruiseMissileGuidance;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Commands.class, priority = 2000)
public abstract class CommandsMixin {

	@Inject(method = "performPrefixedCommand", at = @At("HEAD"), cancellable = true)
	private void createFireControl$suppressNativeMissileForceload(CommandSourceStack sourceStack, String command,
			CallbackInfo ci) {
		// Commands with a source entity are never touched, so a player's own forceload still runs.
		if (sourceStack.getEntity() != null) {
			return;
		}
		// The match is on the whole string, so any other spacing or arguments pass through.
		if (!command.equals("forceload add ~ ~ ~ ~") && !command.equals("forceload remove all")) {
			return;
		}
		// A single active launch, guided missile or rocket is enough to cancel.
		if (FireControlMissileCommandGuard.isLaunching()
				|| MianbaoMissileGuidanceHandler.hasAnyGuidedMissile()
				|| MianbaoAircraftGuidanceHandler.hasAnyGuidedMissile()
				|| MianbaoAirDefenseGuidanceHandler.hasAnyGuidedMissile()
				|| MianbaoRocketPodProjectileHandler.hasAnyActiveRocket()
				|| CruiseMissileGuidance.hasAnyGuidedMissile()) {
			ci.cancel();
		}
	}
}
