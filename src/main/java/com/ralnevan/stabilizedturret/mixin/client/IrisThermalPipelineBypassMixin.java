/*
 * Keeps an Iris rendering pipeline away from its shader-pack passes whenever
 * ThermalRenderMode.isShaderPackThermal() is true, and leaves it alone otherwise. At the end of
 * beginLevelRendering it binds the pipeline's depth-source framebuffer and publishes that
 * framebuffer, its id and the main texture of render target 0 through
 * IrisThermalFramebufferBridge. During the frame it cancels shadows, denies shader overrides,
 * reports the NONE phase and skips finalizeGameRendering. At finalizeLevelRendering it blits the
 * published framebuffer's color into Minecraft's main render target. Private Iris members are
 * found by reflection once and cached in static fields, and the first failure is logged.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.ralnevan.stabilizedturret.client.compat.IrisThermalFramebufferBridge;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bypasses Iris's shader-pack passes while thermal imaging runs with a shader pack loaded.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class IrisThermalPipelineBypassMixin {
    /**
     * Reflection handles filled by resolveReflection and null until then, so both paths that use
     * them call resolveReflection first.
     */
    @Unique private static Field createFireControl$renderTargets;
    @Unique private static Field createFireControl$depthSourceFramebuffer;
    @Unique private static Field createFireControl$isRenderingWorld;
    @Unique private static Method createFireControl$removePhase;
    @Unique private static Method createFireControl$getFramebufferId;
    @Unique private static Method createFireControl$bindFramebuffer;
    @Unique private static Method createFireControl$getRenderTarget;
    @Unique private static Method createFireControl$getMainTexture;
    /**
     * Set only after every lookup has succeeded, so a lookup that throws is tried again on the
     * next call.
     */
    @Unique private static boolean createFireControl$reflectionReady;
    /**
     * Static, so after the first logged failure every later failure stays silent for the rest of
     * the session.
     */
    @Unique private static boolean createFireControl$failureLogged;
    /**
     * Cached WorldRenderingPhase.NONE, looked up on the first getPhase call made in shader-pack
     * thermal mode.
     */
    @Unique private static Object createFireControl$nonePhase;

    /**
     * Runs at TAIL, so the framebuffer bound here takes the place of whatever the method bound
     * during its own setup; require = 0 lets the mod load if the target method is absent.
     */
    @Inject(method = "beginLevelRendering", at = @At("TAIL"), require = 0)
    private void createFireControl$bindThermalBaseFramebuffer(CallbackInfo ci) {
        // Clearing the bridge on every non-thermal frame means the Sodium getFramebuffer hook and
        // finalizeLevelRendering never pick up a framebuffer from an earlier thermal frame.
        if (!ThermalRenderMode.isShaderPackThermal()) {
            IrisThermalFramebufferBridge.clear();
            return;
        }
        try {
            createFireControl$resolveReflection();
            Object renderTargets = createFireControl$renderTargets.get(this);
            Object depthSource = createFireControl$depthSourceFramebuffer.get(renderTargets);
            createFireControl$bindFramebuffer.invoke(depthSource);
            IrisThermalFramebufferBridge.set(depthSource);
            // The int cast unboxes the Integer returned by the reflective getId call.
            IrisThermalFramebufferBridge.setFramebufferId(
                    (int) createFireControl$getFramebufferId.invoke(depthSource)
            );
            // Render target 0's main texture is published as the thermal color texture.
            Object mainTarget = createFireControl$getRenderTarget.invoke(renderTargets, 0);
            int colorTexture = (int) createFireControl$getMainTexture.invoke(mainTarget);
            IrisThermalFramebufferBridge.setColorTexture(colorTexture);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            IrisThermalFramebufferBridge.clear();
            createFireControl$logFailure(exception);
        }
    }

    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$skipShaderPackShadows(
            @Coerce Object levelRenderer,
            Camera camera,
            CallbackInfo ci
    ) {
        if (ThermalRenderMode.isShaderPackThermal()) {
            ci.cancel();
        }
    }

    /**
     * Returning false keeps shader-pack programs from replacing the vanilla ones, so entities draw
     * with their normal programs.
     */
    @Inject(method = "shouldOverrideShaders", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$useVanillaEntityPrograms(
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (ThermalRenderMode.isShaderPackThermal()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Callers that ask for the phase see NONE while thermal mode is active.
     */
    @Inject(method = "getPhase", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$hideShaderPackPhase(
            CallbackInfoReturnable<Object> cir
    ) {
        if (!ThermalRenderMode.isShaderPackThermal()) {
            return;
        }
        try {
            if (createFireControl$nonePhase == null) {
                Class<?> phaseType = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
                createFireControl$nonePhase = phaseType.getField("NONE").get(null);
            }
            cir.setReturnValue(createFireControl$nonePhase);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            createFireControl$logFailure(exception);
        }
    }

    @Inject(method = "finalizeLevelRendering", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$finishThermalWithoutShaderPack(
            CallbackInfo ci
    ) {
        if (!ThermalRenderMode.isShaderPackThermal()) {
            return;
        }
        try {
            createFireControl$resolveReflection();
            // Before the blit, the world-rendering flag is cleared and removePhaseIfNeeded is run,
            // because ci.cancel() below skips the method's own body.
            createFireControl$isRenderingWorld.setBoolean(this, false);
            createFireControl$removePhase.invoke(this);
            Object baseFramebuffer = IrisThermalFramebufferBridge.get();
            // An empty bridge is turned into an exception so that the catch logs it and the
            // pipeline's own finalize runs instead.
            if (baseFramebuffer == null) {
                throw new IllegalStateException("Iris thermal base framebuffer is unavailable");
            }
            int baseFramebufferId =
                    (int) createFireControl$getFramebufferId.invoke(baseFramebuffer);
            RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();
            createFireControl$blitBaseColor(baseFramebufferId, mainTarget);
            // Cancelling only after a successful blit means any failure above leaves the original
            // method to run.
            ci.cancel();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            createFireControl$logFailure(exception);
        }
    }

    /**
     * In thermal mode the pipeline's end-of-frame game finalization is skipped completely.
     */
    @Inject(method = "finalizeGameRendering", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$skipShaderPackColorSpace(
            CallbackInfo ci
    ) {
        if (ThermalRenderMode.isShaderPackThermal()) {
            ci.cancel();
        }
    }

    /**
     * Looks members up on this.getClass(), the runtime pipeline class; getDeclaredField and
     * getDeclaredMethod find only members declared on that exact class, while the other lookups
     * use getMethod and need public members. Any missing member throws a
     * ReflectiveOperationException to the caller.
     */
    @Unique
    private void createFireControl$resolveReflection() throws ReflectiveOperationException {
        if (createFireControl$reflectionReady) {
            return;
        }
        Class<?> pipelineType = this.getClass();
        createFireControl$renderTargets = pipelineType.getDeclaredField("renderTargets");
        createFireControl$isRenderingWorld = pipelineType.getDeclaredField("isRenderingWorld");
        createFireControl$removePhase = pipelineType.getDeclaredMethod("removePhaseIfNeeded");
        createFireControl$renderTargets.setAccessible(true);
        createFireControl$isRenderingWorld.setAccessible(true);
        createFireControl$removePhase.setAccessible(true);

        Class<?> renderTargetsType =
                Class.forName("net.irisshaders.iris.targets.RenderTargets");
        createFireControl$depthSourceFramebuffer =
                renderTargetsType.getDeclaredField("depthSourceFb");
        createFireControl$depthSourceFramebuffer.setAccessible(true);
        createFireControl$getRenderTarget =
                renderTargetsType.getMethod("get", int.class);
        Class<?> framebufferType =
                Class.forName("net.irisshaders.iris.gl.framebuffer.GlFramebuffer");
        createFireControl$getFramebufferId = framebufferType.getMethod("getId");
        createFireControl$bindFramebuffer = framebufferType.getMethod("bind");
        Class<?> renderTargetType =
                Class.forName("net.irisshaders.iris.targets.RenderTarget");
        createFireControl$getMainTexture =
                renderTargetType.getMethod("getMainTexture");
        createFireControl$reflectionReady = true;
    }

    /**
     * Copies color attachment 0 of the given framebuffer into the main target at the same size
     * with nearest filtering, so for a 1920x1080 target the rectangle (0,0)-(1920,1080) maps one
     * to one. The read and draw bindings, read buffer, depth mask and blend state are saved first
     * and restored in finally.
     */
    @Unique
    private static void createFireControl$blitBaseColor(
            int baseFramebufferId,
            RenderTarget mainTarget
    ) {
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadBuffer = GL11C.glGetInteger(GL11C.GL_READ_BUFFER);
        boolean previousDepthWrite = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        boolean previousBlend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        boolean mainFramebufferWasBound = false;
        try {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(false);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, baseFramebufferId);
            // Copy from color attachment 0 of the depth-source framebuffer.
            GL11C.glReadBuffer(GL30C.GL_COLOR_ATTACHMENT0);
            GL30C.glBindFramebuffer(
                    GL30C.GL_DRAW_FRAMEBUFFER,
                    mainTarget.frameBufferId
            );
            GL30C.glBlitFramebuffer(
                    0,
                    0,
                    mainTarget.width,
                    mainTarget.height,
                    0,
                    0,
                    mainTarget.width,
                    mainTarget.height,
                    GL11C.GL_COLOR_BUFFER_BIT,
                    GL11C.GL_NEAREST
            );
            // Set only once the blit call has returned without throwing.
            mainFramebufferWasBound = true;
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
            GL11C.glReadBuffer(previousReadBuffer);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
            RenderSystem.depthMask(previousDepthWrite);
            if (previousBlend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            // After a successful blit the main target is bound for writing, which overrides the
            // draw binding restored above; the false argument leaves the viewport as it is.
            if (mainFramebufferWasBound) {
                mainTarget.bindWrite(false);
            }
        }
    }

    /**
     * Logs the first failure with its stack trace and suppresses every later one.
     */
    @Unique
    private static void createFireControl$logFailure(Throwable exception) {
        if (!createFireControl$failureLogged) {
            createFireControl$failureLogged = true;
            StabilizedTurret.LOGGER.warn(
                    "Unable to bypass Iris shader-pack passes for thermal imaging",
                    exception
            );
        }
    }
}
