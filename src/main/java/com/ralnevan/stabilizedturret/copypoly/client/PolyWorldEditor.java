/*
 * Client event hooks for an open polyhedron editor screen. While its world camera is active, they
 * hide the local player and the first-person hand. They also forward movement input and hand the
 * screen the final level matrices each frame. editorCamera exposes the camera entity of any screen
 * implementing CameraView.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/** Client hooks for the in-world polyhedron editor camera. */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class PolyWorldEditor {

	/** A screen that provides a detached editor camera entity. */
	public interface CameraView {
		Entity editorCamera();
	}

	public static Entity editorCamera() {
		// Returns null whenever the current screen does not implement CameraView.
		return Minecraft.getInstance().screen instanceof CameraView view ? view.editorCamera() : null;
	}

	@SubscribeEvent
	public static void player(RenderPlayerEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		// The player is hidden only while the camera is within one block of the eyes (squared
		// distance below 1), so the body shows once the camera moves away.
		if (event.getEntity() == mc.player && mc.screen instanceof PolyScreen screen
			&& screen.worldCameraActive()
			&& mc.gameRenderer.getMainCamera().getPosition()
				.distanceToSqr(mc.player.getEyePosition()) < 1)
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		if (Minecraft.getInstance().screen instanceof PolyScreen screen)
			if (screen.worldCameraActive())
				event.setCanceled(true);
	}

	/** Forwards movement input to the open editor screen. */
	@SubscribeEvent
	public static void movement(MovementInputUpdateEvent event) {
		// Input is forwarded whenever a PolyScreen is open, whether or not its world camera is
		// active.
		if (Minecraft.getInstance().screen instanceof PolyScreen screen)
			screen.updateMovement(event.getInput());
	}

	/** Captures the level's model-view and projection matrices for the open editor screen. */
	@SubscribeEvent
	public static void captureView(RenderLevelStageEvent event) {
		// AFTER_LEVEL supplies the matrices after the whole level has been drawn for this frame.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
			&& Minecraft.getInstance().screen instanceof PolyScreen screen)
			screen.captureWorldView(event.getModelViewMatrix(), event.getProjectionMatrix(),
				event.getCamera().getPosition(),
				event.getPartialTick().getGameTimeDeltaPartialTick(true));
	}
}
