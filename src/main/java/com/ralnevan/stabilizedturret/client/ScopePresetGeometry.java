/*
 * Turns each scope preset's frame and reticle mask images into cached lists of horizontal pixel
 * runs, then fills those runs as screen rectangles. Loading scans each row for consecutive pixels
 * whose luminance-or-alpha byte is non-zero. Drawing maps each run's offset from image pixel (712,
 * 400) onto an anchor: the frame uses the screen centre and the screen-to-reference ratio, and the
 * reticle uses a given anchor and that ratio times amount. Presets other than DEFAULT and ELB draw
 * only columns up to 712 and mirror them across the anchor.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Draws PNG-derived frame and sight geometry.  The art asset is never overlaid as an image; instead
 * its set pixels are scaled as a 1424x800 GUI element would be, then rasterized into screen-resolution
 * rectangles.
 */
final class ScopePresetGeometry {

    private static final int REFERENCE_WIDTH = 1424;
    private static final int REFERENCE_HEIGHT = 800;
    private static final int BLACK = 0xFF000000;

    /**
     * A failed image load is cached as an empty layer, so each error is logged once and never
     * retried.
     */
    private static final EnumMap<ScopePreset, Layers> CACHE = new EnumMap<>(ScopePreset.class);

    private ScopePresetGeometry() {
    }

    static void drawFrame(GuiGraphics graphics, int width, int height, ScopePreset preset) {
        layers(preset).frame().draw(
                graphics, width * 0.5, height * 0.5,
                width / (double) REFERENCE_WIDTH, height / (double) REFERENCE_HEIGHT,
                isHorizontallySymmetric(preset));
    }

    static void drawReticle(GuiGraphics graphics, int width, int height, ScopePreset preset,
                            int anchorX, int anchorY, float amount) {
        layers(preset).reticle().draw(
                graphics, anchorX, anchorY,
                width / (double) REFERENCE_WIDTH * amount,
                height / (double) REFERENCE_HEIGHT * amount,
                isHorizontallySymmetric(preset));
    }

    private static boolean isHorizontallySymmetric(ScopePreset preset) {
        return preset != null && preset != ScopePreset.DEFAULT && preset != ScopePreset.ELB;
    }

    private static Layers layers(ScopePreset preset) {
        // DEFAULT and null draw nothing and never touch the cache or the resource manager.
        if (preset == null || preset == ScopePreset.DEFAULT) {
            return Layers.EMPTY;
        }
        return CACHE.computeIfAbsent(preset, ScopePresetGeometry::loadLayers);
    }

    private static Layers loadLayers(ScopePreset preset) {
        String base = "textures/gui/scope/" + preset.serializedName();
        return new Layers(
                load(base + "_frame_geometry.png"),
                load(base + "_reticle_geometry.png"));
    }

    private static ShapeLayer load(String resourcePath) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "create_fire_control", resourcePath);
        try {
            Resource resource = Minecraft.getInstance().getResourceManager().getResource(location)
                    .orElseThrow(() -> new IOException("Missing scope geometry " + location));
            try (InputStream stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
                List<Run> runs = new ArrayList<>();
                // Example: a row with set pixels at columns 3, 4, 5 and 9 gives the runs [3,6) and
                // [9,10), with endX exclusive.
                for (int y = 0; y < image.getHeight(); y++) {
                    int x = 0;
                    while (x < image.getWidth()) {
                        while (x < image.getWidth() && !set(image, x, y)) {
                            x++;
                        }
                        int start = x;
                        while (x < image.getWidth() && set(image, x, y)) {
                            x++;
                        }
                        // start equals x only when the skipping loop reached the end of the row
                        // without finding a set pixel.
                        if (start < x) {
                            runs.add(new Run(start, x, y));
                        }
                    }
                }
                return new ShapeLayer(List.copyOf(runs));
            }
        } catch (IOException exception) {
            StabilizedTurret.LOGGER.error("Unable to load gun-sight geometry {}", location, exception);
            return ShapeLayer.EMPTY;
        }
    }

    private static boolean set(NativeImage image, int x, int y) {
        // Only that one byte decides whether a pixel is set; any other channel data is ignored.
        return (image.getLuminanceOrAlpha(x, y) & 0xFF) != 0;
    }

    private record Layers(ShapeLayer frame, ShapeLayer reticle) {
        private static final Layers EMPTY = new Layers(ShapeLayer.EMPTY, ShapeLayer.EMPTY);
    }

    private record Run(int startX, int endX, int y) {
    }

    private record ShapeLayer(List<Run> runs) {
        private static final ShapeLayer EMPTY = new ShapeLayer(List.of());

        private void draw(GuiGraphics graphics, double anchorX, double anchorY,
                          double scaleX, double scaleY, boolean horizontallySymmetric) {
            int color = ScopeHudRenderer.sightLineColor(BLACK);
            for (Run run : runs) {
                // In symmetric mode, runs starting right of column 712 are skipped, because
                // mirroring produces the right half.
                if (horizontallySymmetric && run.startX > 712) {
                    continue;
                }
                // A run that crosses the centre is cut at 713, so it ends at column 712 and
                // includes it.
                int sourceEnd = horizontallySymmetric ? Math.min(run.endX, 713) : run.endX;
                // Column 712 and row 400 land on the anchor. At a width of 1920 the x scale is
                // about 1.348, so column 0 lands 960 px left of the anchor.
                int x0 = mapped(anchorX, run.startX - 712.0, scaleX);
                int x1 = mapped(anchorX, sourceEnd - 712.0, scaleX);
                int y0 = mapped(anchorY, run.y - 400.0, scaleY);
                int y1 = mapped(anchorY, run.y + 1.0 - 400.0, scaleY);
                // A run longer than one pixel is drawn exactly one screen pixel tall and at least
                // one wide, while a single pixel is drawn one wide and at least one tall. Line
                // thickness therefore stays at one pixel while length scales.
                if (run.endX - run.startX > 1) {
                    y1 = y0 + 1;
                    if (x1 <= x0) {
                        x1 = x0 + 1;
                    }
                } else {
                    x1 = x0 + 1;
                    if (y1 <= y0) {
                        y1 = y0 + 1;
                    }
                }
                graphics.fill(x0, y0, x1, y1, color);
                // Pixel axis - k mirrors to axis + k; columns the run itself drew, the axis column
                // among them, are not mirrored, so each is drawn once.
                if (horizontallySymmetric && x0 < Math.round(anchorX)) {
                    int axisX = (int) Math.round(anchorX);
                    // Example: with the anchor at 960, a fill of [950,955) mirrors to max(1920 -
                    // 955 + 1, 955) = 966 through 1920 - 950 + 1 = 971, so columns 950 to 954
                    // reflect onto 970 to 966.
                    int mirroredX0 = Math.max(2 * axisX - x1 + 1, x1);
                    int mirroredX1 = 2 * axisX - x0 + 1;
                    if (mirroredX0 < mirroredX1) graphics.fill(mirroredX0, y0, mirroredX1, y1, color);
                }
            }
        }

        private static int mapped(double anchor, double source, double scale) {
            // The scaled offset from the centre pixel is rounded to the nearest screen pixel, with
            // Math.round sending halves upward.
            return (int) Math.round(anchor + source * scale);
        }
    }
}
