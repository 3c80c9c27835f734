/*
 * Patches a mouse-flight controller's HUD render pass, applied only when that class is present, so
 * an infrared HUD mode and a television guidance mode can change or replace it. Each render opens
 * a seeker compat session at its head and closes it at its return, or at once when television
 * guidance cancels the render. Meanwhile reads of the target direction and compensated-view flag
 * are redirected, projections and the aircraft frame are captured, and the target circle is
 * captured and swapped for an infrared circle when infrared is selected.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientTelevisionGuidanceState;
import com.ralnevan.stabilizedturret.client.InfraredHudRenderer;
import com.ralnevan.stabilizedturret.client.MouseFlightSeekerCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3d;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "ace.flight.neoforge.client.MouseFlightControllerClient", remap = false)
public abstract class MouseFlightHudMixin {
	@Shadow
	private static boolean viewLockEnabled;

	@Shadow
	private static boolean hasCompensatedView;

	@Shadow
	private static Vector3d targetDirection;

	@Shadow
	private static Vector3d freeLookDirection;

	/**
	 * Shadow bodies never run; the mixin binds calls to the target class's own static methods.
	 */
	@Shadow
	private static Vector3d targetFromCurrentView(final Minecraft minecraft) {
		throw new AssertionError();
	}

	@Shadow
	private static Vector3d targetForObservedCamera(
			final Minecraft minecraft,
			final Vector3d observedDirection
	) {
		throw new AssertionError();
	}

	@Redirect(
			method = "render",
			at = @At(
					value = "FIELD",
					target = "Lace/flight/neoforge/client/MouseFlightControllerClient;targetDirection:Lorg/joml/Vector3d;",
					opcode = Opcodes.GETSTATIC
			),
			require = 1
	)
	private static Vector3d stabilizedTurret$infraredViewPath() {
		final boolean infrared = InfraredHudRenderer.selected();
		if (infrared) {
			MouseFlightSeekerCompat.expectTargetProjection();
		}
		// In infrared free look the stored target direction is ignored: the direction comes from
		// freeLookDirection mapped through the observed camera, or from the current view while no
		// free-look direction exists.
		if (infrared && !viewLockEnabled) {
			final Minecraft minecraft = Minecraft.getInstance();
			return freeLookDirection == null
					? targetFromCurrentView(minecraft)
					: targetForObservedCamera(minecraft, freeLookDirection);
		}
		return targetDirection;
	}

	@Redirect(
			method = "render",
			at = @At(
					value = "FIELD",
					target = "Lace/flight/neoforge/client/MouseFlightControllerClient;hasCompensatedView:Z",
					opcode = Opcodes.GETSTATIC
			),
			require = 1
	)
	private static boolean stabilizedTurret$projectInitialFreeLook() {
		// Reports the view as compensated during infrared free look, so render takes its
		// compensated branch from the first such frame.
		return hasCompensatedView
				|| InfraredHudRenderer.selected() && !viewLockEnabled;
	}

	@Inject(method = "projectDirection", at = @At("RETURN"), require = 1)
	private static void stabilizedTurret$captureProjectedTarget(
			final CallbackInfoReturnable<Object> cir
	) {
		MouseFlightSeekerCompat.captureTargetProjection(cir.getReturnValue());
	}

	@Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 1)
	private static void stabilizedTurret$hideMouseFlightHud(
			final RenderGuiEvent.Post event,
			final CallbackInfo ci
	) {
		MouseFlightSeekerCompat.begin(event);
		// The session is ended before cancelling because a cancelled render never reaches the
		// RETURN injection that would otherwise end it.
		if (ClientTelevisionGuidanceState.isActive()) {
			MouseFlightSeekerCompat.end(event);
			ci.cancel();
		}
	}

	@Inject(method = "render", at = @At("RETURN"), require = 1)
	private static void stabilizedTurret$finishMouseFlightHud(
			final RenderGuiEvent.Post event,
			final CallbackInfo ci
	) {
		MouseFlightSeekerCompat.end(event);
	}

	@Inject(method = "resolveAircraftFrame", at = @At("RETURN"), require = 1)
	private static void stabilizedTurret$captureAircraftNose(
			final CallbackInfoReturnable<Object> cir
	) {
		MouseFlightSeekerCompat.captureAircraftFrame(cir.getReturnValue());
	}

	@Inject(method = "drawTargetCircle", at = @At("HEAD"), cancellable = true, require = 1)
	private static void stabilizedTurret$captureMouseFlightTarget(
			final GuiGraphics graphics,
			final int centerX,
			final int centerY,
			final CallbackInfo ci
	) {
		// Captured before the infrared check, so the compat layer gets the circle centre even when
		// the original drawing is suppressed.
		MouseFlightSeekerCompat.capture(graphics, centerX, centerY);
		if (InfraredHudRenderer.selected()) {
			InfraredHudRenderer.renderFlightViewCircle(graphics, centerX, centerY);
			ci.cancel();
		}
	}
}
