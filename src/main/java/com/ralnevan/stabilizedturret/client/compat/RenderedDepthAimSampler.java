/*
 * Finds the world point under the screen centre by reading back the rendered depth buffer without
 * stalling the CPU. Callers bump a generation counter with request(); on the render thread, after
 * the level is drawn, afterLevel turns the newest unserved generation into a one-pixel depth read
 * into one of three pixel pack buffers, guarded by a fence. On later frames
 * resolveCompletedSamples polls those fences without blocking and unprojects each finished depth
 * through the matrices saved in its slot. It drops misses, out-of-range points and depths that
 * land on projectiles, then publishes the newest result for poll() to take. reset() raises the
 * minimum valid generation, so reads already in flight are discarded.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;

/** Asynchronously reads back the main render target's depth at the screen centre to find the aimed world point. */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class RenderedDepthAimSampler {
    /**
     * Up to three reads can be in flight at once; when every slot's fence is pending, the request
     * waits for a later frame.
     */
    private static final int SLOT_COUNT = 3;
    /**
     * Bound in blocks for both the distance of an accepted unprojected point and the length of the
     * ray tested against projectiles.
     */
    private static final double MAX_DISTANCE = 65536.0;
    /**
     * afterLevel serves only the current value, so several requests made between two frames
     * collapse into a single read.
     */
    private static final AtomicLong REQUESTED_GENERATION = new AtomicLong();
    /**
     * Holds at most one unconsumed sample, the highest generation resolved so far.
     */
    private static final AtomicReference<Sample> READY = new AtomicReference<>();
    /**
     * Samples below this generation are dropped both when resolved and when polled.
     */
    private static final AtomicLong MIN_VALID_GENERATION = new AtomicLong();
    /** Limits how many diagnostic lines are logged. */
    private static final AtomicLong DIAGNOSTIC_COUNT = new AtomicLong();
    /**
     * Stays null until ensureInitialized succeeds; resolveCompletedSamples skips null entries.
     */
    private static final Slot[] SLOTS = new Slot[SLOT_COUNT];
    /**
     * Render-thread-only record of the highest generation a read has been issued for.
     */
    private static long issuedGeneration;
    private static int nextSlot;
    private static boolean initialized;
    private static boolean failureLogged;

    /**
     * Static-only holder; never instantiated.
     */
    private RenderedDepthAimSampler() {
    }

    /**
     * The returned generation can be compared with Sample.generation or checked through isLatest.
     */
    public static long request() {
        return REQUESTED_GENERATION.incrementAndGet();
    }

    /**
     * Taking a new generation and making it the minimum invalidates every earlier one, including
     * reads already queued on the GPU. The new value is above issuedGeneration, so the next frame
     * issues a fresh read.
     */
    public static void reset() {
        long generation = REQUESTED_GENERATION.incrementAndGet();
        MIN_VALID_GENERATION.set(generation);
        READY.set(null);
    }

    /**
     * getAndSet consumes the sample, so each one is returned at most once; a stale sample is
     * consumed and discarded too.
     */
    public static Sample poll() {
        Sample sample = READY.getAndSet(null);
        return sample == null || sample.generation() < MIN_VALID_GENERATION.get() ? null : sample;
    }

    /**
     * True only if no request or reset has happened since this sample's generation was requested.
     */
    public static boolean isLatest(Sample sample) {
        return sample != null && sample.generation() == REQUESTED_GENERATION.get();
    }

    @SubscribeEvent
    public static void afterLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !RenderSystem.isOnRenderThread()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientAimState.isPodView() || minecraft.level == null) {
            return;
        }
        try {
            // Fence sync objects need OpenGL 3.2, and GL calls need a current context.
            if (GLFW.glfwGetCurrentContext() == 0L || !GL.getCapabilities().OpenGL32) {
                return;
            }
            ensureInitialized();
            /* Collect reads issued on earlier frames before issuing a new one. */
            resolveCompletedSamples();

            long requestedGeneration = REQUESTED_GENERATION.get();
            // Nothing new was requested since the last issued read.
            if (requestedGeneration <= issuedGeneration) {
                return;
            }
            Slot slot = findFreeSlot();
            // All three reads are still pending; issuedGeneration is unchanged, so this request is
            // retried next frame.
            if (slot == null) {
                return;
            }

            RenderTarget target = minecraft.getMainRenderTarget();
            // Clamped to 1 so the NDC division below can't divide by zero.
            int projectionWidth = Math.max(1, target.viewWidth);
            int projectionHeight = Math.max(1, target.viewHeight);
            // Centre pixel, kept inside the allocated framebuffer. For a 1920-wide view, x = 960
            // and ndcX = (960.5 / 1920) * 2 - 1 ≈ 0.0005, the centre of that pixel.
            int framebufferX = Math.min(target.width - 1, projectionWidth / 2);
            int framebufferY = Math.min(target.height - 1, projectionHeight / 2);
            float ndcX = ((framebufferX + 0.5F) / projectionWidth) * 2.0F - 1.0F;
            float ndcY = ((framebufferY + 0.5F) / projectionHeight) * 2.0F - 1.0F;

            // The matrices and camera are stored now because the read resolves on a later frame,
            // after the camera may have moved.
            slot.generation = requestedGeneration;
            // The inverse of projection times model-view maps NDC back to camera-relative
            // coordinates; unproject then adds cameraPosition.
            slot.inverseViewProjection.set(event.getProjectionMatrix())
                    .mul(event.getModelViewMatrix())
                    .invert();
            slot.cameraPosition = event.getCamera().getPosition();
            slot.ndcX = ndcX;
            slot.ndcY = ndcY;
            /* Record projectiles on the view ray so depth samples landing on them can be ignored. */
            slot.projectileDepthIntervals = captureProjectileDepthIntervals(
                    minecraft, slot.cameraPosition, event.getCamera().getLookVector());

            // The current bindings are saved and restored below so the rest of the frame's
            // rendering sees its own state.
            int previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            int previousPackBuffer = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, slot.pixelBuffer);
            // With a pack buffer bound, the final argument is an offset into that buffer, so the
            // read is queued instead of copied to CPU memory.
            GL11C.nglReadPixels(framebufferX, framebufferY, 1, 1,
                    GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, 0L);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, previousPackBuffer);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);

            // A non-zero fence marks the slot busy until the GPU has finished the read.
            slot.fence = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // Set only after the read and fence were issued, so a failure above leaves the
            // generation to be retried.
            issuedGeneration = requestedGeneration;
        } catch (RuntimeException | LinkageError exception) {
            // Only the first failure is logged, so a broken GL path doesn't flood the log every
            // frame.
            if (!failureLogged) {
                failureLogged = true;
                StabilizedTurret.LOGGER.warn("Rendered-depth optical aim sampling is unavailable", exception);
            }
        }
    }

    /**
     * Creates one float-sized pack buffer per slot. If any buffer is invalid, all of them are
     * deleted and the error is rethrown, leaving initialized false so a later frame tries again.
     * The previous pack-buffer binding is restored in every case.
     */
    private static void ensureInitialized() {
        if (initialized) {
            return;
        }
        int previousPackBuffer = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] buffers = new int[SLOT_COUNT];
        GL15C.glGenBuffers(buffers);
        try {
            for (int buffer : buffers) {
                if (buffer == 0) {
                    throw new IllegalStateException("OpenGL did not generate a pixel pack buffer");
                }
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, buffer);
                GL15C.glBufferData(GL21C.GL_PIXEL_PACK_BUFFER, Float.BYTES, GL15C.GL_STREAM_READ);
            }
        } catch (RuntimeException | LinkageError exception) {
            GL15C.glDeleteBuffers(buffers);
            throw exception;
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, previousPackBuffer);
        }
        for (int index = 0; index < SLOT_COUNT; index++) {
            SLOTS[index] = new Slot(buffers[index]);
        }
        initialized = true;
        StabilizedTurret.LOGGER.info("Enabled asynchronous rendered-depth optical aim sampling");
    }

    /**
     * Scans the slots round-robin from nextSlot for one with no fence. For example, with nextSlot
     * = 2, slot 2 busy and slot 0 free, it returns slot 0 and sets nextSlot to 1.
     */
    private static Slot findFreeSlot() {
        for (int offset = 0; offset < SLOT_COUNT; offset++) {
            int index = (nextSlot + offset) % SLOT_COUNT;
            Slot slot = SLOTS[index];
            if (slot.fence == 0L) {
                nextSlot = (index + 1) % SLOT_COUNT;
                return slot;
            }
        }
        return null;
    }

    private static void resolveCompletedSamples() {
        for (Slot slot : SLOTS) {
            if (slot == null || slot.fence == 0L) {
                continue;
            }
            // A zero timeout polls without blocking; TIMEOUT_EXPIRED means the read is still
            // pending and the slot stays busy.
            int signal = GL32C.glClientWaitSync(slot.fence, 0, 0L);
            if (signal == GL32C.GL_TIMEOUT_EXPIRED) {
                continue;
            }
            // Signalled and failed fences both free the slot, but a failed wait's data is
            // discarded.
            GL32C.glDeleteSync(slot.fence);
            slot.fence = 0L;
            if (signal == GL32C.GL_WAIT_FAILED) {
                continue;
            }

            int previousPackBuffer = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
            float depth;
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, slot.pixelBuffer);
            try {
                // If mapping returns null the sample is skipped, and the enclosing finally still
                // restores the binding.
                ByteBuffer bytes = GL30C.glMapBufferRange(GL21C.GL_PIXEL_PACK_BUFFER,
                        0L, Float.BYTES, GL30C.GL_MAP_READ_BIT);
                if (bytes == null) {
                    continue;
                }
                try {
                    depth = bytes.getFloat(0);
                } finally {
                    GL15C.glUnmapBuffer(GL21C.GL_PIXEL_PACK_BUFFER);
                }
            } finally {
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, previousPackBuffer);
            }

            // Checked only after the buffer is read, so slots issued before a reset are still
            // freed above.
            if (slot.generation < MIN_VALID_GENERATION.get()) {
                continue;
            }
            // Depth at or next to the near or far plane, such as open sky, counts as a miss.
            if (depth <= 0.0F || depth >= 0.999999F) {
                logDiagnostic("miss", -1.0);
                continue;
            }
            Vec3 worldPoint = unproject(slot, depth);
            if (worldPoint == null) {
                logDiagnostic("invalid unprojection", -1.0);
                continue;
            }
            double distance = Math.sqrt(worldPoint.distanceToSqr(slot.cameraPosition));
            if (slot.isProjectileDepth(distance)) {
                /* The sampled depth falls on a projectile crossing the view ray; skip it. */
                logDiagnostic("projectile ignored", distance);
                continue;
            }
            Sample sample = new Sample(slot.generation, worldPoint, slot.cameraPosition, distance);
            // Keeps the higher generation when slots resolve out of order: if generation 5 is
            // already waiting and generation 4 resolves, READY stays 5.
            READY.accumulateAndGet(sample, (previous, next) ->
                    previous == null || next.generation() > previous.generation() ? next : previous);
            logDiagnostic("hit", distance);
        }
    }

    private static void logDiagnostic(String result, double distance) {
        // Only the first eight calls log; the counter is never reset.
        if (DIAGNOSTIC_COUNT.getAndIncrement() >= 8L) {
            return;
        }
        // A negative distance means there is no distance to print.
        if (distance >= 0.0) {
            StabilizedTurret.LOGGER.info("Rendered-depth optical aim {} at {} blocks",
                    result, String.format(Locale.ROOT, "%.1f", distance));
        } else {
            StabilizedTurret.LOGGER.info("Rendered-depth optical aim {}", result);
        }
    }

    /**
     * Maps depth from [0, 1] to NDC z in [-1, 1], transforms by the inverse matrix and divides by
     * w. It rejects a w that is near zero or non-finite, non-finite results, points within 0.1
     * block (0.01 squared) and points beyond MAX_DISTANCE.
     */
    private static Vec3 unproject(Slot slot, float depth) {
        Vector4f clip = new Vector4f(slot.ndcX, slot.ndcY, depth * 2.0F - 1.0F, 1.0F);
        slot.inverseViewProjection.transform(clip);
        if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 1.0E-7F) {
            return null;
        }
        double inverseW = 1.0D / clip.w;
        Vec3 result = slot.cameraPosition.add(clip.x * inverseW, clip.y * inverseW, clip.z * inverseW);
        if (!Double.isFinite(result.x) || !Double.isFinite(result.y) || !Double.isFinite(result.z)) {
            return null;
        }
        double distance = result.distanceToSqr(slot.cameraPosition);
        return distance < 0.01D || distance > MAX_DISTANCE * MAX_DISTANCE
                ? null : result;
    }

    /**
     * For each projectile-like entity, the bounding box is inflated and clipped against the view
     * segment. The interval runs from 1 block before the entry point to 1 block past twice the
     * box's half-diagonal. Example: a 0.5-block box at speed 3 inflates by 3.75 to 8 blocks per
     * axis, with a diagonal of about 13.86; entry at 20 gives [19, 34.86].
     */
    private static List<DepthInterval> captureProjectileDepthIntervals(
            Minecraft minecraft,
            Vec3 cameraPosition,
            Vector3f cameraLook) {
        Vec3 rayDirection = new Vec3(cameraLook.x, cameraLook.y, cameraLook.z);
        // A zero-length look vector can't be normalised, so no intervals are recorded.
        if (rayDirection.lengthSqr() < 1.0E-10D) {
            return List.of();
        }
        rayDirection = rayDirection.normalize();
        Vec3 rayEnd = cameraPosition.add(rayDirection.scale(MAX_DISTANCE));
        List<DepthInterval> intervals = new ArrayList<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!isProjectileLike(entity) || entity.isRemoved()) {
                continue;
            }
            /* Widen the box by one tick of motion, capped, to cover where the projectile is drawn. */
            double speed = entity.getDeltaMovement().length();
            double inflate = 0.75D + Math.min(32.0D, speed);
            AABB box = entity.getBoundingBox().inflate(inflate);
            Optional<Vec3> entry = box.clip(cameraPosition, rayEnd);
            if (entry.isEmpty()) {
                continue;
            }
            double entryDistance = cameraPosition.distanceTo(entry.get());
            double extent = Math.sqrt(box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize()
                    + box.getZsize() * box.getZsize());
            double radius = Math.max(1.0D, extent * 0.5D);
            intervals.add(new DepthInterval(Math.max(0.0D, entryDistance - 1.0D), entryDistance + radius * 2.0D + 1.0D));
        }
        return intervals.isEmpty() ? List.of() : List.copyOf(intervals);
    }

    /**
     * Any Projectile subclass counts, as does any entity whose lower-cased class name contains one
     * of the listed words.
     */
    private static boolean isProjectileLike(Entity entity) {
        if (entity instanceof Projectile) {
            return true;
        }
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("projectile") || className.contains("missile")
                || className.contains("munition") || className.contains("shell")
                || className.contains("rocket") || className.contains("bullet");
    }

    /**
     * generation is the request this sample answers; distance is from cameraPosition to worldPoint
     * in blocks.
     */
    public record Sample(long generation, Vec3 worldPoint, Vec3 cameraPosition, double distance) {
    }

    /**
     * Inclusive range of distances from the camera, in blocks.
     */
    private record DepthInterval(double minimum, double maximum) {
    }

    /**
     * Pairs one pack buffer with the frame state needed to interpret its result; a fence of 0
     * means the slot is free.
     */
    private static final class Slot {
        private final int pixelBuffer;
        private final Matrix4f inverseViewProjection = new Matrix4f();
        private long fence;
        private long generation;
        private Vec3 cameraPosition = Vec3.ZERO;
        private float ndcX;
        private float ndcY;
        private List<DepthInterval> projectileDepthIntervals = List.of();

        private Slot(int pixelBuffer) {
            this.pixelBuffer = pixelBuffer;
        }

        private boolean isProjectileDepth(double distance) {
            for (DepthInterval interval : projectileDepthIntervals) {
                if (distance >= interval.minimum() && distance <= interval.maximum()) {
                    return true;
                }
            }
            return false;
        }
    }
}
