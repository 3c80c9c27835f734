/*
 * Draws the client-side sight HUD and hides vanilla HUD layers that would clutter it, all driven
 * by two NeoForge event handlers reading ClientAimState. suppressUnrelatedHud cancels layers
 * before they render. After the GUI has drawn, renderScope picks either the pod HUD or the scope
 * HUD. The scope path draws a frame, which is a procedural vignette for DEFAULT or a scaled border
 * texture plus ScopePresetGeometry for other presets. It then draws text readouts, calls
 * ScopeOrientationHud, ScopeAmmoHud and ThirdPersonAimHudRenderer, and finally redraws laser-range
 * action-bar messages. The remaining private methods are pixel-level shape routines built on
 * GuiGraphics.fill.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.mixin.client.GuiOverlayMessageAccessor;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ScopeHudRenderer {
    /**
     * Colour for the scope's numeric readouts.
     */
    private static final int RETICLE = 0xE8FFFFFF;
    /**
     * Colour of the stabilizer label, which is always drawn in this colour.
     */
    private static final int ACTIVE = 0xFFE7B94B;
    /**
     * Colour of the white-hot label while thermal mode is off.
     */
    private static final int DIM = 0xFF777777;
    /**
     * Virtual canvas the border texture is laid out on; drawPresetFrame scales it to the real GUI
     * size, so a 712x400 GUI gives a scale of 0.5 on both axes.
     */
    private static final int PRESET_REFERENCE_WIDTH = 1424;
    private static final int PRESET_REFERENCE_HEIGHT = 800;
    /**
     * Real pixel size of each border PNG, twice the reference canvas, so blit samples the whole
     * texture down into the 1424x800 canvas.
     */
    private static final int PRESET_FRAME_TEXTURE_WIDTH = 2848;
    private static final int PRESET_FRAME_TEXTURE_HEIGHT = 1600;

    /**
     * In thermal view, keeps the caller's top byte (alpha) and forces the low 24 bits to 0xFF0000;
     * otherwise the colour is returned unchanged. Example: 0x80112233 becomes 0x80FF0000 while
     * thermal is on.
     */
    static int sightLineColor(int normalColor) {
        return ClientAimState.isThermal() ? (normalColor & 0xFF000000) | 0x00FF0000 : normalColor;
    }

    @SubscribeEvent
    public static void suppressUnrelatedHud(RenderGuiLayerEvent.Pre event) {
        // Only the overlay-message (action bar) layer survives pod or TV-guidance view, so
        // action-bar messages stay visible there.
        boolean podAllowed = VanillaGuiLayers.OVERLAY_MESSAGE.equals(event.getName());
        // && binds tighter than ||, so these are two independent rules: pod/TV view cancels every
        // layer but the overlay message, and scoped view cancels every layer but the hotbar. When
        // both apply, each rule cancels the other's exception and no layer is left.
        if ((ClientAimState.isPodView() || ClientTelevisionGuidanceState.isActive()) && !podAllowed
            || ClientAimState.isScoped() && !VanillaGuiLayers.HOTBAR.equals(event.getName()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void renderScope(RenderGuiEvent.Post event) {
        // Pod view is only reached when isOpticalView() is also true, because this check comes
        // first.
        if (!ClientAimState.isOpticalView())
            return;

        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int cx = width / 2;
        int cy = height / 2;
        // Pod view replaces the whole scope HUD and returns, so none of the frame, readouts or
        // markers below are drawn for it.
        if (ClientAimState.isPodView()) {
            drawPodHud(graphics, width, height, event.getPartialTick().getGameTimeDeltaPartialTick(true));
            return;
        }
        ScopePreset preset = ClientAimState.getScopePreset();
        // DEFAULT gets the procedural elliptical vignette; every other preset gets the scaled
        // border texture plus ScopePresetGeometry's frame.
        if (preset == ScopePreset.DEFAULT)
            drawOpticalVignette(graphics, width, height);
        else
            drawPresetFrame(graphics, width, height, preset);

        Minecraft minecraft = Minecraft.getInstance();
        // Readouts use Locale.ROOT, so the decimal separator never depends on the player's locale;
        // range is rounded to whole units and azimuth to one decimal.
        Component range = Component.translatable("hud.create_fire_control.scope.range",
            String.format(Locale.ROOT, "%.0f", ClientAimState.getLastAimDistance()));
        Component azimuth = Component.translatable("hud.create_fire_control.scope.azimuth",
            String.format(Locale.ROOT, "%.1f", ClientAimState.getStableWorldYaw()));
        // Pitch is negated before display, so a world pitch of -5.0 shows as +5.0; the %+ flag
        // always prints the sign.
        Component elevation = Component.translatable("hud.create_fire_control.scope.elevation",
            String.format(Locale.ROOT, "%+.1f", -ClientAimState.getStableWorldPitch()));
        // Zoom sits bottom-left, range bottom-centre, and azimuth above elevation at bottom-right;
        // the 11-pixel step from height - 31 to height - 20 stacks the two right-hand lines.
        graphics.drawString(minecraft.font, Component.translatable("hud.create_fire_control.scope.zoom",
            String.format(Locale.ROOT, "%.1f", ClientAimState.getScopeZoom())), 12, height - 20, RETICLE, true);
        graphics.drawCenteredString(minecraft.font, range, cx, height - 20, RETICLE);
        // Right alignment subtracts the measured text width, so the 12-pixel margin holds for any
        // translation length.
        graphics.drawString(minecraft.font, azimuth, width - minecraft.font.width(azimuth) - 12, height - 31, RETICLE,
            true);
        graphics.drawString(minecraft.font, elevation, width - minecraft.font.width(elevation) - 12, height - 20,
            RETICLE, true);
        graphics.drawString(minecraft.font, Component.translatable("hud.create_fire_control.scope.stabilizer"), 12, 12,
            ACTIVE, true);
        if (ClientAimState.isHeadAimEnabled())
            graphics.drawString(minecraft.font, Component.translatable("hud.create_fire_control.scope.head_aim"), 12, 24, 0xFF8BE46A, true);

        // The white-hot label is always drawn; only its colour shows whether thermal mode is on.
        Component thermalLabel = Component.translatable("hud.create_fire_control.scope.white_hot");
        graphics.drawString(minecraft.font, thermalLabel, width - minecraft.font.width(thermalLabel) - 12, 12,
                ClientAimState.isThermal() ? 0xFFFFFFFF : DIM, true);
        // Orientation, ammo and aim markers come after the text, so they render over it; the
        // laser-range message is drawn last of all.
        ScopeOrientationHud.draw(graphics, event.getPartialTick().getGameTimeDeltaPartialTick(true));
        ScopeAmmoHud.draw(graphics);

        ThirdPersonAimHudRenderer.renderAimMarkers(graphics, minecraft, width, height,
                event.getPartialTick().getGameTimeDeltaPartialTick(true), true);
        drawLaserRangeMessage(graphics, minecraft, width, height, event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /// Redraws laser-range overlay messages near the bottom edge of the scope, fading out
    /// over the message's last 20 ticks.
    private static void drawLaserRangeMessage(GuiGraphics graphics, Minecraft minecraft,
                                              int width, int height, float partialTick) {
        // Casts Minecraft's Gui to the mixin accessor to read its current action-bar message and
        // remaining display ticks.
        GuiOverlayMessageAccessor overlay = (GuiOverlayMessageAccessor) minecraft.gui;
        Component message = overlay.stabilizedTurret$getOverlayMessage();
        int remaining = overlay.stabilizedTurret$getOverlayMessageTime();
        // Only laser-range translation keys are redrawn here; an expired message, a null one, a
        // non-translatable component or any other key returns without drawing.
        if (remaining <= 0 || message == null
                || !(message.getContents() instanceof TranslatableContents translated)
                || !translated.getKey().startsWith("message.create_fire_control.laser_range."))
            return;

        // Alpha ramps down linearly over the last 20 ticks: with 10 ticks left and partialTick 0.5
        // it is 9.5 * 255 / 20 = 121, and above 20 ticks the clamp holds it at 255.
        int alpha = (int) Math.clamp((remaining - partialTick) * 255F / 20F, 0F, 255F);
        // Cutting off at 8 keeps alpha away from the lowest values, which Minecraft's Font treats
        // as fully opaque.
        if (alpha <= 8) return;
        int textWidth = minecraft.font.width(message);
        // The backdrop pads the text by 4 pixels on each side and is 13 pixels tall, with the text
        // drawn 3 pixels below its top edge.
        graphics.fill((width - textWidth) / 2 - 4, height - 48, (width + textWidth) / 2 + 4, height - 35,
                0xA0000000);
        graphics.drawCenteredString(minecraft.font, message, width / 2, height - 45,
                (alpha << 24) | 0x00FFFFFF);
    }

    /**
     * Pod view draws a small dark crosshair, four green corner brackets, a range readout under
     * centre, zoom and white-hot labels, and then the air-to-ground markers.
     */
    private static void drawPodHud(GuiGraphics graphics, int width, int height, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        int cx = width / 2, cy = height / 2, green = 0xFF55FF62, black = 0xEE050505;
        // fill's right and bottom edges are exclusive, so cx - 7 to cx + 8 covers 15 pixels, and
        // the centre fill is a 3x3 block.
        graphics.fill(cx - 7, cy, cx + 8, cy + 1, black); graphics.fill(cx, cy - 7, cx + 1, cy + 8, black);
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, black);
        // Each bracket starts 18 pixels out on a diagonal and takes 8 steps toward the centre; the
        // top-left one runs from (cx-18, cy-18) to (cx-11, cy-11).
        drawDiagonal(graphics, cx - 18, cy - 18, 1, 1, 8, green);
        drawDiagonal(graphics, cx + 18, cy - 18, -1, 1, 8, green);
        drawDiagonal(graphics, cx - 18, cy + 18, 1, -1, 8, green);
        drawDiagonal(graphics, cx + 18, cy + 18, -1, -1, 8, green);
        Component range = Component.translatable("hud.create_fire_control.scope.pod_range",
            String.format(Locale.ROOT, "%.0f", ClientAimState.getLastAimDistance()));
        graphics.drawCenteredString(minecraft.font, range, cx, cy + 28, green);
        graphics.drawString(minecraft.font, Component.translatable("hud.create_fire_control.scope.zoom",
            String.format(Locale.ROOT, "%.1f", ClientAimState.getScopeZoom())), 12, height - 20, green, true);
        Component thermalLabel = Component.translatable("hud.create_fire_control.scope.white_hot");
        graphics.drawString(minecraft.font, thermalLabel, width - minecraft.font.width(thermalLabel) - 12, 12,
                ClientAimState.isThermal() ? 0xFFFFFFFF : DIM, true);
        ThirdPersonAimHudRenderer.renderAirToGroundMarkers(graphics, minecraft, width, height, partialTick);
    }
    /**
     * Plots length 2x2 squares at startX + stepX * index; with steps of magnitude 1 the squares
     * overlap into a 2-pixel-thick 45-degree line.
     */
    private static void drawDiagonal(GuiGraphics graphics, int startX, int startY, int stepX, int stepY, int length,
            int color) {
        for (int index = 0; index < length; index++) {
            int x = startX + stepX * index, y = startY + stepY * index;
            graphics.fill(x, y, x + 2, y + 2, color);
        }
    }

    private static void drawOpticalVignette(GuiGraphics graphics, int width, int height) {
        // The band count follows the height but is clamped to 32..96: a 400-pixel-high GUI uses 96
        // bands and a 60-pixel one uses 32.
        int steps = Math.min(96, Math.max(32, height / 3));
        // Radii of 49% of each dimension stop the clear ellipse just short of the screen edges.
        double radiusX = width * 0.49;
        double radiusY = height * 0.49;
        for (int i = 0; i < steps; i++) {
            int y0 = i * height / steps;
            // The +1 overlaps each band with the next, so integer division leaves no uncovered
            // row.
            int y1 = (i + 1) * height / steps + 1;
            // normalizedY is the band midpoint's offset from centre in radiusY units, and half is
            // radiusX * sqrt(1 - y^2). Bands outside the ellipse clamp half to 0, so left and
            // right both become width / 2 and the row is fully dark.
            double normalizedY = (((y0 + y1) * 0.5) - height * 0.5) / radiusY;
            double half = radiusX * Math.sqrt(Math.max(0, 1 - normalizedY * normalizedY));
            int left = (int)Math.max(0, width * 0.5 - half);
            int right = (int)Math.min(width, width * 0.5 + half);
            graphics.fill(0, y0, left, y1, 0xE9000000);
            graphics.fill(right, y0, width, y1, 0xE9000000);
        }
    }

    private static void drawPresetFrame(GuiGraphics graphics, int width, int height, ScopePreset preset) {
        PresetTextures textures = presetTextures(preset);
        // With no textures, nothing is drawn, including ScopePresetGeometry's frame.
        if (textures == null) return;

        // Translating to the screen centre and scaling the 1424x800 canvas to the GUI makes the
        // blit at (-712, -400) fill the GUI exactly, stretching on other aspect ratios; push/pop
        // keeps the transform from leaking into later draws.
        graphics.pose().pushPose();
        graphics.pose().translate(width * 0.5F, height * 0.5F, 0F);
        graphics.pose().scale(width / (float) PRESET_REFERENCE_WIDTH, height / (float) PRESET_REFERENCE_HEIGHT, 1F);
        graphics.blit(textures.border(), -PRESET_REFERENCE_WIDTH / 2, -PRESET_REFERENCE_HEIGHT / 2,
                PRESET_REFERENCE_WIDTH, PRESET_REFERENCE_HEIGHT, 0F, 0F, PRESET_FRAME_TEXTURE_WIDTH,
                PRESET_FRAME_TEXTURE_HEIGHT, PRESET_FRAME_TEXTURE_WIDTH, PRESET_FRAME_TEXTURE_HEIGHT);
        graphics.pose().popPose();
        // Drawn after popPose, so the geometry works in plain GUI coordinates.
        ScopePresetGeometry.drawFrame(graphics, width, height, preset);
    }

    /// Draws the selected preset's reticle; nothing is drawn for the default preset.
    static void drawPresetReticle(GuiGraphics graphics, int width, int height, ScopePreset preset, int aimX, int aimY) {
        // Returning early on null also matters because the switch in presetTextures would throw
        // NullPointerException on a null enum.
        if (preset == null || preset == ScopePreset.DEFAULT) return;
        PresetTextures textures = presetTextures(preset);
        if (textures == null) return;
        // The preset's reticleScale (0.7 for FRENCH, 1.0 for the others) is handed to
        // ScopePresetGeometry.
        ScopePresetGeometry.drawReticle(graphics, width, height, preset, aimX, aimY, textures.reticleScale());
    }

    private static PresetTextures presetTextures(ScopePreset preset) {
        // Maps each textured preset to its border file and reticle scale; DEFAULT or any other
        // value yields null, which both callers treat as draw nothing.
        return switch (preset) {
            case AMERICAN -> textures("american", 1.0f);
            case CHINESE -> textures("chinese", 1.0f);
            case ITALIAN -> textures("italian", 1.0f);
            case FRENCH -> textures("french", 0.7f);
            case SQUID -> textures("squid", 1.0f);
            case ELB -> textures("elb", 1.0f);
            case GERMAN -> textures("german", 1.0f);
            default -> null;
        };
    }

    private static PresetTextures textures(String name, float reticleScale) {
        // Example: "french" resolves to create_fire_control:textures/gui/scope/french_border.png.
        String base = "textures/gui/scope/" + name;
        return new PresetTextures(
                ResourceLocation.fromNamespaceAndPath("create_fire_control", base + "_border.png"),
                reticleScale);
    }

    /**
     * Pairs a border texture location with the reticle scale passed to ScopePresetGeometry.
     */
    private record PresetTextures(ResourceLocation border, float reticleScale) {}

    private static void drawAdaptiveAperture(GuiGraphics graphics, int width, int height, ScopePreset preset) {
        // Fills opaque black outside a per-preset aperture, band by band, with 48..192 bands; a
        // 400-pixel-high GUI uses 192.
        int steps = Math.min(192, Math.max(48, height / 2));
        for (int index = 0; index < steps; index++) {
            int y0 = index * height / steps;
            int y1 = (index + 1) * height / steps + 1;
            // Distance of the band midpoint from centre as a fraction of half-height, so the shape
            // is mirrored top to bottom.
            double normalizedY = Math.abs(((y0 + y1) * 0.5) - height * 0.5) / (height * 0.5);
            double halfWidthFraction = apertureHalfWidth(preset, normalizedY);
            // floor on the left and ceil on the right push the black edges outward, widening the
            // aperture by up to a pixel rather than narrowing it.
            int left = (int)Math.max(0, Math.floor(width * (0.5 - halfWidthFraction)));
            int right = (int)Math.min(width, Math.ceil(width * (0.5 + halfWidthFraction)));
            graphics.fill(0, y0, left, y1, 0xFF000000);
            graphics.fill(right, y0, width, y1, 0xFF000000);
        }
    }

    private static double apertureHalfWidth(ScopePreset preset, double normalizedY) {
        // Returns the half-width as a fraction of screen width; dividing by 0.985 makes rows at
        // 98.5% of half-height or further return 0, so they are fully black.
        double y = normalizedY / 0.985;
        if (y >= 1) return 0;
        return switch (preset) {
            // Straight-sided shapes hold a constant width and then taper linearly: AMERICAN stays
            // 0.485 up to y 0.86, and y 0.93 gives 0.485 - 0.5 * 0.225 = 0.3725.
            case AMERICAN -> y <= 0.86 ? 0.485 : 0.485 - (y - 0.86) / 0.14 * 0.225;
            // Round shapes use r * sqrt(1 - y^2); SQUID's exponents 2.5 and 0.42 keep it wider
            // than that ellipse, e.g. at y 0.9 it gives 0.541 of its radius against 0.436.
            case CHINESE -> 0.435 * Math.sqrt(1 - y * y);
            case ITALIAN, FRENCH -> 0.470 * Math.sqrt(1 - y * y);
            case SQUID -> 0.455 * Math.pow(1 - Math.pow(y, 2.5), 0.42);
            case ELB -> y <= 0.78 ? 0.462 : 0.462 - (y - 0.78) / 0.22 * 0.155;
            case GERMAN -> y <= 0.86 ? 0.465 : 0.465 - (y - 0.86) / 0.14 * 0.165;
            default -> 0.490 * Math.sqrt(1 - y * y);
        };
    }

    /**
     * Places four 1-pixel L brackets at 27.2% of width and height from centre, with minimum
     * half-sizes 24 and 18 and arms of at least 5 pixels; a 712x400 GUI gives 194, 109 and 15.
     */
    private static void drawFixedCornerFrame(GuiGraphics graphics, int width, int height, int color) {
        int cx = width / 2, cy = height / 2;
        int halfWidth = Math.max(24, Math.round(width * 0.272F));
        int halfHeight = Math.max(18, Math.round(height * 0.272F));
        int arm = Math.max(5, Math.round(height * 0.038F));
        corner(graphics, cx - halfWidth, cy - halfHeight, arm, 1, 1, color);
        corner(graphics, cx + halfWidth, cy - halfHeight, arm, -1, 1, color);
        corner(graphics, cx - halfWidth, cy + halfHeight, arm, 1, -1, color);
        corner(graphics, cx + halfWidth, cy + halfHeight, arm, -1, -1, color);
    }

    /**
     * u is the thickness and spacing unit, and every offset is a multiple of it so the pattern
     * scales as a whole: a 6u ring, arms starting outside it, outer dash pairs, bars at ±10u and a
     * (2u+1)-square centre dot.
     */
    private static void drawAmericanReticle(GuiGraphics g, int x, int y, int u, int color) {
        ring(g, x, y, 6 * u, color);
        hLine(g, x - 23 * u, x - 7 * u, y, u, color); hLine(g, x + 7 * u, x + 24 * u, y, u, color);
        vLine(g, x, y - 24 * u, y - 8 * u, u, color); vLine(g, x, y + 8 * u, y + 24 * u, u, color);
        hLine(g, x - 58 * u, x - 35 * u, y, u, color); hLine(g, x + 35 * u, x + 58 * u, y, u, color);
        hLine(g, x - 92 * u, x - 70 * u, y, u, color); hLine(g, x + 70 * u, x + 92 * u, y, u, color);
        hLine(g, x - 46 * u, x - 25 * u, y - 10 * u, u, color); hLine(g, x + 25 * u, x + 46 * u, y - 10 * u, u, color);
        hLine(g, x - 46 * u, x - 25 * u, y + 10 * u, u, color); hLine(g, x + 25 * u, x + 46 * u, y + 10 * u, u, color);
        g.fill(x - u, y - u, x + u + 1, y + u + 1, color);
    }

    /**
     * Same construction with a 5u ring and only the four inner arms, which start at 7u to leave a
     * gap around the ring.
     */
    private static void drawChineseReticle(GuiGraphics g, int x, int y, int u, int color) {
        ring(g, x, y, 5 * u, color);
        hLine(g, x - 24 * u, x - 7 * u, y, u, color); hLine(g, x + 7 * u, x + 24 * u, y, u, color);
        vLine(g, x, y - 24 * u, y - 7 * u, u, color); vLine(g, x, y + 7 * u, y + 24 * u, u, color);
        g.fill(x - u, y - u, x + u + 1, y + u + 1, color);
    }

    /**
     * A 4u square outline stands in for the ring.
     */
    private static void drawItalianReticle(GuiGraphics g, int x, int y, int width, int height, int u, int color) {
        squareOutline(g, x - 4 * u, y - 4 * u, x + 4 * u, y + 4 * u, u, color);
        hLine(g, x - 28 * u, x - 6 * u, y, u, color); hLine(g, x + 6 * u, x + 28 * u, y, u, color);
        vLine(g, x, y - 17 * u, y - 6 * u, u, color); vLine(g, x, y + 6 * u, y + 17 * u, u, color);
        for (int row : new int[] {-10, 10}) {
            hLine(g, x - 55 * u, x - 33 * u, y + row * u, u, color);
            hLine(g, x + 33 * u, x + 55 * u, y + row * u, u, color);
        }
        hLine(g, x - 95 * u, x - 72 * u, y, u, color); hLine(g, x + 72 * u, x + 95 * u, y, u, color);
        // The baseline sits 20.5% of screen height below the aim point with a half-length of 9.3%
        // of width, so it follows screen size rather than u.
        int baselineY = y + Math.round(height * 0.205F);
        hLine(g, x - Math.round(width * 0.093F), x + Math.round(width * 0.093F), baselineY, u, color);
        vLine(g, x, baselineY - 10 * u, baselineY, u, color);
    }

    private static void drawFrenchReticle(GuiGraphics g, int x, int y, int width, int height, int u, int color) {
        hLine(g, x - 25 * u, x - 10 * u, y, u, color); hLine(g, x + 10 * u, x + 25 * u, y, u, color);
        vLine(g, x, y - 26 * u, y - 10 * u, u, color); vLine(g, x, y + 10 * u, y + 26 * u, u, color);
        // Dot ticks start at 38u and repeat every 10u up to 9% of width (horizontal) or 18% of
        // height (vertical); with u = 1 on a 712-wide GUI the limit rounds to 64, giving dots at
        // 38, 48 and 58.
        for (int offset = 38 * u; offset <= Math.round(width * 0.090F); offset += 10 * u) {
            g.fill(x - offset, y, x - offset + u, y + u, color); g.fill(x + offset, y, x + offset + u, y + u, color);
        }
        for (int offset = 38 * u; offset <= Math.round(height * 0.180F); offset += 10 * u) {
            g.fill(x, y - offset, x + u, y - offset + u, color); g.fill(x, y + offset, x + u, y + offset + u, color);
        }
        // Chevrons at 17% and 27% of width point toward the centre: direction 1 on the left side
        // puts both arms to the left of the tip.
        chevron(g, x - Math.round(width * 0.170F), y, 1, 7 * u, color);
        chevron(g, x - Math.round(width * 0.270F), y, 1, 7 * u, color);
        chevron(g, x + Math.round(width * 0.170F), y, -1, 7 * u, color);
        chevron(g, x + Math.round(width * 0.270F), y, -1, 7 * u, color);
        g.fill(x - u, y - u, x + u + 1, y + u + 1, color);
    }

    private static void drawSquidReticle(GuiGraphics g, int x, int y, int height, int u, int color) {
        ring(g, x, y, 8 * u, color); g.fill(x - u, y - u, x + u + 1, y + u + 1, color);
        hLine(g, x - 20 * u, x - 9 * u, y, u, color); hLine(g, x + 9 * u, x + 20 * u, y, u, color);
        vLine(g, x, y - 19 * u, y - 9 * u, u, color); vLine(g, x, y + 9 * u, y + 19 * u, u, color);
        // Long posts run from 45u out to 17% of height; if 45u is larger, vLine swaps the ends and
        // still draws the span.
        vLine(g, x, y - Math.round(height * 0.170F), y - 45 * u, u, color);
        vLine(g, x, y + 45 * u, y + Math.round(height * 0.170F), u, color);
        for (int offset : new int[] {45, 90, 135}) {
            vLine(g, x - offset * u, y - 10 * u, y + 10 * u, u, color);
            vLine(g, x + offset * u, y - 10 * u, y + 10 * u, u, color);
        }
    }

    private static void drawElbReticle(GuiGraphics g, int x, int y, int width, int height, int u, int color) {
        int scaleHalf = Math.round(width * 0.075F);
        hLine(g, x - scaleHalf, x + scaleHalf, y, u, color);
        // Spacing is the larger of 3u and scaleHalf / 20, and a tick is 6u long when its offset
        // divided by 3u is a multiple of 5. With u = 1 and width 712, scaleHalf is 53 and spacing
        // 3, so the offset -47 gives 15 and a long tick.
        for (int offset = -scaleHalf; offset <= scaleHalf; offset += Math.max(3 * u, scaleHalf / 20)) {
            int tick = Math.abs(offset) / Math.max(1, 3 * u) % 5 == 0 ? 6 * u : 3 * u;
            vLine(g, x + offset, y, y + tick, u, color);
        }
        // A nine-rung ladder with rungs 6u apart hangs 5.2% of width left of centre; even rungs
        // are 10u long and odd ones 6u.
        int ladderX = x - Math.round(width * 0.052F);
        for (int row = 1; row <= 9; row++) {
            int yy = y + row * 6 * u;
            int length = row % 2 == 0 ? 10 * u : 6 * u;
            hLine(g, ladderX - length, ladderX, yy, u, color);
        }
        // A post from 10u down to 13% of height, with two diagonals forming a caret whose apex is
        // the aim point.
        vLine(g, x, y + 10 * u, y + Math.round(height * 0.130F), u, color);
        diagonal(g, x, y, x - 6 * u, y + 10 * u, color);
        diagonal(g, x, y, x + 6 * u, y + 10 * u, color);
        g.fill(x - u, y - u, x + u + 1, y + u + 1, color);
    }

    private static void drawElbApertureTicks(GuiGraphics g, int width, int height, int color) {
        int x = width / 2, y = height / 2;
        // One unit per 540 pixels of the smaller screen side, at least 1: a 1080-high screen gives
        // 2.
        int u = Math.max(1, Math.round(Math.min(width, height) / 540F));
        // Side ticks sit at 46.2% of width, matching the 0.462 ELB half-width in
        // apertureHalfWidth; posts reach 2.5% of height in from the top and bottom edges.
        int apertureSide = Math.round(width * 0.462F);
        hLine(g, x - apertureSide, x - apertureSide + 16 * u, y, u, color);
        hLine(g, x + apertureSide - 16 * u, x + apertureSide, y, u, color);
        vLine(g, x, 0, Math.round(height * 0.025F), u, color);
        vLine(g, x, height - Math.round(height * 0.025F), height, u, color);
    }

    private static void drawGermanReticle(GuiGraphics g, int x, int y, int u, int color) {
        hLine(g, x - 28 * u, x - 7 * u, y, u, color); hLine(g, x + 7 * u, x + 28 * u, y, u, color);
        // Each vertical arm is split into two segments with a gap, e.g. from 23u to 15u above
        // centre.
        vLine(g, x, y - 35 * u, y - 23 * u, u, color); vLine(g, x, y - 15 * u, y - 6 * u, u, color);
        vLine(g, x, y + 6 * u, y + 17 * u, u, color); vLine(g, x, y + 25 * u, y + 37 * u, u, color);
        for (int row : new int[] {-10, 10}) {
            hLine(g, x - 55 * u, x - 32 * u, y + row * u, u, color);
            hLine(g, x + 32 * u, x + 55 * u, y + row * u, u, color);
        }
        hLine(g, x - 90 * u, x - 67 * u, y, u, color); hLine(g, x + 67 * u, x + 90 * u, y, u, color);
        g.fill(x - u, y - u, x + u + 1, y + u + 1, color);
    }

    private static void corner(GuiGraphics g, int x, int y, int arm, int dx, int dy, int color) {
        // dx and dy of ±1 choose which way the two 1-pixel arms of the L point from (x, y).
        hLine(g, x, x + dx * arm, y, 1, color); vLine(g, x, y, y + dy * arm, 1, color);
    }

    private static void hLine(GuiGraphics g, int x0, int x1, int y, int thickness, int color) {
        // Sorts the ends and adds 1 so both are inclusive; thickness extends downward from y and
        // is never below 1.
        g.fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + Math.max(1, thickness), color);
    }

    private static void vLine(GuiGraphics g, int x, int y0, int y1, int thickness, int color) {
        // Sorts the ends and adds 1 so both are inclusive; thickness extends rightward from x and
        // is never below 1.
        g.fill(x, Math.min(y0, y1), x + Math.max(1, thickness), Math.max(y0, y1) + 1, color);
    }

    private static void squareOutline(GuiGraphics g, int left, int top, int right, int bottom, int thickness, int color) {
        // Lines grow right and down from their coordinate, so the right and bottom edges sit
        // thickness pixels outside right and bottom.
        hLine(g, left, right, top, thickness, color); hLine(g, left, right, bottom, thickness, color);
        vLine(g, left, top, bottom, thickness, color); vLine(g, right, top, bottom, thickness, color);
    }

    private static void ring(GuiGraphics g, int cx, int cy, int radius, int color) {
        // Approximates a circle with at least 20 chords, 8 per unit of radius (48 for radius 6),
        // joined by diagonal; the last sample lands back at angle 2π, closing the loop.
        int previousX = radius, previousY = 0, samples = Math.max(20, radius * 8);
        for (int sample = 1; sample <= samples; sample++) {
            double angle = Math.PI * 2 * sample / samples;
            int x = (int)Math.round(Math.cos(angle) * radius);
            int y = (int)Math.round(Math.sin(angle) * radius);
            diagonal(g, cx + previousX, cy + previousY, cx + x, cy + y, color);
            previousX = x; previousY = y;
        }
    }

    private static void chevron(GuiGraphics g, int tipX, int centreY, int direction, int halfHeight, int color) {
        // Each arm spans halfHeight horizontally and halfHeight / 2 vertically; integer division
        // turns 7 into 3.
        diagonal(g, tipX, centreY, tipX - direction * halfHeight, centreY - halfHeight / 2, color);
        diagonal(g, tipX, centreY, tipX - direction * halfHeight, centreY + halfHeight / 2, color);
    }

    /**
     * Bresenham line in its all-octant form: dy is stored negative, error combines both axes, and
     * each step moves x, y or both, plotting one pixel per step including both endpoints.
     */
    private static void diagonal(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            g.fill(x0, y0, x0 + 1, y0 + 1, color);
            // The error updates always reach the exact end point, so this is the loop's only exit.
            if (x0 == x1 && y0 == y1) break;
            int twice = error * 2;
            if (twice >= dy) { error += dy; x0 += sx; }
            if (twice <= dx) { error += dx; y0 += sy; }
        }
    }

    /**
     * Private constructor: the class only holds static handlers and helpers.
     */
    private ScopeHudRenderer() {}
}
