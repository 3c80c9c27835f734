/*
 * Draws a full-screen thermal post-effect over the frame at the start of GUI rendering, but only
 * while the client aim state is thermal and no failure backoff is pending. On demand, the chain is
 * built from the effect JSON against the main render target and resized whenever the view size
 * changes. After the pass, the main target is re-bound. Any exception arms a growing retry delay
 * and tears the chain down, so the next allowed frame rebuilds it. A client resource reload also
 * drops the chain and clears the backoff.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.compat.QModelingThermalRenderBridge;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ThermalPostProcessor {
	/**
	 * The chain's constructor resolves this location through the game's resource manager, so a
	 * missing or broken file surfaces as an exception there.
	 */
	private static final ResourceLocation NATIVE_EFFECT =
		ResourceLocation.fromNamespaceAndPath("create_fire_control", "shaders/post/thermal.json");

	private static PostChain chain;
	/**
	 * A value of -1 means no size has been applied yet, so the next size check always resizes.
	 */
	private static int width = -1;
	private static int height = -1;
	private static long retryAfterMillis;
	private static int consecutiveFailures;

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void renderAfterIris(RenderGuiEvent.Pre event) {
		// This check runs before any GL work, so a failing effect costs nothing per frame while
		// the backoff is pending.
		if (!ClientAimState.isThermal() || System.currentTimeMillis() < retryAfterMillis) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		try {
			ensureChain(minecraft);
			if (chain == null) {
				return;
			}

			// Blend, depth and texture-matrix state left by world rendering are cleared so the
			// full-screen passes write their output unchanged.
			RenderSystem.disableBlend();
			RenderSystem.disableDepthTest();
			RenderSystem.resetTextureMatrix();
			chain.process(event.getPartialTick().getGameTimeDeltaTicks());

			// The chain leaves its own targets bound, so the main target is bound again and depth
			// state restored before the rest of the GUI draws onto it.
			minecraft.getMainRenderTarget().bindWrite(false);
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			// One successful frame ends any backoff.
			consecutiveFailures = 0;
			retryAfterMillis = 0;
		} catch (Exception exception) {
			recordFailure(exception);
		}
	}

	/**
	 * Both the constructor and resize can throw, and the caller's catch turns that into a backoff.
	 */
	private static void ensureChain(Minecraft minecraft) throws Exception {
		if (chain == null) {
			chain = new PostChain(
				minecraft.getTextureManager(),
				minecraft.getResourceManager(),
				minecraft.getMainRenderTarget(),
				NATIVE_EFFECT
			);
			// A newly built chain has not been sized, so the cached size is invalidated to force
			// the resize below.
			width = -1;
			height = -1;
		}

		int nextWidth = minecraft.getMainRenderTarget().viewWidth;
		int nextHeight = minecraft.getMainRenderTarget().viewHeight;
		if (width != nextWidth || height != nextHeight) {
			chain.resize(nextWidth, nextHeight);
			width = nextWidth;
			height = nextHeight;
		}
	}

	// Backs off linearly (capped at 30 s) and drops the chain so the next attempt rebuilds it.
	private static void recordFailure(Exception exception) {
		// The delay grows 2 s per consecutive failure: the third failure waits 6000 ms, and the
		// fifteenth or any later one waits the 30000 ms cap.
		++consecutiveFailures;
		retryAfterMillis =
			System.currentTimeMillis() + Math.min(30_000L, 2_000L * consecutiveFailures);
		// Only the first failure logs the stack trace. Later failures warn on the second and every
		// fifth failure, to keep repeated frames from flooding the log.
		if (consecutiveFailures == 1) {
			StabilizedTurret.LOGGER.error(
				"Unable to render fire-control thermal optic",
				exception
			);
		} else if (consecutiveFailures == 2 || consecutiveFailures % 5 == 0) {
			StabilizedTurret.LOGGER.warn(
				"Thermal optic still unavailable; retry {} in {} ms",
				consecutiveFailures,
				Math.max(0L, retryAfterMillis - System.currentTimeMillis())
			);
		}
		shutdown();
	}

	/**
	 * Closing and nulling the chain makes this safe to call repeatedly. The bridge is shut down on
	 * every call, even with no chain.
	 */
	public static void shutdown() {
		QModelingThermalRenderBridge.shutdown();
		if (chain != null) {
			chain.close();
			chain = null;
		}
		width = -1;
		height = -1;
	}

	/**
	 * This clears only the backoff. The chain itself is left untouched.
	 */
	public static void beginSession() {
		retryAfterMillis = 0;
		consecutiveFailures = 0;
	}

	/**
	 * The chain holds resources from the old resource set, so it is closed. The backoff is also
	 * cleared, so the next thermal frame rebuilds the chain at once.
	 */
	public static void resourcesReloaded() {
		shutdown();
		beginSession();
	}

	@EventBusSubscriber(
		modid = "create_fire_control",
		value = Dist.CLIENT,
		bus = EventBusSubscriber.Bus.MOD
	)
	public static final class ReloadRegistration {
		private ReloadRegistration() {
		}

		@SubscribeEvent
		public static void registerReloadListener(
			RegisterClientReloadListenersEvent event
		) {
			event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
				ThermalPostProcessor.resourcesReloaded()
			);
		}
	}

	private ThermalPostProcessor() {
	}
}
