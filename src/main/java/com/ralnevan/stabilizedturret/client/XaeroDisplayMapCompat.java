/*
 * Draws terrain for in-game displays from xaero world map data, which it reaches by reflection. It
 * produces three kinds of output: square radar textures through fallbackTexture, resizable console
 * textures through consoleTextureId, and lists of 512-block region atlas tiles through
 * consoleMapTiles. Each entry point builds a fresh WorldMapSampler through worldMapSampler. The
 * sampler resolves a color for each block column from loaded region textures, then from cache ZIP
 * files read on one background thread, then from loaded map tiles, and it requests loads for
 * anything still missing. Per-owner state lives in identity maps keyed by the caller's owner
 * object. clearForLevelChange drops all of that state, and the shared file cache, when the client
 * level object changes.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * All state is static and shared by every caller; the private constructor at the end keeps the
 * class from being instantiated.
 */
public final class XaeroDisplayMapCompat {
    /**
     * Set before the minimap lookups in initialize run, so a lookup that throws is not tried again
     * on a later call.
     */
    private static boolean attempted;
    /**
     * Minimap reflection handles filled in by initialize; any handle after the first failing
     * lookup stays null.
     */
    private static Method currentSession;
    private static Method processor;
    private static Method minimapInterface;
    private static Method fboRenderer;
    private static Method safeRenderer;
    private static Method framebufferTexture;
    private static Method abstractTextureId;
    private static Field scalingFramebuffer;
    private static Field rotationFramebuffer;
    private static Field safeMapTexture;
    /**
     * Set on the first initializeWorldMap call whether it succeeds or not. worldMapCurrentSession
     * is assigned last there, so it is non-null only when every world map lookup succeeded.
     */
    private static boolean worldMapAttempted;
    private static Method worldMapCurrentSession;
    private static Method worldMapProcessor;
    private static Method worldMapCurrentCaveLayer;
    private static Method worldMapTile;
    private static Method worldMapTileLoaded;
    private static Method worldMapBlock;
    private static Method worldMapBlockState;
    private static Method worldMapBlockHeight;
    private static Method worldMapRegionExists;
    private static Method worldMapLeafRegion;
    private static Method worldMapSaveLoad;
    private static Method worldMapRequestLoad;
    private static Method worldMapSetNextToLoadByViewing;
    private static Method worldMapRegionLoaded;
    private static Method worldMapRegionTexture;
    private static Method worldMapLeveledRegion;
    private static Method worldMapLeveledTexture;
    private static Method worldMapLeveledHasTextures;
    private static Method worldMapRegionCacheFile;
    private static Method worldMapRegionFindCacheFile;
    private static Method worldMapTextureBuffer;
    private static Method worldMapTextureFormat;
    private static Method worldMapTextureCompressed;
    private static Method worldMapTextureId;
    private static Method worldMapRequestBranchCache;
    /**
     * Radar textures per owner, keyed by identity so two owners that compare equal still get
     * separate textures.
     */
    private static final Map<Object, MapTextureState> mapTextures = new IdentityHashMap<>();
    /**
     * Console textures per owner, built by consoleTextureId and removed by releaseConsoleTexture
     * or a level change.
     */
    private static final Map<Object, ScreenMapTextureState> screenMapTextures = new IdentityHashMap<>();
    /**
     * Last tile list handed out per owner by consoleMapTiles, with the key it was computed for.
     */
    private static final Map<Object, DirectConsoleViewState> directConsoleViews = new IdentityHashMap<>();
    /**
     * Level the per-owner maps belong to; clearForLevelChange compares against it by reference.
     */
    private static ClientLevel mapTextureLevel;
    /**
     * Appended to every registered texture name so each registration in a run gets a distinct
     * name.
     */
    private static int mapTextureSerial;
    /**
     * Most distinct regions one sampler asks the world map to load; requestRegionLoad enforces it.
     */
    private static final int MAX_REGION_LOAD_REQUESTS_PER_REFRESH = 128;
    /**
     * Most paths kept in DIRECT_CACHE; directCacheTiles also refuses views spanning more than
     * eight times this, 4096 regions.
     */
    private static final int MAX_DIRECT_CACHE_REGIONS = 512;
    /**
     * The same background color written two ways: 0x101820 as 0xRRGGBB, and below as the ABGR
     * value with red 16, green 24, blue 32 that NativeImage pixels take.
     */
    private static final int MAP_BACKGROUND_RGB = 0x101820;
    private static final int MAP_BACKGROUND_NATIVE = FastColor.ABGR32.color(255, 32, 24, 16);
    /**
     * Format value a color buffer must report to be read; anything else is ignored.
     */
    private static final int XAERO_RGBA8 = 0x8058;
    /**
     * One full 64 by 64 texture at four bytes per pixel, 16384 bytes; shorter cache buffers are
     * dropped.
     */
    private static final int XAERO_TEXTURE_BYTES = 64 * 64 * 4;
    /**
     * 16 MiB bound on any single length read from a cache file, checked before allocating or
     * skipping.
     */
    private static final int MAX_CACHE_BUFFER_BYTES = 16 * 1024 * 1024;
    /**
     * A single daemon thread parses cache ZIPs, so reads run one at a time off the calling thread
     * and do not keep the JVM from exiting.
     */
    private static final ExecutorService CACHE_READER = Executors.newSingleThreadExecutor(runnable -> {
        var thread = new Thread(runnable, "create-fire-control-xaero-cache");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently used path and
     * eviction takes from there. Every access synchronizes on the map itself because the reader
     * thread never touches it but several call sites mutate it.
     */
    private static final Map<Path, DirectCacheEntry> DIRECT_CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Concurrent set because readDirectCache adds to it from the reader thread; each path is
     * warned about at most once.
     */
    private static final Set<Path> LOGGED_CACHE_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * One-shot log flags; clearForLevelChange re-arms the last four so each new level logs its own
     * first wait, tiles and cache path.
     */
    private static boolean worldMapFailureLogged;
    private static boolean worldMapRuntimeFailureLogged;
    private static boolean directConsoleWaitingLogged;
    private static boolean directConsoleTilesLogged;
    private static boolean directCachePathLogged;
    private static boolean directCacheSuccessLogged;

    /**
     * Delegates to fallbackTexture and returns its GL texture id, or -1 when there is no level or
     * no usable world map session.
     */
    public static int liveTextureId(Object owner, Vec3 center, double range, int updateIntervalSeconds, int resolution) {
        return fallbackTexture(owner, center, range, updateIntervalSeconds, resolution);
    }

    /**
     * Null when no texture could be produced; otherwise the call just made has put an entry for
     * owner into mapTextures, so the lookup below finds it.
     */
    @Nullable
    public static ResourceLocation liveTextureLocation(Object owner, Vec3 center, double range, int updateIntervalSeconds, int resolution) {
        if (liveTextureId(owner, center, range, updateIntervalSeconds, resolution) <= 0) {
            return null;
        }
        return mapTextures.get(owner).location;
    }

    /**
     * Returns the GL id of a width by height texture covering halfSpanX and halfSpanZ blocks on
     * each side of center. The pixels are redrawn only when due: on first use, after the update
     * interval, after moving more than one drawn pixel once five ticks have passed, when a span
     * changes by more than a block, or every 20 ticks while loads are pending and the view is
     * still.
     */
    public static int consoleTextureId(Object owner, Vec3 center, double halfSpanX, double halfSpanZ,
            int updateIntervalSeconds, int requestedWidth, int requestedHeight) {
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null) {
            return -1;
        }
        var xaero = worldMapSampler();
        if (xaero == null) {
            return -1;
        }
        // Runs before the state lookup so a texture made for an earlier level is never reused.
        clearForLevelChange(level);

        // Both sides are rounded to multiples of 32 between 128 and 2048 before the pixel cap is
        // applied.
        int textureWidth = quantizedDimension(requestedWidth);
        int textureHeight = quantizedDimension(requestedHeight);
        long pixels = (long) textureWidth * textureHeight;
        // Scales both sides by the same factor toward 2_097_152 pixels, then quantizes again. For
        // example, 2048 by 2048 gives a reduction of 0.7071 and floors to 1448, which rounds up to
        // 1472 on each side.
        if (pixels > 2_097_152L) {
            double reduction = Math.sqrt(2_097_152.0D / pixels);
            textureWidth = quantizedDimension((int) Math.floor(textureWidth * reduction));
            textureHeight = quantizedDimension((int) Math.floor(textureHeight * reduction));
        }
        ScreenMapTextureState state = screenMapTextures.get(owner);
        // A size change replaces the texture; the old one is closed before a new one is registered
        // under a fresh name.
        if (state == null || state.width != textureWidth || state.height != textureHeight) {
            if (state != null) {
                state.texture.close();
            }
            var texture = new DynamicTexture(textureWidth, textureHeight, false);
            minecraft.getTextureManager()
                .register("create_fire_control_console_map_" + mapTextureSerial++, texture);
            state = new ScreenMapTextureState(texture, textureWidth, textureHeight);
            screenMapTextures.put(owner, state);
        }

        // Spans are raised to at least 100 blocks per side, so the view is always 200 or more
        // blocks across and the divisions below stay positive.
        halfSpanX = Math.max(100.0, halfSpanX);
        halfSpanZ = Math.max(100.0, halfSpanZ);
        long now = level.getGameTime();
        // Size of one drawn pixel in blocks, floored at 1. With halfSpanX 400 and width 512 it is
        // 1.5625, so a smaller move along X is not treated as movement.
        double drawnBlocksPerPixelX = Math.max(1.0, halfSpanX * 2.0 / textureWidth);
        double drawnBlocksPerPixelZ = Math.max(1.0, halfSpanZ * 2.0 / textureHeight);
        boolean moved = Math.abs(center.x - state.center.x) > drawnBlocksPerPixelX
            || Math.abs(center.z - state.center.z) > drawnBlocksPerPixelZ;
        boolean spanChanged = Math.abs(halfSpanX - state.halfSpanX) > 1.0 || Math.abs(halfSpanZ - state.halfSpanZ) > 1.0;
        // Interval clamped to 20..1200 ticks; 5 seconds gives 100 ticks, 0 gives 20, and 120 gives
        // 1200.
        long updateTicks = Math.max(20L, Math.min(1200L, updateIntervalSeconds * 20L));
        boolean first = state.updatedAt == Long.MIN_VALUE;
        // While the last pass reported pending loads, a still view is redrawn every 20 ticks to
        // pick up regions as they finish loading.
        boolean pendingPoll = state.worldMapLoadPending && !moved && now - state.updatedAt >= 20L;
        if (first || now - state.updatedAt >= updateTicks || (moved && now - state.updatedAt >= 5L) || pendingPoll || spanChanged) {
            var image = state.texture.getPixels();
            if (image != null) {
                // Only the first draw paints unresolved cells with the background; later draws
                // leave such cells as they were or as reprojection left them.
                boolean reset = first;
                // Shifting the old pixels into the new view first keeps known terrain on screen
                // where the sampler now returns null.
                if (!first && (moved || spanChanged)) {
                    reprojectConsoleImage(image, state.width, state.height,
                        state.center, state.halfSpanX, state.halfSpanZ, center, halfSpanX, halfSpanZ);
                }
                var cursor = new BlockPos.MutableBlockPos();
                for (int py = 0; py < state.height; py++) {
                    for (int px = 0; px < state.width; px++) {
                        // Samples at pixel centers. With center.x 0, halfSpanX 100 and width 128,
                        // pixel 0 maps to floor(-63.5 * 1.5625) = -100.
                        int worldX = (int) Math.floor(center.x + (px + 0.5 - state.width / 2.0) * halfSpanX * 2.0 / state.width);
                        int worldZ = (int) Math.floor(center.z + (py + 0.5 - state.height / 2.0) * halfSpanZ * 2.0 / state.height);
                        int rgb = MAP_BACKGROUND_RGB;
                        boolean resolved = false;
                        Integer xaeroRgb = xaero == null ? null : xaero.color(level, cursor, worldX, worldZ);
                        if (xaeroRgb != null) {
                            rgb = xaeroRgb;
                            resolved = true;
                        }
                        if (resolved || reset) {
                            int red = rgb >> 16 & 0xff;
                            int green = rgb >> 8 & 0xff;
                            int blue = rgb & 0xff;
                            // rgb is 0xRRGGBB, and ABGR32.color takes alpha, blue, green, red,
                            // which is the order NativeImage pixels are stored in.
                            image.setPixelRGBA(px, py, FastColor.ABGR32.color(255, blue, green, red));
                        }
                    }
                }
                // The edited pixels only reach the GPU on upload. The pending flag is read after
                // the whole pass because any sampled cell may have set it.
                state.texture.upload();
                state.worldMapLoadPending = xaero != null && xaero.hasPendingLoads();
            }
            // The time and view are recorded even when getPixels gave null, so a missing image
            // does not trigger a redraw on every call.
            state.updatedAt = now;
            state.center = center;
            state.halfSpanX = halfSpanX;
            state.halfSpanZ = halfSpanZ;
        }
        return state.texture.getId();
    }

    /**
     * Returns region atlas tiles covering the view, each 512 blocks square, for the caller to draw
     * directly. The level of detail and tile bounds computed here serve only as a cache key: a
     * result for the same key is reused for under 10 ticks.
     */
    public static List<ConsoleMapTile> consoleMapTiles(Object owner, Vec3 center,
            double halfSpanX, double halfSpanZ, int viewportWidth, int viewportHeight) {
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null) {
            return List.of();
        }
        clearForLevelChange(level);
        var xaero = worldMapSampler();
        if (xaero == null) {
            return List.of();
        }

        // Uses the coarser axis. Math.max(1, ...) keeps a zero-sized viewport from dividing by
        // zero.
        double blocksPerPixel = Math.max(halfSpanX * 2.0 / Math.max(1, viewportWidth),
            halfSpanZ * 2.0 / Math.max(1, viewportHeight));
        // Picks the largest lod up to 3 whose next power of two still fits in blocksPerPixel. A
        // value of 3 gives lod 1 and tile 128, 10 gives lod 3 and tile 512, and anything under 2
        // stays at lod 0.
        int lod = 0;
        while (lod < 3 && 1L << (lod + 1) <= blocksPerPixel) {
            lod++;
        }
        int tileSize = 64 << lod;
        int minTileX = Math.floorDiv((int) Math.floor(center.x - halfSpanX), tileSize);
        int maxTileX = Math.floorDiv((int) Math.floor(center.x + halfSpanX), tileSize);
        int minTileZ = Math.floorDiv((int) Math.floor(center.z - halfSpanZ), tileSize);
        int maxTileZ = Math.floorDiv((int) Math.floor(center.z + halfSpanZ), tileSize);
        long now = level.getGameTime();
        DirectConsoleViewState cached = directConsoleViews.get(owner);
        if (cached != null && cached.matches(lod, minTileX, maxTileX, minTileZ, maxTileZ)
            && now - cached.refreshedAt < 10L) {
            return cached.tiles;
        }
        // Walks 512-block regions through directCacheTiles rather than the lod tiles computed
        // above.
        List<ConsoleMapTile> tiles = xaero.directCacheTiles((int) Math.floor(center.x - halfSpanX),
            (int) Math.floor(center.x + halfSpanX), (int) Math.floor(center.z - halfSpanZ),
            (int) Math.floor(center.z + halfSpanZ));
        // Logged once per level, either when the first result is still empty or when tiles first
        // arrive.
        if (tiles.isEmpty() && !directConsoleWaitingLogged) {
            directConsoleWaitingLogged = true;
            StabilizedTurret.LOGGER.info("Waiting for Xaero console map cache textures");
        } else if (!tiles.isEmpty() && !directConsoleTilesLogged) {
            directConsoleTilesLogged = true;
            StabilizedTurret.LOGGER.info("Rendering {} direct Xaero texture tiles in the console", tiles.size());
        }
        // Stored even when empty, so an owner waiting for cache reads is asked again only every 10
        // ticks unless its view moves onto other tiles.
        directConsoleViews.put(owner,
            new DirectConsoleViewState(lod, minTileX, maxTileX, minTileZ, maxTileZ, now, tiles));
        return tiles;
    }

    /**
     * Closes the owner's console texture, if any, and forgets its cached tile list; an owner with
     * neither is left unchanged.
     */
    public static void releaseConsoleTexture(Object owner) {
        var removed = screenMapTextures.remove(owner);
        if (removed != null) {
            removed.texture.close();
        }
        directConsoleViews.remove(owner);
    }

    /**
     * Clamps to 128..2048 and rounds up to a multiple of 32: 1000 becomes 1024, 50 becomes 128,
     * and 2048 stays 2048.
     */
    private static int quantizedDimension(int requested) {
        int clamped = Math.max(128, Math.min(2048, requested));
        return Math.max(128, (clamped + 31) / 32 * 32);
    }

    /**
     * Acts only when the level object differs by reference from the last one seen. It then closes
     * every per-owner texture, releases radar registrations, closes atlases of finished cache
     * reads, and empties the shared cache and the owner maps. Reads still running are not
     * cancelled; their entries simply leave the map.
     */
    private static void clearForLevelChange(ClientLevel level) {
        if (level == mapTextureLevel) {
            return;
        }
        mapTextures.values().forEach(state -> {
            state.texture.close();
            Minecraft.getInstance().getTextureManager().release(state.location);
        });
        screenMapTextures.values().forEach(state -> state.texture.close());
        mapTextures.clear();
        screenMapTextures.clear();
        directConsoleViews.clear();
        mapTextureLevel = level;
        // Locked because directCacheEntry mutates the same map.
        synchronized (DIRECT_CACHE) {
            DIRECT_CACHE.values().forEach(DirectCacheEntry::closeGpuIfReady);
            DIRECT_CACHE.clear();
        }
        directCachePathLogged = false;
        directCacheSuccessLogged = false;
        directConsoleWaitingLogged = false;
        directConsoleTilesLogged = false;
    }

    /**
     * Looks up minimap session, processor, interface, renderer and framebuffer members by
     * reflection, opening the private fields with setAccessible. It runs once and is synchronized
     * so two callers cannot run it together. A missing class or member throws out to the caller
     * and leaves the remaining handles null.
     */
    private static synchronized void initialize() throws ReflectiveOperationException {
        if (attempted) return;
        attempted = true;
        var minimapSession = Class.forName("xaero.common.XaeroMinimapSession");
        currentSession = minimapSession.getMethod("getCurrentSession");
        processor = minimapSession.getMethod("getMinimapProcessor");
        var minimapProcessor = Class.forName("xaero.common.minimap.MinimapProcessor");
        minimapInterface = minimapProcessor.getMethod("getMinimapInterface");
        var minimapInterfaceType = Class.forName("xaero.common.minimap.MinimapInterface");
        fboRenderer = minimapInterfaceType.getMethod("getMinimapFBORenderer");
        safeRenderer = minimapInterfaceType.getMethod("getMinimapSafeModeRenderer");
        var rendererType = Class.forName("xaero.common.minimap.render.MinimapFBORenderer");
        scalingFramebuffer = rendererType.getDeclaredField("scalingFramebuffer");
        scalingFramebuffer.setAccessible(true);
        rotationFramebuffer = rendererType.getDeclaredField("rotationFramebuffer");
        rotationFramebuffer.setAccessible(true);
        var framebufferType = Class.forName("xaero.common.graphics.ImprovedFramebuffer");
        framebufferTexture = framebufferType.getMethod("getFramebufferTexture");
        var safeType = Class.forName("xaero.common.minimap.render.MinimapSafeModeRenderer");
        safeMapTexture = safeType.getDeclaredField("mapTexture");
        safeMapTexture.setAccessible(true);
        abstractTextureId = Class.forName("net.minecraft.client.renderer.texture.AbstractTexture").getMethod("getId");
    }

    /**
     * Keeps a square radar texture of 128, 256 or 512 pixels covering max(200, 2 * range) blocks
     * around center. It uses the same redraw rules and per-pixel sampling as consoleTextureId, but
     * tracks one range instead of two spans.
     */
    private static int fallbackTexture(Object owner, Vec3 center, double range, int updateIntervalSeconds, int resolution) {
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null) {
            return -1;
        }
        var xaero = worldMapSampler();
        if (xaero == null) {
            return -1;
        }
        // Rounds up to the next supported size: 100 gives 128, 200 gives 256, and anything above
        // 256 gives 512.
        int textureSize = resolution <= 128 ? 128 : resolution <= 256 ? 256 : 512;
        clearForLevelChange(level);
        MapTextureState state = mapTextures.get(owner);
        if (state == null || state.resolution != textureSize) {
            if (state != null) {
                state.texture.close();
            }
            var texture = new DynamicTexture(textureSize, textureSize, false);
            var location = minecraft.getTextureManager()
                .register("create_fire_control_radar_map_" + mapTextureSerial++, texture);
            state = new MapTextureState(texture, location, textureSize);
            mapTextures.put(owner, state);
        }

        long now = level.getGameTime();
        // One drawn pixel in blocks: range 300 at 256 pixels is 600 / 256, about 2.34. The
        // comparison uses distanceToSqr, which includes the Y difference, so vertical motion also
        // counts as a move.
        double movementThreshold = Math.max(1.0, Math.max(200.0, range * 2.0) / textureSize);
        boolean moved = center.distanceToSqr(state.center) > movementThreshold * movementThreshold;
        boolean rangeChanged = Math.abs(range - state.range) > 1.0;
        long updateTicks = Math.max(20L, Math.min(1200L, updateIntervalSeconds * 20L));
        boolean firstUpdate = state.updatedAt == Long.MIN_VALUE;
        boolean pendingPoll = state.worldMapLoadPending && !moved && now - state.updatedAt >= 20L;
        if (firstUpdate || now - state.updatedAt >= updateTicks || (moved && now - state.updatedAt >= 5L) || pendingPoll || rangeChanged) {
            var image = state.texture.getPixels();
            if (image != null) {
                var cursor = new BlockPos.MutableBlockPos();
                double diameter = Math.max(200.0, range * 2.0);
                boolean resetImage = firstUpdate;
                if (!firstUpdate && (moved || rangeChanged)) {
                    // Only reached after a first draw, so the stored range yields an old diameter
                    // of at least 200.
                    reprojectExistingImage(image, textureSize, state.center, state.range, center, range);
                }
                for (int py = 0; py < textureSize; py++) {
                    for (int px = 0; px < textureSize; px++) {
                        int worldX = (int) Math.floor(center.x + (px + 0.5 - textureSize / 2.0) * diameter / textureSize);
                        int worldZ = (int) Math.floor(center.z + (py + 0.5 - textureSize / 2.0) * diameter / textureSize);
                        int rgb = MAP_BACKGROUND_RGB;
                        boolean resolved = false;
                        Integer xaeroRgb = xaero == null ? null : xaero.color(level, cursor, worldX, worldZ);
                        if (xaeroRgb != null) {
                            rgb = xaeroRgb;
                            resolved = true;
                        }
                        if (resolved || resetImage) {
                            int red = rgb >> 16 & 0xff;
                            int green = rgb >> 8 & 0xff;
                            int blue = rgb & 0xff;
                            image.setPixelRGBA(px, py, FastColor.ABGR32.color(255, blue, green, red));
                        }
                    }
                }
                state.texture.upload();
                state.worldMapLoadPending = xaero != null && xaero.hasPendingLoads();
            }
            state.updatedAt = now;
            state.center = center;
            state.range = range;
        }
        return state.texture.getId();
    }

    /**
     * Moves existing pixels to where their world positions fall in the new view and fills
     * everything else with the background. The image is copied to an array first because source
     * and destination overlap. For example, at size 256 and range 128 (one block per pixel), a
     * center moving from x 0 to x 10 makes new pixel 0 world -117.5, read from old pixel 10, so
     * the picture shifts ten pixels left.
     */
    private static void reprojectExistingImage(NativeImage image, int textureSize, Vec3 oldCenter, double oldRange,
            Vec3 newCenter, double newRange) {
        int[] previous = new int[textureSize * textureSize];
        for (int y = 0; y < textureSize; y++) {
            for (int x = 0; x < textureSize; x++) {
                previous[y * textureSize + x] = image.getPixelRGBA(x, y);
            }
        }
        double oldDiameter = Math.max(200.0, oldRange * 2.0);
        double newDiameter = Math.max(200.0, newRange * 2.0);
        for (int y = 0; y < textureSize; y++) {
            for (int x = 0; x < textureSize; x++) {
                double worldX = newCenter.x + (x + 0.5 - textureSize / 2.0) * newDiameter / textureSize;
                double worldZ = newCenter.z + (y + 0.5 - textureSize / 2.0) * newDiameter / textureSize;
                int oldX = (int) Math.floor((worldX - oldCenter.x) * textureSize / oldDiameter + textureSize / 2.0);
                int oldY = (int) Math.floor((worldZ - oldCenter.z) * textureSize / oldDiameter + textureSize / 2.0);
                image.setPixelRGBA(x, y, oldX >= 0 && oldX < textureSize && oldY >= 0 && oldY < textureSize
                    ? previous[oldY * textureSize + oldX]
                    : MAP_BACKGROUND_NATIVE);
            }
        }
    }

    /**
     * Same reprojection with separate X and Z scales. It runs only after a first draw, when the
     * stored spans are already at least 100, so both divisions are by positive numbers.
     */
    private static void reprojectConsoleImage(NativeImage image, int width, int height, Vec3 oldCenter,
            double oldHalfX, double oldHalfZ, Vec3 newCenter, double newHalfX, double newHalfZ) {
        int[] previous = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                previous[y * width + x] = image.getPixelRGBA(x, y);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double worldX = newCenter.x + (x + 0.5 - width / 2.0) * newHalfX * 2.0 / width;
                double worldZ = newCenter.z + (y + 0.5 - height / 2.0) * newHalfZ * 2.0 / height;
                int oldX = (int) Math.floor((worldX - oldCenter.x) * width / (oldHalfX * 2.0) + width / 2.0);
                int oldY = (int) Math.floor((worldZ - oldCenter.z) * height / (oldHalfZ * 2.0) + height / 2.0);
                image.setPixelRGBA(x, y, oldX >= 0 && oldX < width && oldY >= 0 && oldY < height
                    ? previous[oldY * width + oldX]
                    : MAP_BACKGROUND_NATIVE);
            }
        }
    }

    /**
     * Looks up the world map processor, region, tile, pixel, texture and save-load members by
     * reflection. It runs once and is synchronized. The session accessor is stored only after
     * every other lookup succeeded, and the info line is logged only in that case.
     */
    private static synchronized void initializeWorldMap() throws ReflectiveOperationException {
        if (worldMapAttempted) {
            return;
        }
        worldMapAttempted = true;
        var worldMapSession = Class.forName("xaero.map.WorldMapSession");
        var sessionAccessor = worldMapSession.getMethod("getCurrentSession");
        worldMapProcessor = worldMapSession.getMethod("getMapProcessor");
        var mapProcessor = Class.forName("xaero.map.MapProcessor");
        worldMapCurrentCaveLayer = mapProcessor.getMethod("getCurrentCaveLayer");
        worldMapTile = mapProcessor.getMethod("getMapTile", int.class, int.class, int.class);
        worldMapLeveledRegion = mapProcessor.getMethod("getLeveledRegion", int.class, int.class, int.class, int.class);
        worldMapRegionExists = mapProcessor.getMethod("regionDetectionExists", int.class, int.class, int.class);
        worldMapLeafRegion = mapProcessor.getMethod("getLeafMapRegion", int.class, int.class, int.class, boolean.class);
        worldMapSaveLoad = mapProcessor.getMethod("getMapSaveLoad");
        var mapTile = Class.forName("xaero.map.region.MapTile");
        worldMapTileLoaded = mapTile.getMethod("isLoaded");
        worldMapBlock = mapTile.getMethod("getBlock", int.class, int.class);
        var mapPixel = Class.forName("xaero.map.region.MapPixel");
        worldMapBlockState = mapPixel.getMethod("getState");
        var mapBlock = Class.forName("xaero.map.region.MapBlock");
        worldMapBlockHeight = mapBlock.getMethod("getHeight");
        var mapRegion = Class.forName("xaero.map.region.MapRegion");
        worldMapRegionLoaded = mapRegion.getMethod("isLoaded");
        worldMapRegionTexture = mapRegion.getMethod("getTexture", int.class, int.class);
        var leveledRegion = Class.forName("xaero.map.region.LeveledRegion");
        worldMapLeveledTexture = leveledRegion.getMethod("getTexture", int.class, int.class);
        worldMapLeveledHasTextures = leveledRegion.getMethod("hasTextures");
        worldMapRegionCacheFile = leveledRegion.getMethod("getCacheFile");
        worldMapRegionFindCacheFile = mapRegion.getMethod("findCacheFile", Class.forName("xaero.map.file.MapSaveLoad"));
        var regionTexture = Class.forName("xaero.map.region.texture.RegionTexture");
        worldMapTextureBuffer = regionTexture.getMethod("getDirectColorBuffer");
        worldMapTextureFormat = regionTexture.getMethod("getColorBufferFormat");
        worldMapTextureCompressed = regionTexture.getMethod("isColorBufferCompressed");
        worldMapTextureId = regionTexture.getMethod("getGlColorTexture");
        var mapSaveLoad = Class.forName("xaero.map.file.MapSaveLoad");
        worldMapRequestLoad = mapSaveLoad.getMethod("requestLoad", mapRegion, String.class, boolean.class);
        worldMapSetNextToLoadByViewing = mapSaveLoad.getMethod("setNextToLoadByViewing", leveledRegion);
        worldMapRequestBranchCache = mapSaveLoad.getMethod("requestBranchCache",
            Class.forName("xaero.map.region.BranchLeveledRegion"), String.class, boolean.class);
        worldMapCurrentSession = sessionAccessor;
        StabilizedTurret.LOGGER.info("Xaero World Map display compatibility initialized with direct cache reading");
    }

    @Nullable
    private static WorldMapSampler worldMapSampler() {
        try {
            if (!worldMapAttempted) {
                initializeWorldMap();
            }
            if (worldMapCurrentSession == null) {
                return null;
            }
            var session = worldMapCurrentSession.invoke(null);
            var processor = session == null ? null : worldMapProcessor.invoke(session);
            if (processor == null) {
                return null;
            }
            // The current cave layer is captured once and passed to every tile and region lookup
            // this sampler makes.
            int layer = ((Number) worldMapCurrentCaveLayer.invoke(processor)).intValue();
            var saveLoad = worldMapSaveLoad.invoke(processor);
            return saveLoad == null ? null : new WorldMapSampler(processor, saveLoad, layer);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!worldMapFailureLogged) {
                worldMapFailureLogged = true;
                StabilizedTurret.LOGGER.warn("Could not initialize Xaero World Map display compatibility", failure);
            }
            return null;
        }
    }

    /**
     * One refresh's view into world map data. Keys pack two int coordinates into one long. The
     * chunk-level memo caches loaded tiles and known misses, and the region-level memos cache
     * regions, known-absent regions, load requests and cache-file lookups.
     */
    private static final class WorldMapSampler {
        private final Object processor;
        private final Object saveLoad;
        private final int layer;
        private final Map<Long, Object> tiles = new HashMap<>();
        private final Set<Long> missing = new HashSet<>();
        private final Map<Long, Object> regions = new HashMap<>();
        private final Set<Long> missingRegions = new HashSet<>();
        private final Set<Long> requestedRegions = new HashSet<>();
        /**
         * Holds only regions whose cache file was found; a region with no file is absent here but
         * present in resolvedDirectCachePaths.
         */
        private final Map<Long, @Nullable DirectCacheEntry> directCaches = new HashMap<>();
        private final Set<Long> resolvedDirectCachePaths = new HashSet<>();
        private int regionLoadRequests;
        private int cacheAtlasUploads;
        private boolean pendingLoads;

        private WorldMapSampler(Object processor, Object saveLoad, int layer) {
            this.processor = processor;
            this.saveLoad = saveLoad;
            this.layer = layer;
        }

        @Nullable
        private Integer color(ClientLevel level, BlockPos.MutableBlockPos cursor, int worldX, int worldZ) {
            int chunkX = Math.floorDiv(worldX, 16);
            int chunkZ = Math.floorDiv(worldZ, 16);
            // The high 32 bits hold chunkX and the low 32 bits hold chunkZ masked to unsigned. For
            // example, chunkX 1 and chunkZ -1 give 0x1FFFFFFFF. Because & binds tighter than ^, no
            // sign bits of chunkZ reach the high half.
            long key = (long) chunkX << 32 ^ chunkZ & 0xffffffffL;
            if (missing.contains(key)) {
                return null;
            }
            try {
                var region = region(chunkX, chunkZ);
                if (region == null) {
                    return null;
                }
                Integer cachedColor = textureColor(region, worldX, worldZ);
                if (cachedColor != null) {
                    return cachedColor;
                }
                Integer directColor = directCacheColor(region, chunkX, chunkZ, worldX, worldZ);
                if (directColor != null) {
                    return directColor;
                }
                // Reached only when neither texture source had a color. The region is requested
                // once, and the tile path continues only if the region is already loaded.
                requestRegionLoad(region, chunkX, chunkZ);
                if (!Boolean.TRUE.equals(worldMapRegionLoaded.invoke(region))) {
                    return null;
                }
                var tile = tiles.get(key);
                if (tile == null) {
                    tile = worldMapTile.invoke(processor, layer, chunkX, chunkZ);
                    // An absent or unloaded tile marks the chunk missing for the rest of this
                    // sampler, so every other column in that 16 by 16 area returns null at once.
                    if (tile == null || !Boolean.TRUE.equals(worldMapTileLoaded.invoke(tile))) {
                        missing.add(key);
                        return null;
                    }
                    tiles.put(key, tile);
                }
                // Block index inside the chunk, 0..15; floorMod keeps negative coordinates in
                // range, so worldX -1 gives 15.
                var block = worldMapBlock.invoke(tile, Math.floorMod(worldX, 16), Math.floorMod(worldZ, 16));
                if (block == null) {
                    return null;
                }
                var rawState = worldMapBlockState.invoke(block);
                // Anything that is not a BlockState, and any air block, counts as no color.
                if (!(rawState instanceof BlockState state) || state.isAir()) {
                    return null;
                }
                // The block's stored height places the cursor so getMapColor sees the surface
                // position; MapColor.NONE also counts as no color.
                int y = ((Number) worldMapBlockHeight.invoke(block)).intValue();
                cursor.set(worldX, y, worldZ);
                var map = state.getMapColor(level, cursor);
                return map == MapColor.NONE ? null : map.col;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                if (!worldMapRuntimeFailureLogged) {
                    worldMapRuntimeFailureLogged = true;
                    StabilizedTurret.LOGGER.warn("Failed while sampling Xaero World Map data for a display", failure);
                }
                missing.add(key);
                return null;
            }
        }

        @Nullable
        private Object region(int chunkX, int chunkZ) throws ReflectiveOperationException {
            int regionX = Math.floorDiv(chunkX, 32);
            int regionZ = Math.floorDiv(chunkZ, 32);
            long key = (long) regionX << 32 ^ regionZ & 0xffffffffL;
            if (missingRegions.contains(key)) {
                return null;
            }
            var region = regions.get(key);
            if (region == null) {
                region = worldMapLeafRegion.invoke(processor, layer, regionX, regionZ, false);
                if (region == null) {
                    boolean exists = Boolean.TRUE.equals(worldMapRegionExists.invoke(processor, layer, regionX, regionZ));
                    if (!exists) {
                        missingRegions.add(key);
                        return null;
                    }
                    region = worldMapLeafRegion.invoke(processor, layer, regionX, regionZ, true);
                }
                if (region == null) {
                    missingRegions.add(key);
                    return null;
                }
                regions.put(key, region);
            }
            return region;
        }

        @Nullable
        private Integer textureColor(Object region, int worldX, int worldZ) throws ReflectiveOperationException {
            int textureX = Math.floorMod(Math.floorDiv(worldX, 64), 8);
            int textureZ = Math.floorMod(Math.floorDiv(worldZ, 64), 8);
            var texture = worldMapRegionTexture.invoke(region, textureX, textureZ);
            if (texture == null || Boolean.TRUE.equals(worldMapTextureCompressed.invoke(texture))
                || ((Number) worldMapTextureFormat.invoke(texture)).intValue() != XAERO_RGBA8) {
                return null;
            }
            var rawBuffer = worldMapTextureBuffer.invoke(texture);
            if (!(rawBuffer instanceof ByteBuffer buffer)) {
                return null;
            }
            int pixelX = Math.floorMod(worldX, 64);
            int pixelZ = Math.floorMod(worldZ, 64);
            int offset = (pixelZ * 64 + pixelX) * 4;
            // Rejects a buffer too short to hold the addressed pixel.
            if (offset < 0 || offset + 4 > buffer.limit()) {
                return null;
            }
            // Color channels sit in the upper three bytes of the packed pixel
            int packed = buffer.getInt(offset);
            int red = packed >>> 8 & 0xff;
            int green = packed >>> 16 & 0xff;
            int blue = packed >>> 24 & 0xff;
            // All-zero RGB is treated as no data, so fully black terrain also falls through to the
            // next source.
            if ((red | green | blue) == 0) {
                return null;
            }
            return red << 16 | green << 8 | blue;
        }

        @Nullable
        private Integer directCacheColor(Object region, int chunkX, int chunkZ, int worldX, int worldZ)
            throws ReflectiveOperationException {
            int regionX = Math.floorDiv(chunkX, 32);
            int regionZ = Math.floorDiv(chunkZ, 32);
            DirectCacheEntry entry = resolveDirectCacheEntry(region, regionX, regionZ);
            if (entry == null) {
                return null;
            }
            XaeroCacheRegion cache = entry.ready();
            if (cache == null) {
                pendingLoads = true;
                return null;
            }
            return cache.color(worldX, worldZ);
        }

        @Nullable
        private DirectCacheEntry resolveDirectCacheEntry(Object region, int regionX, int regionZ)
            throws ReflectiveOperationException {
            long regionKey = (long) regionX << 32 ^ regionZ & 0xffffffffL;
            DirectCacheEntry entry = directCaches.get(regionKey);
            if (resolvedDirectCachePaths.add(regionKey)) {
                var cacheFile = (File) worldMapRegionCacheFile.invoke(region);
                if (cacheFile == null || !cacheFile.isFile()) {
                    cacheFile = (File) worldMapRegionFindCacheFile.invoke(region, saveLoad);
                }
                if (cacheFile != null && cacheFile.isFile()) {
                    // The normalized absolute path is the DIRECT_CACHE key, so the same file
                    // reached through different relative paths shares one entry.
                    var path = cacheFile.toPath().toAbsolutePath().normalize();
                    entry = directCacheEntry(path);
                    directCaches.put(regionKey, entry);
                    if (!directCachePathLogged) {
                        directCachePathLogged = true;
                        StabilizedTurret.LOGGER.info("Reading Xaero display terrain directly from {}", path);
                    }
                }
            }
            return entry;
        }

        /**
         * Any unloaded region sets pendingLoads. At most 128 distinct regions are requested per
         * sampler, each only once, and the first request also calls setNextToLoadByViewing on that
         * region.
         */
        private void requestRegionLoad(Object region, int chunkX, int chunkZ) throws ReflectiveOperationException {
            if (Boolean.TRUE.equals(worldMapRegionLoaded.invoke(region))) {
                return;
            }
            pendingLoads = true;
            int regionX = Math.floorDiv(chunkX, 32);
            int regionZ = Math.floorDiv(chunkZ, 32);
            long key = (long) regionX << 32 ^ regionZ & 0xffffffffL;
            if (regionLoadRequests < MAX_REGION_LOAD_REQUESTS_PER_REFRESH && requestedRegions.add(key)) {
                worldMapRequestLoad.invoke(saveLoad, region, "Create Fire Control display", false);
                if (regionLoadRequests == 0) {
                    worldMapSetNextToLoadByViewing.invoke(saveLoad, region);
                }
                regionLoadRequests++;
            }
        }

        private boolean hasPendingLoads() {
            return pendingLoads;
        }

        /**
         * Lists GL texture ids of leveled region textures, 8 by 8 tiles per region, each tile 64
         * << lod blocks wide. A missing leveled region is built through ensureLeveledRegion and
         * fetched again. Each region is asked to load once per call: lod 0 through
         * requestRegionLoad using chunk coordinates regionX * 32, and higher lods through
         * requestBranchCache plus setNextToLoadByViewing. Regions without textures and ids of 0 or
         * below are skipped. On failure, the tiles gathered so far are returned.
         */
        private List<ConsoleMapTile> directTiles(int lod, int minTileX, int maxTileX, int minTileZ, int maxTileZ) {
            var result = new ArrayList<ConsoleMapTile>();
            int tileWorldSize = 64 << lod;
            Set<Long> requestedLeveledRegions = new HashSet<>();
            try {
                for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
                    for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                        int regionX = Math.floorDiv(tileX, 8);
                        int regionZ = Math.floorDiv(tileZ, 8);
                        long regionKey = (long) regionX << 32 ^ regionZ & 0xffffffffL;
                        var region = worldMapLeveledRegion.invoke(processor, layer, regionX, regionZ, lod);
                        if (region == null) {
                            ensureLeveledRegion(regionX, regionZ, lod);
                            region = worldMapLeveledRegion.invoke(processor, layer, regionX, regionZ, lod);
                        }
                        if (region == null) {
                            continue;
                        }
                        if (requestedLeveledRegions.add(regionKey)) {
                            if (lod == 0) {
                                requestRegionLoad(region, regionX * 32, regionZ * 32);
                            } else {
                                pendingLoads = true;
                                worldMapRequestBranchCache.invoke(saveLoad, region, "Create Fire Control console", false);
                                worldMapSetNextToLoadByViewing.invoke(saveLoad, region);
                            }
                        }
                        if (!Boolean.TRUE.equals(worldMapLeveledHasTextures.invoke(region))) {
                            continue;
                        }
                        var texture = worldMapLeveledTexture.invoke(region, Math.floorMod(tileX, 8), Math.floorMod(tileZ, 8));
                        if (texture != null) {
                            int textureId = ((Number) worldMapTextureId.invoke(texture)).intValue();
                            if (textureId > 0) {
                                result.add(new ConsoleMapTile(textureId, null, tileX * tileWorldSize,
                                    tileZ * tileWorldSize, tileWorldSize));
                            }
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                if (!worldMapRuntimeFailureLogged) {
                    worldMapRuntimeFailureLogged = true;
                    StabilizedTurret.LOGGER.warn("Failed while directly rendering Xaero World Map textures", failure);
                }
            }
            return List.copyOf(result);
        }

        /**
         * Returns one 512-block tile per region whose cache file has been read and holds textures.
         * Region bounds come from floorDiv by 512, so a view from -600 to 600 covers regions
         * -2..1, four per axis. A view spanning more than 4096 regions returns nothing.
         */
        private List<ConsoleMapTile> directCacheTiles(int minWorldX, int maxWorldX, int minWorldZ, int maxWorldZ) {
            var result = new ArrayList<ConsoleMapTile>();
            int minRegionX = Math.floorDiv(minWorldX, 512);
            int maxRegionX = Math.floorDiv(maxWorldX, 512);
            int minRegionZ = Math.floorDiv(minWorldZ, 512);
            int maxRegionZ = Math.floorDiv(maxWorldZ, 512);
            long regionCount = (long) (maxRegionX - minRegionX + 1) * (maxRegionZ - minRegionZ + 1);
            if (regionCount > MAX_DIRECT_CACHE_REGIONS * 8L) {
                return List.of();
            }
            try {
                for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                    for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                        // region takes chunk coordinates, so the region index is multiplied by 32
                        // and divided back inside.
                        var region = region(regionX * 32, regionZ * 32);
                        if (region == null) {
                            continue;
                        }
                        var entry = resolveDirectCacheEntry(region, regionX, regionZ);
                        if (entry == null) {
                            continue;
                        }
                        var cache = entry.ready();
                        if (cache == null) {
                            pendingLoads = true;
                            continue;
                        }
                        // At most two new atlases are uploaded per refresh
                        if (!cache.hasGpuTexture() && cacheAtlasUploads >= 2) {
                            continue;
                        }
                        // The counter rises before textureId runs, including for caches whose
                        // textureId returns -1 because they hold no textures.
                        if (!cache.hasGpuTexture()) {
                            cacheAtlasUploads++;
                        }
                        int textureId = cache.textureId();
                        if (textureId > 0) {
                            result.add(new ConsoleMapTile(textureId, cache.textureLocation(),
                                regionX * 512, regionZ * 512, 512));
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                if (!worldMapRuntimeFailureLogged) {
                    worldMapRuntimeFailureLogged = true;
                    StabilizedTurret.LOGGER.warn("Failed while loading Xaero cache atlases for the console", failure);
                }
            }
            return List.copyOf(result);
        }

        /**
         * A leveled region at lod covers (1 << lod) squared leaf regions, starting at regionX <<
         * lod. The first leaf that regionDetectionExists reports is fetched with the flag true,
         * and the loop then returns. At lod 2 that is up to 16 checks.
         */
        private void ensureLeveledRegion(int regionX, int regionZ, int lod) throws ReflectiveOperationException {
            int leafCount = 1 << lod;
            int leafStartX = regionX * leafCount;
            int leafStartZ = regionZ * leafCount;
            for (int dz = 0; dz < leafCount; dz++) {
                for (int dx = 0; dx < leafCount; dx++) {
                    int leafX = leafStartX + dx;
                    int leafZ = leafStartZ + dz;
                    if (Boolean.TRUE.equals(worldMapRegionExists.invoke(processor, layer, leafX, leafZ))) {
                        worldMapLeafRegion.invoke(processor, layer, leafX, leafZ, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * One square tile: its GL id, its registered location when there is one (directTiles passes
     * null), its world minimum corner, and its edge length in blocks.
     */
    public record ConsoleMapTile(int textureId, @Nullable ResourceLocation textureLocation, int minX, int minZ, int size) {
    }

    /**
     * Cached consoleMapTiles result; matches compares only the lod and tile bounds, and the caller
     * checks freshness separately.
     */
    private record DirectConsoleViewState(int lod, int minTileX, int maxTileX,
            int minTileZ, int maxTileZ, long refreshedAt, List<ConsoleMapTile> tiles) {
        private boolean matches(int otherLod, int otherMinX, int otherMaxX, int otherMinZ, int otherMaxZ) {
            return lod == otherLod && minTileX == otherMinX && maxTileX == otherMaxX
                && minTileZ == otherMinZ && maxTileZ == otherMaxZ;
        }
    }

    /**
     * Returns the shared entry for a cache file, reusing it while the file's modification time and
     * size both match. Otherwise it closes the old atlas, starts an async read on CACHE_READER,
     * inserts the new entry, and evicts least recently used paths beyond 512, closing their
     * atlases if already read. A stat failure returns a fresh failed entry that is not stored, so
     * the next sampler tries again.
     */
    private static DirectCacheEntry directCacheEntry(Path path) {
        long modified;
        long size;
        try {
            modified = Files.getLastModifiedTime(path).toMillis();
            size = Files.size(path);
        } catch (IOException failure) {
            logCacheFailure(path, failure);
            return DirectCacheEntry.failed();
        }
        synchronized (DIRECT_CACHE) {
            // In an access-ordered map, get also marks the path most recently used, which protects
            // it from the eviction loop below.
            DirectCacheEntry existing = DIRECT_CACHE.get(path);
            if (existing != null && existing.modified == modified && existing.size == size) {
                return existing;
            }
            if (existing != null) {
                existing.closeGpuIfReady();
            }
            DirectCacheEntry created = new DirectCacheEntry(modified, size,
                CompletableFuture.supplyAsync(() -> readDirectCache(path), CACHE_READER));
            DIRECT_CACHE.put(path, created);
            while (DIRECT_CACHE.size() > MAX_DIRECT_CACHE_REGIONS) {
                var oldest = DIRECT_CACHE.keySet().iterator().next();
                var removed = DIRECT_CACHE.remove(oldest);
                if (removed != null) {
                    removed.closeGpuIfReady();
                }
            }
            return created;
        }
    }

    /**
     * Runs on the reader thread. It uses the ZIP entry named cache.xaero, or else the first
     * non-directory entry. An I/O or runtime failure is logged once per path and yields EMPTY, so
     * in those cases the future still completes normally.
     */
    private static XaeroCacheRegion readDirectCache(Path path) {
        try (var zip = new ZipFile(path.toFile())) {
            var entry = zip.getEntry("cache.xaero");
            if (entry == null) {
                var entries = zip.entries();
                while (entries.hasMoreElements()) {
                    var candidate = entries.nextElement();
                    if (!candidate.isDirectory()) {
                        entry = candidate;
                        break;
                    }
                }
            }
            if (entry == null) {
                throw new IOException("Xaero cache ZIP is empty");
            }
            try (var input = new DataInputStream(new BufferedInputStream(zip.getInputStream(entry)))) {
                XaeroCacheRegion result = readXaeroCacheData(input);
                if (!directCacheSuccessLogged) {
                    directCacheSuccessLogged = true;
                    StabilizedTurret.LOGGER.info(
                        "Loaded {} saved Xaero terrain textures for connected displays from {}",
                        result.textureCount(), path);
                }
                return result;
            }
        } catch (IOException | RuntimeException failure) {
            logCacheFailure(path, failure);
            return XaeroCacheRegion.EMPTY;
        }
    }

    /**
     * Parses one cache stream, keeping only usable color buffers and skipping every other section
     * by the lengths the stream gives. Fields must be read in exact order, because one wrong skip
     * shifts every later field.
     */
    private static XaeroCacheRegion readXaeroCacheData(DataInputStream input) throws IOException {
        int combinedVersion = input.readInt();
        // Major is the low 16 bits and minor the high 16; only majors 19 to 25 are read, and any
        // other value throws.
        int major = combinedVersion & 0xffff;
        int minor = combinedVersion >>> 16 & 0xffff;
        if (major < 19 || major > 25) {
            throw new IOException("Unsupported Xaero cache version " + major + '.' + minor);
        }
        // Skip the version-dependent header fields
        if (major >= 9) {
            input.readInt();
        }
        if (major >= 11) {
            input.readInt();
        }
        if (major >= 18) {
            input.readInt();
        }
        if (major >= 23) {
            input.readInt();
        }
        if (major >= 24) {
            input.readInt();
        }
        int coordinate;
        // Entries run until a 255 byte, and each is followed by one int that is read and
        // discarded.
        while ((coordinate = input.readUnsignedByte()) != 255) {
            input.readInt();
        }
        skipBiomePalette(input, major);

        byte[][] textures = new byte[64][];
        // Texture records run until a 255 byte. The byte's high nibble is X and the low nibble is
        // Z, so 0x35 is texture (3, 5).
        while ((coordinate = input.readUnsignedByte()) != 255) {
            int textureX = coordinate >>> 4;
            int textureZ = coordinate & 0xf;
            boolean compressed = input.readUnsignedByte() == 1;
            int format = input.readInt();
            int dataLength = input.readInt();
            // Lengths are bounded before allocating. readNBytes returning fewer bytes than asked
            // means the stream ended early.
            if (dataLength < 0 || dataLength > MAX_CACHE_BUFFER_BYTES) {
                throw new IOException("Invalid Xaero texture byte length " + dataLength);
            }
            byte[] colorData = input.readNBytes(dataLength);
            if (colorData.length != dataLength) {
                throw new EOFException("Truncated Xaero texture color data");
            }
            // A buffer is kept only if it is uncompressed, in the accepted format, at least a full
            // 64 by 64 by 4 bytes, and inside the 8 by 8 grid. The index textureX * 8 + textureZ
            // matches the one used by XaeroCacheRegion.color and textureId.
            if (!compressed && format == XAERO_RGBA8 && dataLength >= XAERO_TEXTURE_BYTES && textureX < 8 && textureZ < 8) {
                textures[textureX * 8 + textureZ] = colorData;
            }
            // Skips the per-texture trailing sections. Which sections exist depends on major, and
            // the height section length depends on whether minor is 0.
            if (major >= 14) {
                input.readBoolean();
            } else if (major > 2) {
                skipChecked(input, input.readInt());
            }
            if (major >= 13) {
                int heightLongs = minor == 0 ? 586 : 1024;
                skipChecked(input, heightLongs * 8L);
                if (major >= 17) {
                    skipChecked(input, heightLongs * 8L);
                }
            }
            skipBiomeIndexStorage(input, major);
            if (major == 16) {
                skipChecked(input, 512L);
            }
        }
        return new XaeroCacheRegion(textures);
    }

    /**
     * Skips the region biome palette of up to 65536 entries, each starting with a marker byte.
     * Marker 255 has no body, 0 is followed by a modified UTF string, and any other value is
     * followed by an int plus, for majors up to 20, a short.
     */
    private static void skipBiomePalette(DataInputStream input, int major) throws IOException {
        if (major < 19) {
            return;
        }
        int count = input.readInt();
        if (count < 0 || count > 65_536) {
            throw new IOException("Invalid Xaero biome palette size " + count);
        }
        for (int i = 0; i < count; i++) {
            int marker = input.readUnsignedByte();
            if (marker == 255) {
                continue;
            }
            if (marker == 0) {
                input.readUTF();
            } else {
                input.readInt();
                if (major <= 20) {
                    input.readShort();
                }
            }
        }
    }

    /**
     * Skips a texture's biome index section: a palette of up to 4096 ints, each one other than -1
     * followed by a short, with size 0 ending the section at once. A 64 by 64 array of two-byte
     * values (8192 bytes) then follows, always for major 19 and otherwise only when the next byte
     * is 1.
     */
    private static void skipBiomeIndexStorage(DataInputStream input, int major) throws IOException {
        if (major < 19) {
            return;
        }
        int paletteSize = input.readInt();
        if (paletteSize < 0 || paletteSize > 4_096) {
            throw new IOException("Invalid Xaero texture biome palette size " + paletteSize);
        }
        if (paletteSize == 0) {
            return;
        }
        for (int i = 0; i < paletteSize; i++) {
            int value = input.readInt();
            if (value != -1) {
                input.readShort();
            }
        }
        if (major == 19 || input.readUnsignedByte() == 1) {
            skipChecked(input, 64 * 64 * 2L);
        }
    }

    /**
     * Rejects negative lengths and lengths over 16 MiB; skipNBytes throws EOFException if the
     * stream ends first.
     */
    private static void skipChecked(DataInputStream input, long byteCount) throws IOException {
        if (byteCount < 0 || byteCount > MAX_CACHE_BUFFER_BYTES) {
            throw new IOException("Invalid Xaero cache section length " + byteCount);
        }
        input.skipNBytes(byteCount);
    }

    /**
     * The set add returns false for a path already recorded, so each file produces one warning per
     * run.
     */
    private static void logCacheFailure(Path path, Throwable failure) {
        if (LOGGED_CACHE_FAILURES.add(path)) {
            StabilizedTurret.LOGGER.warn("Could not read Xaero terrain cache {} for connected displays", path, failure);
        }
    }

    /**
     * Pairs an async cache read with the file modification time and size it was started for.
     * failed() uses -1 for both and is already completed with EMPTY.
     */
    private static final class DirectCacheEntry {
        private final long modified;
        private final long size;
        private final CompletableFuture<XaeroCacheRegion> future;

        private DirectCacheEntry(long modified, long size, CompletableFuture<XaeroCacheRegion> future) {
            this.modified = modified;
            this.size = size;
            this.future = future;
        }

        private static DirectCacheEntry failed() {
            return new DirectCacheEntry(-1L, -1L, CompletableFuture.completedFuture(XaeroCacheRegion.EMPTY));
        }

        @Nullable
        private XaeroCacheRegion ready() {
            return future.isDone() ? future.getNow(XaeroCacheRegion.EMPTY) : null;
        }

        /**
         * An unfinished read is left running, and any atlas it would later get is never built
         * because the entry is no longer reachable.
         */
        private void closeGpuIfReady() {
            XaeroCacheRegion ready = ready();
            if (ready != null) {
                ready.closeGpu();
            }
        }
    }

    /**
     * Holds up to 64 raw 64 by 64 color buffers for one region, indexed by textureX * 8 +
     * textureZ, and lazily one 512 by 512 GPU atlas built from them. EMPTY has no buffers, so
     * textureId returns -1 for it and never builds an atlas.
     */
    private static final class XaeroCacheRegion {
        private static final XaeroCacheRegion EMPTY = new XaeroCacheRegion(new byte[64][]);
        private final byte[][] textures;
        @Nullable private DynamicTexture gpuTexture;
        @Nullable private ResourceLocation gpuLocation;

        private XaeroCacheRegion(byte[][] textures) {
            this.textures = textures;
        }

        private int textureCount() {
            int count = 0;
            for (byte[] texture : textures) {
                if (texture != null) {
                    count++;
                }
            }
            return count;
        }

        private boolean hasGpuTexture() {
            return gpuTexture != null;
        }

        /**
         * Builds the atlas on the first call. It fills the background everywhere, then copies each
         * buffer to (textureX * 64, textureZ * 64), reading red, green and blue from bytes 1, 2
         * and 3 of each four-byte pixel. The atlas is registered and uploaded once, and later
         * calls return the same id until closeGpu.
         */
        private int textureId() {
            if (textureCount() == 0) {
                return -1;
            }
            if (gpuTexture == null) {
                var minecraft = Minecraft.getInstance();
                var created = new DynamicTexture(512, 512, false);
                var image = created.getPixels();
                // Without pixel memory there is nothing to draw into, so the texture is closed and
                // -1 is returned.
                if (image == null) {
                    created.close();
                    return -1;
                }
                for (int z = 0; z < 512; z++) {
                    for (int x = 0; x < 512; x++) {
                        image.setPixelRGBA(x, z, MAP_BACKGROUND_NATIVE);
                    }
                }
                for (int textureX = 0; textureX < 8; textureX++) {
                    for (int textureZ = 0; textureZ < 8; textureZ++) {
                        byte[] data = textures[textureX * 8 + textureZ];
                        if (data == null) {
                            continue;
                        }
                        for (int pixelZ = 0; pixelZ < 64; pixelZ++) {
                            for (int pixelX = 0; pixelX < 64; pixelX++) {
                                int offset = (pixelZ * 64 + pixelX) * 4;
                                int red = data[offset + 1] & 0xff;
                                int green = data[offset + 2] & 0xff;
                                int blue = data[offset + 3] & 0xff;
                                image.setPixelRGBA(textureX * 64 + pixelX, textureZ * 64 + pixelZ,
                                    FastColor.ABGR32.color(255, blue, green, red));
                            }
                        }
                    }
                }
                gpuLocation = minecraft.getTextureManager().register(
                    "create_fire_control_xaero_region_" + mapTextureSerial++, created);
                created.upload();
                gpuTexture = created;
            }
            return gpuTexture.getId();
        }

        @Nullable
        private ResourceLocation textureLocation() {
            return gpuLocation;
        }

        /**
         * Closes the atlas and releases its registered location; a later textureId call would
         * rebuild the atlas from the retained buffers.
         */
        private void closeGpu() {
            if (gpuTexture != null) {
                gpuTexture.close();
                gpuTexture = null;
            }
            if (gpuLocation != null) {
                Minecraft.getInstance().getTextureManager().release(gpuLocation);
            }
            gpuLocation = null;
        }

        @Nullable
        private Integer color(int worldX, int worldZ) {
            int textureX = Math.floorMod(Math.floorDiv(worldX, 64), 8);
            int textureZ = Math.floorMod(Math.floorDiv(worldZ, 64), 8);
            byte[] texture = textures[textureX * 8 + textureZ];
            if (texture == null) {
                return null;
            }
            int pixelX = Math.floorMod(worldX, 64);
            int pixelZ = Math.floorMod(worldZ, 64);
            int offset = (pixelZ * 64 + pixelX) * 4;
            int red = texture[offset + 1] & 0xff;
            int green = texture[offset + 2] & 0xff;
            int blue = texture[offset + 3] & 0xff;
            if ((red | green | blue) == 0) {
                return null;
            }
            return red << 16 | green << 8 | blue;
        }
    }

    /**
     * A radar texture and the view it last showed. updatedAt at Long.MIN_VALUE marks a texture
     * never drawn, and center and range feed the reprojection on the next move.
     */
    private static final class MapTextureState {
        private final DynamicTexture texture;
        private final ResourceLocation location;
        private final int resolution;
        private long updatedAt = Long.MIN_VALUE;
        private Vec3 center = Vec3.ZERO;
        private double range;
        private boolean worldMapLoadPending;

        private MapTextureState(DynamicTexture texture, ResourceLocation location, int resolution) {
            this.texture = texture;
            this.location = location;
            this.resolution = resolution;
        }
    }

    /**
     * A console texture and the view it last showed. The initial spans of 1.0 are replaced on the
     * first draw, which skips reprojection, so reprojection always sees spans of at least 100.
     */
    private static final class ScreenMapTextureState {
        private final DynamicTexture texture;
        private final int width;
        private final int height;
        private long updatedAt = Long.MIN_VALUE;
        private Vec3 center = Vec3.ZERO;
        private double halfSpanX = 1.0;
        private double halfSpanZ = 1.0;
        private boolean worldMapLoadPending;

        private ScreenMapTextureState(DynamicTexture texture, int width, int height) {
            this.texture = texture;
            this.width = width;
            this.height = height;
        }
    }

    private XaeroDisplayMapCompat() {
    }
}
