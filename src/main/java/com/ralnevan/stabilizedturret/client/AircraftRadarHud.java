/*
 * Draws the aircraft radar display onto the GUI, with azimuth across the plot and range upward.
 * Search mode gets a beam sweep, an elevation ruler, a filter strip, contacts and missile tracks,
 * and other modes get a smaller mode panel plus, in acquisition modes, a cue drawn in camera
 * space. renderLive reads ClientRadarState each frame and projects contacts and missiles into
 * fixed 591x480 layout units through a RadarPose and the current sector. It then draws everything
 * under a pose that a Placement translates and scales onto the screen. renderPreview feeds
 * synthetic contacts through the same render path. Every shape is emitted as raw quads into the
 * GUI buffer and every label as cells from a glyph atlas, with flush calls separating the layers.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarMode;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarSector;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.DoubleFunction;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Static-only helper holding the layout constants and drawing routines; all drawing coordinates
 * below are layout units before Placement scaling.
 */
final class AircraftRadarHud {
    /**
     * Overall layout size in layout units; Placement.fit divides the available GUI size by these
     * to find the largest scale that still fits.
     */
    private static final int HEIGHT = 480;
    private static final int WIDTH = 591;

    /**
     * Plot rectangle inside the layout; PLOT_RIGHT and PLOT_BOTTOM equal left plus width (551) and
     * top plus height (457), so changing one of these values requires changing its pair.
     */
    private static final int PLOT_LEFT = 136;
    private static final int PLOT_TOP = 52;
    private static final int PLOT_WIDTH = 415;
    private static final int PLOT_HEIGHT = 405;
    private static final int PLOT_RIGHT = 551;
    private static final int PLOT_BOTTOM = 457;
    /**
     * Plot centre (343.5, 254.5); azimuthX maps azimuth 0 here and elevationY maps elevation 0
     * here.
     */
    private static final float CENTER_X = PLOT_LEFT + PLOT_WIDTH * 0.5F;
    private static final float CENTER_Y = PLOT_TOP + PLOT_HEIGHT * 0.5F;

    /**
     * Bounds on how many ticks one azimuth pass of the search sweep takes; sweep interpolates
     * between them from the search width, and the mode panel uses the upper value as its cycle
     * length.
     */
    private static final double MIN_TICKS_PER_PASS = 4.0;
    private static final double MAX_TICKS_PER_PASS = 8.0;
    /**
     * Four divisions give three interior range lines at a quarter, half and three quarters of the
     * range.
     */
    private static final int RANGE_GRID_DIVISIONS = 4;
    /**
     * Azimuth grid bars are placed every 15 degrees and are 1 degree wide (0.5 on each side of the
     * offset).
     */
    private static final double AZIMUTH_GRID_STEP = 15.0;
    private static final double AZIMUTH_GRID_HALF_STROKE = 0.5;

    /**
     * HUD size and position settings: a scale setting of 50 gives the normal size and 180 the
     * largest, while the position settings run from 0 to 100 with the defaults below reproducing
     * the default placement.
     */
    private static final double DEFAULT_SCALE_SETTING = 50.0;
    private static final double MAXIMUM_SCALE_SETTING = 180.0;
    private static final double DEFAULT_HORIZONTAL_SETTING = 98.0;
    private static final double DEFAULT_VERTICAL_SETTING = 50.0;
    /**
     * Live HUD sizes derive from guiHeight / 1440, so stroke widths and the default scale follow
     * the screen height.
     */
    private static final double REFERENCE_HEIGHT = 1440.0;
    private static final double RIGHT_MARGIN_FRACTION = 136.0 / 1440.0;
    /**
     * Fraction of the available height at which the default placement puts the plot centre; only
     * Placement.fit reads it.
     */
    private static final double CENTER_Y_FRACTION = 0.6079861111111111;

    /**
     * Half-spans, in degrees, of the two scan marks drawn in the world view around the current
     * beam azimuth and elevation.
     */
    private static final double AZIMUTH_MARK_HALF_ANGLE = 1.4;
    private static final double ELEVATION_MARK_HALF_ANGLE = 1.45;
    /**
     * Scan mark lengths and widths in reference pixels, multiplied by screenHeight / 1440 at draw
     * time.
     */
    private static final float SCAN_AZIMUTH_MARK_LENGTH = 76.0F;
    private static final float SCAN_ELEVATION_MARK_LENGTH = 95.0F;
    private static final float SCAN_MARK_WIDTH = 5.0F;
    private static final float SCAN_MARK_INSET = 48.0F;

    /**
     * Colours are ARGB ints; the high byte sets the opacity of each layer.
     */
    private static final int BACKGROUND = 0x99000000;
    private static final int GRID = 0x85ffffff;
    private static final int GRID_RIGHT = 0xadffffff;
    private static final int SWEEP = 0x66ffffff;
    private static final int RULER = 0x73ffffff;
    private static final int HIGHLIGHT = 0x92ffffff;
    private static final int WHITE = 0xffffffff;
    private static final int SCAN_MARK = 0x4d000000;
    private static final int RADAR_INK = 0xff010101;
    private static final int TRACK_TICK = 0x6bffffff;
    private static final int MISSILE_TRACK = 0xffa5e6d9;
    private static final float MISSILE_DOT_RADIUS = 3.0F;
    private static final float MISSILE_TARGET_RING_RADIUS = 14.0F;

    /**
     * Glyph atlas texture: glyph i occupies the horizontal slice i / glyphCount, with the outlined
     * row in the top half and the plain row in the bottom half.
     */
    private static final ResourceLocation LABEL_ATLAS =
            ResourceLocation.fromNamespaceAndPath("create_fire_control",
                    "textures/gui/aircraft_radar_labels.png");
    /**
     * Characters missing from this string are skipped by label but still use up their advance, so
     * a space in " km" leaves a blank gap and untranslatable title characters vanish.
     */
    private static final String LABEL_GLYPHS = "0123456789.-°x*TWSkmACDHKMPR";
    /**
     * Pen advance is 15 units per character, while each cell is 19 wide and starts 2 units left of
     * the pen, so neighbouring cells overlap by 4 units; a cell spans from 22 above the baseline
     * to 6 below it.
     */
    private static final int LABEL_ADVANCE = 15;
    private static final int LABEL_CELL_WIDTH = 19;
    private static final int LABEL_CELL_HEIGHT = 28;
    private static final int LABEL_INSET = 2;
    private static final int LABEL_BASELINE = 22;

    private AircraftRadarHud() {
    }

    /**
     * Per-frame entry point for the HUD. It sizes a Placement from the GUI size in unrounded
     * scaled units, projects the missile tracks, and then either draws the mode panel for
     * non-search modes and returns, or projects every contact and draws the full search plot.
     */
    static void renderLive(RenderGuiEvent.Post event, Minecraft minecraft, float partialTick, AircraftRadarMode mode, @Nullable ClientRadarState.Contact frameContact) {
        GuiGraphics graphics = event.getGuiGraphics();
        Window window = minecraft.getWindow();
        // Dividing the raw window size by the GUI scale keeps the fractional GUI size, rather than
        // the rounded integer GuiGraphics reports.
        double guiWidth = window.getWidth() / window.getGuiScale();
        double guiHeight = window.getHeight() / window.getGuiScale();
        Placement placement = Placement.fit(0, 0, guiWidth, guiHeight,
                guiHeight / REFERENCE_HEIGHT, ClientRadarState.getAircraftHudScale(),
                ClientRadarState.getAircraftHudX(), ClientRadarState.getAircraftHudY());
        double range = ClientRadarState.getRange();
        AircraftRadarSector sector = ClientRadarState.getAircraftSector();

        // Adding the partial tick makes the sweep move smoothly between ticks; without a level the
        // time stays at 0 and the sweep stays at its start.
        double gameTime = minecraft.level == null ? 0.0 : minecraft.level.getGameTime() + (double) partialTick;
        RadarPose radar = RadarPose.current();
        List<PlotMissile> missiles = projectMissiles(radar, range, sector, partialTick);
        if (mode != AircraftRadarMode.SEARCH) {
            // The sight exists only in acquisition modes while the weapon view is off; its sector
            // replaces the stored one, so the target below is plotted in the sight's own window.
            AcquisitionSight sight = mode.isAcquisition() && !ClientWeaponViewState.isActive()
                    ? acquisitionSight(event, minecraft, partialTick, mode, radar, sector.angles()) : null;
            if (sight != null) {
                sector = sight.sector();
            }
            PlotContact target = frameContact == null
                    ? null : projectContact(frameContact, true, radar, range, sector, partialTick);
            boolean helmet = mode == AircraftRadarMode.HELMET;
            long helmetSearchStart = ClientRadarState.getAircraftHelmetSearchStart();
            // A stored start of -1 means no helmet search is running.
            boolean helmetSearching = helmet && helmetSearchStart != -1L;
            double scanTime = gameTime / MAX_TICKS_PER_PASS;
            // During a helmet search the sweep ramps from 0 to 1 over 8 ticks and then stays at 1;
            // otherwise it is the fractional part of time/8, so gameTime 21 gives 2.625 and a
            // sweep of 0.625.
            double sweep = helmetSearching
                    ? Math.clamp((gameTime - helmetSearchStart) / MAX_TICKS_PER_PASS, 0.0, 1.0) : scanTime - Math.floor(scanTime);
            drawModePanel(graphics, placement, mode, range, sector, target, missiles, sweep, helmetSearching);
            // Non-helmet modes show the cue only in the first half of each 8-tick cycle, so it
            // blinks, while helmet mode shows it on every frame; corner ticks are used outside
            // helmet mode or while searching, and diamonds otherwise.
            if (sight != null && (helmet || sweep < 0.5)) {
                drawAcquisitionCue(graphics, sight, !helmet || helmetSearching);
            }
            return;
        }

        // Search mode from here on: contacts are projected against the stored sector, while the
        // scan window uses the displayed sector.
        List<PlotContact> contacts = projectContacts(radar, range, sector, partialTick);
        PlotContact selected = contacts.stream()
                .filter(PlotContact::selected)
                .findFirst()
                .orElse(null);
        ScanWindow scan = ScanWindow.atTime(range, ClientRadarState.displayedAircraftSector(), gameTime);

        // World-space scan marks are drawn only from a detached third-person camera outside
        // optical and weapon views, and only when the radar has a non-zero forward vector to build
        // a frame from.
        if (!minecraft.options.getCameraType().isFirstPerson()
                && minecraft.gameRenderer.getMainCamera().isDetached()
                && !ClientAimState.isOpticalView() && !ClientWeaponViewState.isActive()
                && radar.frame().forward().lengthSqr() > 0.0) {
            drawScanMarks(graphics, minecraft, partialTick, radar, scan, frameContact);
        }

        render(graphics, placement, scan, contacts, selected, missiles);
    }

    /**
     * Builds the acquisition sight. Forward is the radar frame's forward, or in helmet mode the
     * camera direction offset by the head-tracking sight offset, or the plain camera forward when
     * there is none. The chosen sight is passed to RadarKeyHandler. The search azimuth serves as
     * the zoom for both the plotted sector and the world capture window.
     */
    private static AcquisitionSight acquisitionSight(RenderGuiEvent.Post event, Minecraft minecraft, float partialTick,
            AircraftRadarMode mode, RadarPose radar, AircraftRadarAngles angles) {
        var camera = RadarHudRenderer.cameraProjection(minecraft, event.getGuiGraphics().guiHeight(), partialTick);
        Vec3 forward = radar.frame().forward();
        if (mode == AircraftRadarMode.HELMET) {
            var head = MouseFlightSeekerCompat.radarSightOffset(event);
            forward = head == null ? camera.forward() : camera.direction(head);
        }
        RadarKeyHandler.updateSight(camera.position(), forward);
        double zoom = angles.searchAzimuth();
        AircraftRadarSector capture = AircraftRadarSector.acquisitionPlot(angles, radar.frame(), forward, zoom);
        var window = AircraftRadarSector.CaptureWindow.of(camera.position(), forward, ClientRadarState.getUp(), zoom);
        return new AcquisitionSight(camera, window, capture);
    }

    /**
     * Projects the capture window's corners, in the order top-left, top-right, bottom-right,
     * bottom-left, to screen offsets; if any corner fails to project, nothing is drawn.
     */
    private static void drawAcquisitionCue(GuiGraphics graphics, AcquisitionSight sight, boolean searching) {
        RadarHudRenderer.ProjectedOffset[] corners = {sight.project(-1, 1), sight.project(1, 1),
                sight.project(1, -1), sight.project(-1, -1)};
        for (RadarHudRenderer.ProjectedOffset corner : corners) {
            if (corner == null) {
                return;
            }
        }

        // Stroke and marker sizes scale with the GUI height, so the cue keeps its proportions at
        // any screen size.
        float stroke = graphics.guiHeight() / 300.0F;
        float pointSize = graphics.guiHeight() / 420.0F;
        graphics.pose().pushPose();
        // Projected offsets are measured from the screen centre, so the pose is moved there first.
        graphics.pose().translate(graphics.guiWidth() * 0.5, graphics.guiHeight() * 0.5, 0.0);
        try {
            for (int i = 0; i < corners.length; i++) {
                RadarHudRenderer.ProjectedOffset corner = corners[i];
                if (searching) {
                    // Short ticks from each corner toward its two neighbours.
                    RadarHudRenderer.ProjectedOffset first = corners[i ^ 1];
                    // With the corners ordered clockwise, i ^ 1 pairs corners 0-1 and 2-3
                    // (horizontal neighbours) and 3 - i pairs corners 0-3 and 1-2 (vertical
                    // neighbours).
                    RadarHudRenderer.ProjectedOffset second = corners[3 - i];
                    drawAcquisitionCornerEdge(graphics, corner.x(), corner.y(), first.x(), first.y(), stroke);
                    drawAcquisitionCornerEdge(graphics, corner.x(), corner.y(), second.x(), second.y(), stroke);
                } else {
                    float x = (float) corner.x();
                    float y = (float) corner.y();
                    // Non-searching cue: a small diamond at each corner with half-diagonal
                    // pointSize.
                    quad(graphics, x, y - pointSize, x + pointSize, y,
                            x, y + pointSize, x - pointSize, y, RADAR_INK);
                }
            }
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    private static void drawAcquisitionCornerEdge(GuiGraphics graphics, double cornerX, double cornerY,
            double edgeX, double edgeY, float stroke) {
        // Each tick covers the first 17% of the edge from its corner, leaving the middle of every
        // side open.
        double fraction = 0.17;
        double endX = Mth.lerp(fraction, cornerX, edgeX);
        double endY = Mth.lerp(fraction, cornerY, edgeY);
        line(graphics, (float) cornerX, (float) cornerY, (float) endX, (float) endY, stroke, RADAR_INK);
    }

    /**
     * Draws the panel for modes other than search: background, translated title and range labels,
     * then either the track view (grid and locked contact) or the acquisition window with its
     * sweep bar, all under the placement pose.
     */
    private static void drawModePanel(GuiGraphics graphics, Placement placement, AircraftRadarMode mode,
            double range, AircraftRadarSector sector, @Nullable PlotContact locked,
            List<PlotMissile> missiles, double modePhase, boolean helmetSearching) {
        boolean track = mode == AircraftRadarMode.TRACK;
        // The translation key comes from the lower-cased enum name, e.g. TRACK becomes
        // "...mode.track"; the translated text is drawn through the glyph atlas, so only atlas
        // characters appear.
        Component name = Component.translatable("screen.create_fire_control.aircraft_radar.mode."
                + mode.name().toLowerCase(Locale.ROOT));

        graphics.pose().pushPose();
        graphics.pose().translate(placement.left(), placement.top(), 0.0F);
        graphics.pose().scale(placement.scale(), placement.scale(), 1.0F);
        try {
            rect(graphics, PLOT_LEFT, PLOT_TOP, PLOT_RIGHT, PLOT_BOTTOM, BACKGROUND);
            drawModeTitle(graphics, name.getString());
            drawRangeLabels(graphics, range);
            AircraftRadarAngles angles = sector.angles();
            if (track) {
                drawTrackGrid(graphics, angles);
                drawTrackContacts(graphics, placement, angles, locked, missiles);
            } else {
                drawAcquisitionWindow(graphics, mode, sector, modePhase, helmetSearching);
            }
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Acquisition view: the header shows the search window size, with a trailing '*' in dogfight
     * mode. The window edges sit at the sector centre azimuth plus and minus the search
     * half-width.
     */
    private static void drawAcquisitionWindow(GuiGraphics graphics, AircraftRadarMode mode,
            AircraftRadarSector sector, double sweep, boolean helmetSearching) {
        AircraftRadarAngles angles = sector.angles();
        boolean dogfight = mode == AircraftRadarMode.DOGFIGHT;
        String scan = number(angles.searchAzimuth()) + "°x" + number(angles.searchElevation()) + "°";
        label(graphics, dogfight ? scan + "*" : scan, PLOT_LEFT + 4, 46.0F, true);
        drawAzimuthLimits(graphics, angles.maxAzimuth(), 76.0F);
        rightLabel(graphics, number(angles.maxAzimuth()) + "°", PLOT_LEFT - 3, 76.0F, true);
        drawElevationAxis(graphics, angles.maxElevation(), PLOT_LEFT - 14);
        drawElevationMarker(graphics, sector.centerElevation(), angles.maxElevation());

        double halfWidth = angles.searchHalfWidth();
        float leftEdge = azimuthX(sector.centerAzimuth() - halfWidth, angles.maxAzimuth());
        float rightEdge = azimuthX(sector.centerAzimuth() + halfWidth, angles.maxAzimuth());
        if (dogfight) {
            rect(graphics, leftEdge, PLOT_TOP, rightEdge, PLOT_BOTTOM, 0x3bffffff);
        }
        if (dogfight || helmetSearching) {
            // The sweep bar is 3 units wide, or a third of the window when the window is narrower
            // than 9 units.
            float scanWidth = Math.min(3.0F, (rightEdge - leftEdge) / 3.0F);
            // Triangle wave over the cycle: sweep 0 and 1 give 0, 0.25 gives 0.5 and 0.5 gives 1,
            // so the bar crosses right and back; a finished helmet search (sweep held at 1) parks
            // it at the left edge.
            float position = (float) (1.0 - Math.abs(2.0 * sweep - 1.0));
            float scanX = Mth.lerp(position, leftEdge, rightEdge - scanWidth);
            rect(graphics, scanX, PLOT_TOP, scanX + scanWidth, PLOT_BOTTOM, SWEEP);
        }
        verticalGridLine(graphics, leftEdge, GRID);
        verticalGridLine(graphics, rightEdge, GRID);
        drawRangeGrid(graphics, leftEdge, rightEdge, 0.75F, GRID_RIGHT, false);
    }

    /**
     * Track view grid: azimuth bars centred on 0 across half the maximum azimuth, which spans the
     * whole plot width, plus bright right and bottom borders and range lines with edge shading.
     */
    private static void drawTrackGrid(GuiGraphics graphics, AircraftRadarAngles angles) {
        double azimuth = angles.maxAzimuth();
        double half = azimuth * 0.5;
        drawAzimuthGrid(graphics, 0.0, half, azimuth);
        rect(graphics, PLOT_RIGHT - 1.0F, PLOT_TOP, PLOT_RIGHT, PLOT_BOTTOM, GRID_RIGHT);
        rect(graphics, PLOT_LEFT, PLOT_BOTTOM - 1.0F, PLOT_RIGHT, PLOT_BOTTOM, GRID_RIGHT);
        drawRangeGrid(graphics, PLOT_LEFT, PLOT_RIGHT, 0.5F, GRID, true);
        drawScaleLabel(graphics, "0°", CENTER_X, PLOT_TOP - 3.0F, 0.5F, 1.0F);
        drawElevationAxis(graphics, angles.maxElevation(), PLOT_LEFT - 3.0F);
    }

    /**
     * Prints the negative and positive half-span at the left and right plot edges, e.g. a 120°
     * maximum gives "-60°" and "60°".
     */
    private static void drawAzimuthLimits(GuiGraphics graphics, double azimuth, float y) {
        String label = number(azimuth * 0.5) + "°";
        label(graphics, "-" + label, PLOT_LEFT + 2, y, true);
        rightLabel(graphics, label, PLOT_RIGHT - 1, y, true);
    }

    /**
     * Elevation ticks and the half-limit labels, plus the "0°" label at the plot centre height.
     */
    private static void drawElevationAxis(GuiGraphics graphics, double maxElevation, float limitLabelRight) {
        drawElevationTicks(graphics, maxElevation);
        drawElevationLimitLabels(graphics, maxElevation, limitLabelRight);
        rightLabel(graphics, "0°", PLOT_LEFT - 14, CENTER_Y + 5.0F, true);
    }

    private static void drawElevationLimitLabels(GuiGraphics graphics, double maxElevation, float labelRight) {
        double limit = maxElevation * 0.5;
        String label = number(limit) + "°";
        // The upper label's baseline sits 2 units above its tick; the lower one is pushed 20 units
        // down so its glyphs hang below the lower tick.
        rightLabel(graphics, label, labelRight, elevationY(limit, maxElevation) - 2.0F, true);
        rightLabel(graphics, "-" + label, labelRight, elevationY(-limit, maxElevation) + 20.0F, true);
    }

    /**
     * Draws text scaled about a point; anchorX is the fraction of the text width placed left of
     * centerX, so 0.5 centres it, e.g. "0°" is shifted left by 2 * 15 * 0.5 = 15 units before
     * scaling.
     */
    private static void drawScaleLabel(GuiGraphics graphics, String text, float centerX, float baseline, float anchorX, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, baseline, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        label(graphics, text, -anchorX * text.length() * LABEL_ADVANCE, 0.0F, true);
        graphics.pose().popPose();
    }

    /**
     * A 3-unit-tall bar just left of the plot at the given elevation.
     */
    private static void drawElevationMarker(GuiGraphics graphics, double elevation, double maxElevation) {
        float y = elevationY(elevation, maxElevation);
        rect(graphics, PLOT_LEFT - 11.0F, y - 1.5F, PLOT_LEFT, y + 1.5F, TRACK_TICK);
    }

    /**
     * Track view contents. The elevation marker is drawn before the scissor because it lies left
     * of the plot and would otherwise be clipped. The locked contact gets a right-edge bar, a
     * dashed drop line to the bottom with a foot, its symbol and brackets, and then the missiles
     * linked to it.
     */
    private static void drawTrackContacts(GuiGraphics graphics, Placement placement, AircraftRadarAngles angles,
            @Nullable PlotContact locked, List<PlotMissile> missiles) {
        if (locked != null) {
            drawElevationMarker(graphics, locked.elevation(), angles.maxElevation());
        }
        enablePlotScissor(graphics, placement);
        try {
            if (locked != null) {
                float lockY = locked.y();
                rect(graphics, PLOT_RIGHT - 23.0F, lockY - 1.5F, PLOT_RIGHT, lockY + 1.5F, TRACK_TICK);
                // Dashes are 9 units long every 15 units, starting 12 below the contact and
                // clipped at the plot bottom.
                for (float dashY = lockY + 12.0F; dashY < PLOT_BOTTOM; dashY += 15.0F) {
                    rect(graphics, locked.x() - 1.0F, dashY, locked.x() + 1.0F,
                            Math.min(dashY + 9.0F, PLOT_BOTTOM), WHITE);
                }
                rect(graphics, locked.x() - 5.0F, PLOT_BOTTOM - 2.0F, locked.x() + 5.0F, PLOT_BOTTOM, WHITE);
                drawContact(graphics, locked);
                drawSelection(graphics, locked.x(), lockY, 13.0F, WHITE);
            }
            // In the track view the locked contact is the only possible link target, so missiles
            // aimed elsewhere show as dots only.
            drawMissiles(graphics, missiles, locked == null ? List.of() : List.of(locked));
            graphics.flush();
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Animated preview for the settings screen. The default scale makes the 480-unit layout 64% of
     * the preview height (still capped by Placement.fit). Time runs on wall-clock milliseconds /
     * 50, in ticks. One synthetic target orbits inside the window and one stays static.
     */
    static void renderPreview(GuiGraphics graphics, int left, int top, int width, int height, double scale,
            double horizontal, double vertical, double range, AircraftRadarAngles angles) {
        double defaultScale = height * 0.64 / HEIGHT;
        var placement = Placement.fit(left, top, width, height, defaultScale, scale, horizontal, vertical);
        double time = Util.getMillis() / 50.0;
        // One full orbit every 240 ticks.
        double phasePerTick = 0.02617993877991494;
        double wave = time * phasePerTick;
        // The target swings between plus and minus 0.64 of the search half-width in azimuth and
        // plus and minus half the search half-height in elevation, in step with the wave.
        double azimuth = angles.searchHalfWidth() * 0.64 * Math.sin(wave);
        double elevation = angles.searchHalfHeight() * 0.5 * Math.sin(wave);
        double largestAzimuth = angles.maxAzimuth();
        // Because azimuthX is linear, the target's x equals CENTER_X + moonX * sin(wave), so moonX
        // * cos(wave) * phasePerTick below is its x velocity per tick; likewise the y velocity is
        // the derivative of moonY * cos(wave). Its heading line therefore follows the elliptical
        // path.
        float moonX = azimuthX(angles.searchHalfWidth() * 0.64, largestAzimuth) - CENTER_X;
        float moonY = 64.799995F;
        PlotContact ownTarget = new PlotContact(azimuthX(azimuth, largestAzimuth),
                rangeY(range * 0.4, range) + moonY * (float) Math.cos(wave),
                moonX * Math.cos(wave) * phasePerTick,
                -moonY * Math.sin(wave) * phasePerTick,
                elevation, false, true, -1, null, Vec3.ZERO);
        // A static missile symbol at -0.68 of the half-width and 78% of the range, heading up and
        // to the left.
        List<PlotContact> contacts = List.of(
                new PlotContact(azimuthX(-angles.searchHalfWidth() * 0.68, largestAzimuth),
                        rangeY(range * 0.78, range), -0.5, -1.0, 0.0, true, false, -1, null, Vec3.ZERO),
                ownTarget);
        // The scan sector is centred on the orbiting target's angles, so the search window tracks
        // it around the plot.
        ScanWindow scan = ScanWindow.atTime(range, new AircraftRadarSector(angles, azimuth, elevation), time);
        render(graphics, placement, scan, contacts, ownTarget, List.of());
    }

    /**
     * Projects every known contact and drops any that projectContact rejects; a contact counts as
     * selected when its id equals the selected target id, which is never true while no target is
     * selected.
     */
    private static List<PlotContact> projectContacts(RadarPose radar, double range, AircraftRadarSector sector,
            float partialTick) {
        UUID locked = ClientRadarState.getSelectedTarget();
        List<PlotContact> projected = new ArrayList<>();
        for (var contact : ClientRadarState.getContacts()) {
            PlotContact plotted = projectContact(contact, contact.id().equals(locked), radar, range, sector, partialTick);
            if (plotted != null) {
                projected.add(plotted);
            }
        }
        return projected;
    }

    /**
     * Returns plot coordinates for a contact, or null if it is beyond range or outside the
     * sector's mechanical limits. The position is extrapolated by velocity times partial tick. The
     * heading vector is found by projecting the position one tick later and taking the plot-space
     * difference, with the azimuth change wrapped so that 179° to -179° gives +2°, not -358°.
     */
    private static @Nullable PlotContact projectContact(ClientRadarState.Contact contact, boolean selected,
            RadarPose radar, double range, AircraftRadarSector sector, float partialTick) {
        Vec3 velocity = contact.velocity();
        Vec3 relative = contact.center().subtract(radar.origin()).add(velocity.scale(partialTick));
        double distance = relative.length();
        if (distance > range) {
            return null;
        }

        var bearing = sector.resolveBearing(radar.frame().bearing(relative));
        if (!sector.withinMechanicalLimits(bearing)) {
            return null;
        }

        double azimuthLimit = sector.angles().maxAzimuth();
        Vec3 nextRelative = relative.add(velocity);
        var nextBearing = sector.resolveBearing(radar.frame().bearing(nextRelative));
        double azimuthDelta = Mth.wrapDegrees(nextBearing.azimuth() - bearing.azimuth());
        double directionX = azimuthX(azimuthDelta, azimuthLimit) - CENTER_X;
        double directionY = rangeY(nextRelative.length(), range) - rangeY(distance, range);
        // Contacts without a stored controller colour fall back to opaque white.
        int color = ClientRadarMemory.controllerColor(contact.id(), 0xffffffff);
        return new PlotContact(azimuthX(bearing.azimuth(), azimuthLimit), rangeY(distance, range),
                directionX, directionY, bearing.elevation(), contact.missile(), selected, color, contact.id(), relative);
    }

    /**
     * Projects missile tracks the same way as contacts, but drops non-finite or out-of-range
     * distances and tests only the azimuth, against half the maximum azimuth (the plot
     * half-width).
     */
    private static List<PlotMissile> projectMissiles(RadarPose radar, double range, AircraftRadarSector sector,
            float partialTick) {
        List<MianbaoAircraftGuidanceHandler.RadarMissileTrack> tracks = ClientRadarState.getMissileTracks();
        if (tracks.isEmpty()) {
            return List.of();
        }
        List<PlotMissile> projected = new ArrayList<>(tracks.size());
        for (var track : tracks) {
            Vec3 relative = track.position().subtract(radar.origin()).add(track.velocity().scale(partialTick));
            double distance = relative.length();
            if (!Double.isFinite(distance) || distance > range) {
                continue;
            }
            var bearing = sector.resolveBearing(radar.frame().bearing(relative));
            if (Math.abs(bearing.azimuth()) > sector.angles().maxAzimuth() * 0.5) {
                continue;
            }
            float x = azimuthX(bearing.azimuth(), sector.angles().maxAzimuth());
            projected.add(new PlotMissile(track, x, rangeY(distance, range), relative));
        }
        return projected;
    }

    /**
     * Draws two dark marks in the 3D view at a world distance from ClientRadarState. A horizontal
     * mark spans ±1.4° around the current beam azimuth, and a vertical mark spans ±1.45° around
     * the beam elevation. The horizontal mark sits at the window's top edge and the vertical mark
     * at its right edge, each pulled inward until it stays inside the inset screen area.
     */
    private static void drawScanMarks(GuiGraphics graphics, Minecraft minecraft, float partialTick, RadarPose radar,
            ScanWindow scan, @Nullable ClientRadarState.Contact displayedContact) {
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        var camera = RadarHudRenderer.cameraProjection(minecraft, screenHeight, partialTick);
        float scale = (float) (screenHeight / REFERENCE_HEIGHT);
        float stroke = SCAN_MARK_WIDTH * scale;
        // Edge feathering is at most half the stroke and at most one physical pixel (1 / gui scale
        // in GUI units).
        float crossFeather = Math.min(stroke * 0.5F, (float) (1.0 / minecraft.getWindow().getGuiScale()));
        AircraftRadarSector sector = scan.sector();
        AircraftRadarAngles angles = sector.angles();
        double elevation = sector.centerElevation() + scan.sweep().elevation();
        double azimuth = sector.centerAzimuth() + scan.sweep().azimuth();
        double inset = SCAN_MARK_INSET * scale;
        // Half-screen limits minus the scaled inset; the integer halving drops half a unit on odd
        // sizes.
        double limitX = screenWidth / 2 - inset;
        double limitY = screenHeight / 2 - inset;
        double projectionRange = ClientRadarState.displayedScanMarkDistance(displayedContact, Util.getNanos());
        double markAzimuth = visibleAngle(camera, limitX, limitY, sector.centerAzimuth(),
                angles.searchHalfWidth(), frozenAzimuth -> radar.point(projectionRange, frozenAzimuth, elevation));
        double markElevation = visibleAngle(camera, limitX, limitY, sector.centerElevation(),
                angles.searchHalfHeight(), frozenElevation -> radar.point(projectionRange, azimuth, frozenElevation));

        graphics.pose().pushPose();
        graphics.pose().translate(screenWidth / 2, screenHeight / 2, 0.0);
        try {
            drawScanMark(graphics, camera, radar.point(projectionRange, azimuth - AZIMUTH_MARK_HALF_ANGLE, markElevation),
                    radar.point(projectionRange, azimuth + AZIMUTH_MARK_HALF_ANGLE, markElevation),
                    SCAN_AZIMUTH_MARK_LENGTH * scale, stroke, crossFeather);
            drawScanMark(graphics, camera, radar.point(projectionRange, markAzimuth, elevation - ELEVATION_MARK_HALF_ANGLE),
                    radar.point(projectionRange, markAzimuth, elevation + ELEVATION_MARK_HALF_ANGLE),
                    SCAN_ELEVATION_MARK_LENGTH * scale, stroke, crossFeather);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Finds how far from the centre toward center + halfAngle a point stays inside the inset view.
     * It returns the edge when the edge is visible or when even the centre is not. Otherwise 12
     * bisection steps narrow the boundary to halfAngle / 4096, about 0.007° for a 30° half-angle.
     */
    private static double visibleAngle(RadarHudRenderer.CameraProjection camera, double limitX, double limitY,
            double center, double halfAngle, DoubleFunction<Vec3> point) {
        double edge = center + halfAngle;
        var projectedEdge = camera.project(point.apply(edge));
        if (insideView(projectedEdge, limitX, limitY)) {
            return edge;
        }
        var projectedCenter = camera.project(point.apply(center));
        if (!insideView(projectedCenter, limitX, limitY)) {
            return edge;
        }
        double visible = center;
        double hidden = edge;
        for (int i = 0; i < 12; i++) {
            double test = (visible + hidden) * 0.5;
            var projected = camera.project(point.apply(test));
            if (insideView(projected, limitX, limitY)) {
                visible = test;
            } else {
                hidden = test;
            }
        }
        return visible;
    }

    /**
     * A point that fails to project (null) counts as outside.
     */
    private static boolean insideView(@Nullable RadarHudRenderer.ProjectedOffset offset, double limitX, double limitY) {
        return offset != null && Math.abs(offset.x()) <= limitX && Math.abs(offset.y()) <= limitY;
    }

    /**
     * Uses the projected ends only for the mark's midpoint and direction, and rescales it to a
     * fixed screen length. The segment length L - stroke plus the two end caps of about half a
     * stroke each give roughly projectedLength on screen at any distance; near-zero projected
     * length is skipped to avoid dividing by it.
     */
    private static void drawScanMark(GuiGraphics graphics, RadarHudRenderer.CameraProjection camera, Vec3 start, Vec3 end,
            float projectedLength, float stroke, float crossFeather) {
        var first = camera.project(start);
        var second = camera.project(end);
        if (first == null || second == null) {
            return;
        }
        double dx = second.x() - first.x();
        double dy = second.y() - first.y();
        double length = Math.hypot(dx, dy);
        if (length < 0.001) {
            return;
        }
        double squash = (projectedLength - stroke) / (2.0 * length);
        dx *= squash;
        dy *= squash;
        double centerX = (first.x() + second.x()) * 0.5;
        double centerY = (first.y() + second.y()) * 0.5;
        line(graphics, (float) (centerX - dx), (float) (centerY - dy),
                (float) (centerX + dx), (float) (centerY + dy), stroke, SCAN_MARK, crossFeather);
    }

    /**
     * Search plot in draw order: background, search window and beam, elevation ruler and filter
     * strip, then a flush before the scissored contact layer, then labels and a final flush, all
     * under the placement pose.
     */
    private static void render(GuiGraphics graphics, Placement placement, ScanWindow scan,
            List<PlotContact> contacts, @Nullable PlotContact selected, List<PlotMissile> missiles) {
        AircraftRadarSector sector = scan.sector();
        AircraftRadarAngles angles = sector.angles();
        graphics.pose().pushPose();
        graphics.pose().translate(placement.left(), placement.top(), 0.0F);
        graphics.pose().scale(placement.scale(), placement.scale(), 1.0F);
        try {
            rect(graphics, PLOT_LEFT, PLOT_TOP, PLOT_RIGHT, PLOT_BOTTOM, BACKGROUND);
            drawSearchWindow(graphics, scan);
            drawElevationRuler(graphics, sector, scan.sweep().elevation());
            drawFilterStrip(graphics);
            graphics.flush();
            drawContacts(graphics, placement, contacts, selected, missiles);
            drawLabels(graphics, scan.range(), angles);
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Draws the search window between its azimuth edges, with azimuth bars, edge lines, range
     * lines and a bottom strip, plus a 9-unit beam at the sweep azimuth. The beam is clamped
     * inside the window; for a 5-unit window (300..305) it starts at 300 and is cut at 305.
     */
    private static void drawSearchWindow(GuiGraphics graphics, ScanWindow scan) {
        AircraftRadarSector sector = scan.sector();
        double halfWidth = sector.angles().searchHalfWidth();
        double left = sector.centerAzimuth() - halfWidth;
        double right = sector.centerAzimuth() + halfWidth;
        double azimuth = sector.angles().maxAzimuth();
        float leftX = azimuthX(left, azimuth);
        float rightX = azimuthX(right, azimuth);

        drawAzimuthGrid(graphics, sector.centerAzimuth(), halfWidth, azimuth);
        verticalGridLine(graphics, leftX, GRID);
        verticalGridLine(graphics, rightX, GRID_RIGHT);
        drawRangeGrid(graphics, leftX, rightX, 1.0F, GRID, false);
        rect(graphics, leftX, PLOT_BOTTOM - 1.0F, rightX, PLOT_BOTTOM, GRID);

        float sweepX = azimuthX(sector.centerAzimuth() + scan.sweep().azimuth(), azimuth);
        float beamWidth = 9.0F;
        float beamLeft = Mth.clamp(sweepX - beamWidth * 0.5F, leftX, Math.max(leftX, rightX - beamWidth));
        rect(graphics, beamLeft, PLOT_TOP, Math.min(rightX, beamLeft + beamWidth), PLOT_BOTTOM, SWEEP);
    }

    /**
     * A 2-unit-wide line centred on the rounded x and clipped to the plot, e.g. x = 343.5 rounds
     * to 344 and fills 343..345.
     */
    private static void verticalGridLine(GuiGraphics graphics, float x, int color) {
        float left = Math.round(x) - 1;
        rect(graphics, Math.max(PLOT_LEFT, left), PLOT_TOP, Math.min(PLOT_RIGHT, left + 2.0F), PLOT_BOTTOM, color);
    }

    /**
     * Starts at the most negative multiple of 15 strictly inside the half-width: halfWidth 40
     * gives bars at -30, -15, 0, 15, 30, and halfWidth 30 gives -15, 0, 15. Bars are trimmed to
     * the window edges. Only the centre bar (offset 0, an exact multiple) is brighter. A zero
     * half-width draws nothing.
     */
    private static void drawAzimuthGrid(GuiGraphics graphics, double center, double halfWidth, double maxAzimuth) {
        double first = -(Math.ceil(halfWidth / AZIMUTH_GRID_STEP) - 1.0) * AZIMUTH_GRID_STEP;
        for (double offset = first; offset < halfWidth; offset += AZIMUTH_GRID_STEP) {
            float left = azimuthX(center + Math.max(-halfWidth, offset - AZIMUTH_GRID_HALF_STROKE), maxAzimuth);
            float right = azimuthX(center + Math.min(halfWidth, offset + AZIMUTH_GRID_HALF_STROKE), maxAzimuth);
            rect(graphics, left, PLOT_TOP, right, PLOT_BOTTOM, offset == 0.0 ? GRID_RIGHT : GRID);
        }
    }

    /**
     * Bracket left of the plot spanning the search window's elevation extent, the fixed limit
     * ticks, a line at the beam's current elevation row, and a fixed white block near the bottom.
     */
    private static void drawElevationRuler(GuiGraphics graphics, AircraftRadarSector sector, double relativeElevation) {
        double elevation = sector.centerElevation();
        double halfHeight = sector.angles().searchHalfHeight();
        double maxElevation = sector.angles().maxElevation();
        float top = elevationY(elevation + halfHeight, maxElevation);
        float bottom = elevationY(elevation - halfHeight, maxElevation);
        float x = PLOT_LEFT - 0.5F;

        line(graphics, x - 20.5F, top, x, top, 5.0F, RULER);
        line(graphics, x - 20.5F, top, x - 20.5F, bottom, 5.0F, RULER);
        line(graphics, x - 20.5F, bottom, x, bottom, 5.0F, RULER);
        drawElevationTicks(graphics, maxElevation);
        float travelY = elevationY(elevation + relativeElevation, maxElevation);
        line(graphics, PLOT_LEFT, travelY, PLOT_LEFT + 12.0F, travelY, 5.0F, RULER);
        rect(graphics, PLOT_LEFT - 23.0F, 435.0F, PLOT_LEFT - 5.0F, 443.0F, WHITE);
    }

    /**
     * Long ticks at plus and minus half the maximum elevation (a quarter of the plot height from
     * centre) and a shorter tick at 0.
     */
    private static void drawElevationTicks(GuiGraphics graphics, double maxElevation) {
        double limit = maxElevation * 0.5;
        float top = elevationY(limit, maxElevation);
        float bottom = elevationY(-limit, maxElevation);
        line(graphics, PLOT_LEFT, top, PLOT_LEFT + 21.0F, top, 5.0F, RULER);
        line(graphics, PLOT_LEFT, bottom, PLOT_LEFT + 21.0F, bottom, 5.0F, RULER);
        line(graphics, PLOT_LEFT, CENTER_Y, PLOT_LEFT + 12.0F, CENTER_Y, 5.0F, RULER);
    }

    /**
     * Converts the plot rectangle into GUI coordinates through the placement, flooring the
     * top-left and ceiling the bottom-right so partly covered pixels stay inside the clip.
     */
    private static void enablePlotScissor(GuiGraphics graphics, Placement placement) {
        graphics.enableScissor((int) Math.floor(placement.left() + PLOT_LEFT * placement.scale()),
                (int) Math.floor(placement.top() + PLOT_TOP * placement.scale()),
                (int) Math.ceil(placement.left() + PLOT_RIGHT * placement.scale()),
                (int) Math.ceil(placement.top() + PLOT_BOTTOM * placement.scale()));
    }

    /**
     * Draws every other contact first, then the selected one on top with brackets and a bar to the
     * right edge. Missile contacts that also appear as a missile track are skipped, so they show
     * only as missile dots; missiles come last, still inside the scissor.
     */
    private static void drawContacts(GuiGraphics graphics, Placement placement, List<PlotContact> contacts,
            @Nullable PlotContact selected, List<PlotMissile> missiles) {
        enablePlotScissor(graphics, placement);
        try {
            for (PlotContact contact : contacts) {
                if (contact == selected
                        || (contact.missile() && missiles.stream().anyMatch(missile -> missile.track().id().equals(contact.id())))) {
                    continue;
                }
                drawContact(graphics, contact);
            }
            if (selected != null) {
                drawContact(graphics, selected);
                drawSelection(graphics, selected.x(), selected.y(), 17.75F, HIGHLIGHT);
                rect(graphics, PLOT_RIGHT - 84.0F, selected.y() - 2.5F,
                        PLOT_RIGHT, selected.y() + 2.5F, RULER);
            }
            drawMissiles(graphics, missiles, contacts);
            graphics.flush();
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * All link lines are drawn before any dot, so dots lie above lines; each missile links only to
     * the first contact whose id matches its target.
     */
    private static void drawMissiles(GuiGraphics graphics, List<PlotMissile> missiles, List<PlotContact> contacts) {
        for (PlotMissile missile : missiles) {
            for (PlotContact contact : contacts) {
                if (missile.track().target().equals(contact.id())) {
                    drawMissileLink(graphics, missile, contact);
                    break;
                }
            }
        }
        for (PlotMissile missile : missiles) {
            disk(graphics, missile.x(), missile.y(), MISSILE_DOT_RADIUS, MISSILE_TRACK);
        }
    }

    /**
     * Line from 4 units off the missile to targetRadius short of the target, with a ring around
     * the target unless the seeker is locked. The first part is dashed (5 on, 6 off) up to
     * distance * (1 - 12000 / separation), clamped to the solid range. A world separation of 24000
     * dashes half the line, and 12000 or less makes it fully solid; a locked seeker is always
     * solid.
     */
    private static void drawMissileLink(GuiGraphics graphics, PlotMissile missile, PlotContact target) {
        boolean seeker = missile.track().seekerLocked();
        float targetRadius = seeker ? 8.0F : MISSILE_TARGET_RING_RADIUS;
        if (!seeker) {
            ring(graphics, target.x(), target.y(), MISSILE_TARGET_RING_RADIUS, 1.8F, MISSILE_TRACK);
        }
        float deltaX = target.x() - missile.x();
        float deltaY = target.y() - missile.y();
        float distance = Mth.sqrt(deltaX * deltaX + deltaY * deltaY);
        float startRadius = 4.0F;
        float solidEnd = distance - targetRadius;
        // Too short to leave a gap at each end; returning here also avoids dividing by a zero
        // distance.
        if (solidEnd <= startRadius) {
            return;
        }
        float directionX = deltaX / distance;
        float directionY = deltaY / distance;
        double separation = missile.delta().distanceTo(target.delta());
        float solidBegin = seeker ? startRadius : Mth.clamp(distance * (float) (1.0 - 12000.0 / separation), startRadius, solidEnd);
        for (float cursor = startRadius; cursor < solidBegin; cursor += 11.0F) {
            drawMissileLinkSegment(graphics, missile, directionX, directionY, cursor, Math.min(cursor + 5.0F, solidBegin));
        }
        if (solidEnd > solidBegin) {
            drawMissileLinkSegment(graphics, missile, directionX, directionY, solidBegin, solidEnd);
        }
    }

    private static void drawMissileLinkSegment(GuiGraphics graphics, PlotMissile missile, float directionX, float directionY, float from, float to) {
        line(graphics, missile.x() + directionX * from, missile.y() + directionY * from,
                missile.x() + directionX * to, missile.y() + directionY * to, 1.8F, MISSILE_TRACK);
    }

    /**
     * Draws a contact symbol at its plot position. When it has a heading, the pose is rotated by
     * atan2(dx, -dy), which gives 0 for straight up and grows clockwise, and a heading stroke is
     * drawn 18 to 32 units ahead. Missiles are diamonds and everything else an aircraft shape.
     */
    private static void drawContact(GuiGraphics graphics, PlotContact contact) {
        graphics.pose().pushPose();
        graphics.pose().translate(contact.x(), contact.y(), 0.0F);
        int color = contact.color();
        if (Math.hypot(contact.dx(), contact.dy()) > 0.0001) {
            float heading = (float) Math.atan2(contact.dx(), -contact.dy());
            graphics.pose().mulPose(Axis.ZP.rotation(heading));
            line(graphics, 0.0F, -32.0F, 0.0F, -18.0F, 2.8F, color);
        }
        if (contact.missile()) {
            quad(graphics, 0.0F, -6.0F, 3.5F, 0.0F, 0.0F, 6.0F, -3.5F, 0.0F, color);
        } else {
            drawAircraft(graphics, color);
        }
        graphics.pose().popPose();
    }

    /**
     * Aircraft silhouette with its nose pointing up (-y): nose triangle, fuselage, wings and tail.
     */
    private static void drawAircraft(GuiGraphics graphics, int color) {
        triangle(graphics, 0.0F, -8.0F, 1.45F, -4.0F, -1.45F, -4.0F, color);
        rect(graphics, -1.45F, -4.0F, 1.45F, 6.5F, color);
        quad(graphics, -6.3F, 2.0F, -1.45F, -3.2F, 1.45F, -3.2F, 6.3F, 2.0F, color);
        quad(graphics, -3.9F, 6.0F, -1.45F, 2.8F, 1.45F, 2.8F, 3.9F, 6.0F, color);
    }

    /**
     * Two vertical bars 21 units tall, offset either side of the point.
     */
    private static void drawSelection(GuiGraphics graphics, float x, float y, float offset, int color) {
        line(graphics, x - offset, y - 10.5F, x - offset, y + 10.5F, 3.0F, color);
        line(graphics, x + offset, y - 10.5F, x + offset, y + 10.5F, 3.0F, color);
    }

    /**
     * Search view labels: a fixed "TWS" title and the full window size (twice each half-angle)
     * with '*', plus range labels. The maximum azimuth is printed left of the plot, the plain
     * (non-outlined) half-span limits sit at the plot edges, and the elevation limits are shown as
     * well.
     */
    private static void drawLabels(GuiGraphics graphics, double range, AircraftRadarAngles angles) {
        float headerY = 46.0F;
        drawModeTitle(graphics, "TWS");
        String scan = number(angles.searchHalfWidth() * 2.0) + "°x" + number(angles.searchHalfHeight() * 2.0) + "°*";
        label(graphics, scan, PLOT_LEFT + 2, headerY, true);

        drawRangeLabels(graphics, range);
        float topY = 77.0F;
        double horizontal = angles.maxAzimuth() * 0.5;
        rightLabel(graphics, number(angles.maxAzimuth()) + "°", PLOT_LEFT - 1, topY - 1.0F, true);
        String limit = number(horizontal) + "°";
        label(graphics, "-" + limit, PLOT_LEFT + 5, topY, false);
        rightLabel(graphics, limit, PLOT_RIGHT - 6, topY, false);
        drawElevationLimitLabels(graphics, angles.maxElevation(), PLOT_LEFT - 3.0F);
    }

    /**
     * Both ends share one unit, so a 2500 m range shows "2.5 km" at the top and "0 km" at the
     * bottom; metres are used below 1000.
     */
    private static void drawRangeLabels(GuiGraphics graphics, double range) {
        boolean kilometers = range >= 1_000.0;
        rightLabel(graphics, rangeLabel(range, kilometers), PLOT_RIGHT - 1, 46.0F, true);
        rightLabel(graphics, rangeLabel(0.0, kilometers), PLOT_RIGHT - 1, PLOT_BOTTOM + 20.0F, true);
    }

    /**
     * Centres the title on x = 313.5 by subtracting half the text width, e.g. "TWS" starts at
     * 313.5 - 22.5 = 291; the local scale only halves the width, and the text itself is drawn at
     * full size.
     */
    private static void drawModeTitle(GuiGraphics graphics, String name) {
        float centerX = 313.5F;
        float scale = 0.5F;
        label(graphics, name, centerX - name.length() * LABEL_ADVANCE * scale, 21.5F, true);
    }

    /**
     * Prints kilometres or metres through number, e.g. 2500 with kilometers gives "2.5 km".
     */
    private static String rangeLabel(double range, boolean kilometers) {
        return number(kilometers ? range / 1_000.0 : range) + (kilometers ? " km" : " m");
    }

    /**
     * Rounds to two decimals and drops ".0" from whole results: 60.0 gives "60", and 12.345 gives
     * "12.35" because Math.round rounds the half up.
     */
    private static String number(double value) {
        double rounded = Math.round(value * 100.0) / 100.0;
        return rounded == Math.rint(rounded) ? Long.toString((long) rounded) : Double.toString(rounded);
    }

    /**
     * Right-aligns by the character count times the advance, ignoring the extra cell overhang.
     */
    private static void rightLabel(GuiGraphics graphics, String text, float right, float baseline, boolean outline) {
        label(graphics, text, right - text.length() * (float) LABEL_ADVANCE, baseline, outline);
    }

    /**
     * Emits one textured quad per character into the atlas text buffer at full brightness. u
     * covers the glyph's slice of the atlas and v picks the outlined or plain half. Unknown
     * characters are skipped but keep their advance because the position uses the string index.
     */
    private static void label(GuiGraphics graphics, String text, float left, float baseline, boolean outline) {
        Matrix4f matrix = graphics.pose().last().pose();
        VertexConsumer vertices = graphics.bufferSource().getBuffer(RenderType.text(LABEL_ATLAS));
        float top = baseline - LABEL_BASELINE;
        float bottom = top + LABEL_CELL_HEIGHT;
        float vTop = outline ? 0.0F : 0.5F;
        float vBottom = vTop + 0.5F;
        for (int i = 0; i < text.length(); i++) {
            int index = LABEL_GLYPHS.indexOf(text.charAt(i));
            if (index < 0) {
                continue;
            }
            float cellLeft = left + i * LABEL_ADVANCE - LABEL_INSET;
            float cellRight = cellLeft + LABEL_CELL_WIDTH;
            float uLeft = (float) index / LABEL_GLYPHS.length();
            float uRight = (float) (index + 1) / LABEL_GLYPHS.length();
            vertices.addVertex(matrix, cellLeft, top, 0.0F).setColor(WHITE).setUv(uLeft, vTop).setLight(LightTexture.FULL_BRIGHT);
            vertices.addVertex(matrix, cellLeft, bottom, 0.0F).setColor(WHITE).setUv(uLeft, vBottom).setLight(LightTexture.FULL_BRIGHT);
            vertices.addVertex(matrix, cellRight, bottom, 0.0F).setColor(WHITE).setUv(uRight, vBottom).setLight(LightTexture.FULL_BRIGHT);
            vertices.addVertex(matrix, cellRight, top, 0.0F).setColor(WHITE).setUv(uRight, vTop).setLight(LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Seven 36-unit icon boxes, 48 units apart, to the right of the plot starting 79 below its
     * top; the first four boxes are darker. Each icon is drawn in a pose centred on its box and
     * popped afterwards, so scaling stays within that icon.
     */
    private static void drawFilterStrip(GuiGraphics graphics) {
        float x = PLOT_RIGHT + 2.0F;
        float y = PLOT_TOP + 79.0F;
        for (int filter = 0; filter < 7; filter++) {
            float top = y + filter * 48.0F;
            rect(graphics, x, top, x + 36.0F, top + 36.0F,
                    filter < 4 ? 0x38000000 : 0x28000000);
            graphics.pose().pushPose();
            graphics.pose().translate(x + 18.0F, top + 18.0F, 0.0F);
            switch (filter) {
                case 0 -> drawFilterControls(graphics);
                case 1 -> {
                    graphics.pose().scale(1.6F, 1.75F, 1.0F);
                    drawAircraft(graphics, 0x99000000);
                }
                case 2 -> drawRotorcraft(graphics);
                case 3 -> drawOrdnance(graphics);
                // Boxes 4 to 6 hold size icons with disk radii 4.5, 6.5 and 8.5.
                default -> drawSizeFilter(graphics, 4.5F + (filter - 4) * 2.0F);
            }
            graphics.pose().popPose();
        }
    }

    /**
     * Three slider rows at y = -8, 0 and 8, with the middle knob at the right and the others at
     * the left; each track stops 3 units short of its knob on both sides.
     */
    private static void drawFilterControls(GuiGraphics graphics) {
        int color = 0x99000000;
        for (int row = 0; row < 3; row++) {
            float centerY = (row - 1) * 8.0F;
            float knobX = row == 1 ? 7.0F : -6.0F;
            line(graphics, -11.0F, centerY, knobX - 3.0F, centerY, 1.5F, color);
            line(graphics, knobX + 3.0F, centerY, 11.0F, centerY, 1.5F, color);
            ring(graphics, knobX, centerY, 3.2F, 1.35F, color);
        }
    }

    /**
     * Crossed blades over a body and hub.
     */
    private static void drawRotorcraft(GuiGraphics graphics) {
        int color = 0x76000000;
        line(graphics, -10.0F, -10.0F, 10.0F, 10.0F, 1.8F, color);
        line(graphics, 10.0F, -10.0F, -10.0F, 10.0F, 1.8F, color);
        rect(graphics, -1.6F, -2.0F, 1.6F, 12.0F, color);
        disk(graphics, 0.0F, -5.0F, 3.1F, color);
    }

    /**
     * Long body with a pointed tip and two fin pairs, taller than the aircraft icon.
     */
    private static void drawOrdnance(GuiGraphics graphics) {
        int color = 0x99000000;
        triangle(graphics, 0.0F, -15.0F, 1.6F, -11.0F, -1.6F, -11.0F, color);
        rect(graphics, -1.6F, -11.0F, 1.6F, 15.0F, color);
        quad(graphics, -4.0F, 3.0F, -1.6F, -3.0F, 1.6F, -3.0F, 4.0F, 3.0F, color);
        quad(graphics, -4.0F, 15.0F, -1.6F, 9.0F, 1.6F, 9.0F, 4.0F, 15.0F, color);
    }

    /**
     * Disk with a handle running from its lower-left edge to the box corner.
     */
    private static void drawSizeFilter(GuiGraphics graphics, float radius) {
        int color = 0x43000000;
        disk(graphics, 0.0F, 0.0F, radius, color);
        line(graphics, -radius * 0.58F, radius * 0.58F, -11.0F, 11.0F, 2.0F, color);
    }

    /**
     * Hard-edged line with no feathering.
     */
    private static void line(GuiGraphics graphics, float left, float top, float right, float bottom, float width, int color) {
        line(graphics, left, top, right, bottom, width, color, 0.0F);
    }

    /**
     * Thick segment built as a quad offset by the normal on both sides, with semicircular caps.
     * With feather, the solid core narrows by the feather and two fading quads extend it outward,
     * so width 5 with feather 1 gives a 4-unit core fading to 6 units across. A near-zero length
     * becomes a single disk.
     */
    private static void line(GuiGraphics graphics, float left, float top, float right, float bottom, float width, int color, float feather) {
        float distance = Mth.sqrt(Mth.square(right - left) + Mth.square(bottom - top));
        float radius = (width - feather) * 0.5F;
        if (distance < 0.001F) {
            disk(graphics, left, top, radius, color);
            return;
        }
        float dx = (right - left) / distance;
        float dy = (bottom - top) / distance;
        float nx = -dy * radius;
        float ny = dx * radius;
        quad(graphics, left - nx, top - ny, right - nx, bottom - ny, right + nx, bottom + ny, left + nx, top + ny, color);
        if (feather > 0.0F) {
            float outerX = -dy * (radius + feather);
            float outerY = dx * (radius + feather);
            fade(graphics, right - nx, bottom - ny, left - nx, top - ny, left - outerX, top - outerY, right - outerX, bottom - outerY, color);
            fade(graphics, left + nx, top + ny, right + nx, bottom + ny, right + outerX, bottom + outerY, left + outerX, top + outerY, color);
        }
        // Each cap faces away from the segment, so the two caps round off both ends.
        cap(graphics, left, top, radius, Mth.atan2(-dy, -dx), color, feather);
        cap(graphics, right, bottom, radius, Mth.atan2(dy, dx), color, feather);
    }

    /**
     * Half-disk from direction - 90° to direction + 90° in six 30° triangles, with optional fading
     * rim quads outside the radius.
     */
    private static void cap(GuiGraphics graphics, float x, float y, float radius, double direction, int color, float feather) {
        double start = direction - Math.PI * 0.5;
        for (int step = 0; step < 6; step++) {
            double firstAngle = start + step * Math.PI / 6.0;
            double secondAngle = firstAngle + Math.PI / 6.0;
            float firstX = (float) Math.cos(firstAngle);
            float firstY = (float) Math.sin(firstAngle);
            float secondX = (float) Math.cos(secondAngle);
            float secondY = (float) Math.sin(secondAngle);
            triangle(graphics, x, y, x + radius * firstX, y + radius * firstY,
                    x + radius * secondX, y + radius * secondY, color);
            if (feather > 0.0F) {
                float outer = radius + feather;
                fade(graphics, x + radius * secondX, y + radius * secondY,
                        x + radius * firstX, y + radius * firstY,
                        x + outer * firstX, y + outer * firstY,
                        x + outer * secondX, y + outer * secondY, color);
            }
        }
    }

    /**
     * Two opposite half-disks make a full circle.
     */
    private static void disk(GuiGraphics graphics, float x, float y, float radius, int color) {
        cap(graphics, x, y, radius, 0.0, color, 0.0F);
        cap(graphics, x, y, radius, Math.PI, color, 0.0F);
    }

    /**
     * Annulus between radius - stroke and radius, built from twelve 30° quads.
     */
    private static void ring(GuiGraphics graphics, float x, float y, float radius, float stroke, int color) {
        for (int step = 0; step < 12; step++) {
            double firstAngle = step * Math.PI / 6.0;
            double secondAngle = firstAngle + Math.PI / 6.0;
            float firstX = (float) Math.cos(firstAngle);
            float firstY = (float) Math.sin(firstAngle);
            float secondX = (float) Math.cos(secondAngle);
            float secondY = (float) Math.sin(secondAngle);
            float inner = radius - stroke;
            quad(graphics, x + radius * firstX, y + radius * firstY,
                    x + radius * secondX, y + radius * secondY,
                    x + inner * secondX, y + inner * secondY,
                    x + inner * firstX, y + inner * firstY, color);
        }
    }

    /**
     * Degenerate quad whose last two vertices coincide.
     */
    private static void triangle(GuiGraphics graphics, float firstX, float firstY, float secondX, float secondY, float thirdX, float thirdY, int color) {
        quad(graphics, firstX, firstY, secondX, secondY, thirdX, thirdY, thirdX, thirdY, color);
    }

    private static void rect(GuiGraphics graphics, float left, float top, float right, float bottom, int color) {
        quad(graphics, left, top, right, top, right, bottom, left, bottom, color);
    }

    private static void quad(GuiGraphics graphics, float firstX, float firstY, float secondX, float secondY, float thirdX, float thirdY, float fourthX, float fourthY, int color) {
        quad(graphics, firstX, firstY, secondX, secondY, thirdX, thirdY, fourthX, fourthY, color, color);
    }

    /**
     * The first two vertices keep the colour and the last two get the same RGB with alpha cleared,
     * so the quad fades out toward the third and fourth points.
     */
    private static void fade(GuiGraphics graphics, float firstX, float firstY, float secondX, float secondY, float thirdX, float thirdY, float fourthX, float fourthY, int color) {
        quad(graphics, firstX, firstY, secondX, secondY, thirdX, thirdY, fourthX, fourthY, color, color & 0xffffff);
    }

    /**
     * Writes into the shared GUI buffer without flushing, in the order first, fourth, third,
     * second. The first and second vertices carry firstColor and the other two restColor.
     */
    private static void quad(GuiGraphics graphics, float firstX, float firstY, float secondX, float secondY, float thirdX, float thirdY, float fourthX, float fourthY, int firstColor, int restColor) {
        Matrix4f matrix = graphics.pose().last().pose();
        VertexConsumer vertices = graphics.bufferSource().getBuffer(RenderType.gui());
        vertices.addVertex(matrix, firstX, firstY, 0.0F).setColor(firstColor);
        vertices.addVertex(matrix, fourthX, fourthY, 0.0F).setColor(restColor);
        vertices.addVertex(matrix, thirdX, thirdY, 0.0F).setColor(restColor);
        vertices.addVertex(matrix, secondX, secondY, 0.0F).setColor(firstColor);
    }

    /**
     * Linear azimuth mapping where maxAzimuth is the full span across the plot width: maxAzimuth
     * 120 and azimuth 30 give 343.5 + 415 * 0.25 = 447.25, and ±60 reach the plot edges.
     */
    private static float azimuthX(double azimuth, double maxAzimuth) {
        return CENTER_X + PLOT_WIDTH * (float) (azimuth / maxAzimuth);
    }

    /**
     * Elevation plus or minus maxElevation reaches the plot top and bottom, so maxElevation 60 and
     * elevation 30 give 254.5 - 405 * 0.25 = 153.25.
     */
    private static float elevationY(double elevation, double maxElevation) {
        return CENTER_Y - PLOT_HEIGHT * (float) (elevation / (2.0 * maxElevation));
    }

    /**
     * Range 0 sits at the plot bottom and maxRange at the top, e.g. half the range gives 457 -
     * 202.5 = 254.5.
     */
    private static float rangeY(double range, double maxRange) {
        return PLOT_BOTTOM - PLOT_HEIGHT * (float) (range / maxRange);
    }

    /**
     * Horizontal range lines at y = 355.75, 254.5 and 153.25, the quarter steps from bottom to
     * top; shadeMargin adds a brighter 9-unit stub at the right end of each.
     */
    private static void drawRangeGrid(GuiGraphics graphics, float left, float right,
            float layerHalfHeight, int baseColor, boolean shadeMargin) {
        for (int division = 1; division < RANGE_GRID_DIVISIONS; division++) {
            float fraction = division / (float) RANGE_GRID_DIVISIONS;
            float layerY = Mth.lerp(fraction, PLOT_BOTTOM, PLOT_TOP);
            rect(graphics, left, layerY - layerHalfHeight, right, layerY + layerHalfHeight, baseColor);
            if (shadeMargin) {
                rect(graphics, right - 9.0F, layerY - 1.0F, right, layerY + 1.0F, GRID_RIGHT);
            }
        }
    }

    // Azimuth sweeps back and forth once per pass; each pass steps up or down one elevation row.
    private static Sweep sweep(double time, double halfAngle, double verticalAngle) {
        // The total width is mapped so 10° gives 0 and 180° gives 1, and the pass length is
        // interpolated between 4 and 8 ticks. A 45° half-angle gives (90 - 10) / 170 ≈ 0.47, about
        // 5.9 ticks per pass.
        double fraction = (halfAngle * 2.0 - 10.0) / 170.0;
        double passes = time / Mth.lerp(fraction, MIN_TICKS_PER_PASS, MAX_TICKS_PER_PASS);
        long pass = (long) passes;
        double progress = passes - pass;
        // Even passes go from -halfAngle to +halfAngle and odd passes come back.
        double azimuth = Mth.lerp((pass & 1L) == 0L ? progress : 1.0 - progress, -halfAngle, halfAngle);
        // The row count is ceil(vertical / 5) clamped to 2..6, and rows are visited back and
        // forth: with 3 rows the cycle is 4 passes, giving rows 0, 1, 2, 1. Row centres for a 15°
        // vertical span are -5°, 0° and +5°, starting at the bottom.
        int rows = Mth.clamp((int) Math.ceil(verticalAngle / 5.0), 2, 6);
        int cycleLength = 2 * (rows - 1);
        int step = (int) (pass % cycleLength);
        int row = Math.min(step, cycleLength - step);
        double elevation = verticalAngle * ((row + 0.5) / rows - 0.5);
        return new Sweep(azimuth, elevation);
    }

    /**
     * Beam offsets in degrees from the sector centre.
     */
    private record Sweep(double azimuth, double elevation) {
    }

    /**
     * Scan state for one moment; atTime passes the full search height (twice the half-height) as
     * the sweep's vertical span.
     */
    private record ScanWindow(double range, AircraftRadarSector sector, Sweep sweep) {
        private static ScanWindow atTime(double range, AircraftRadarSector sector, double gameTime) {
            AircraftRadarAngles angles = sector.angles();
            return new ScanWindow(range, sector, AircraftRadarHud.sweep(
                    gameTime, angles.searchHalfWidth(), angles.searchHalfHeight() * 2.0));
        }
    }

    /**
     * Radar origin and a horizon-aligned frame built from the stored forward direction; point
     * returns the world position at a given range along an azimuth and elevation.
     */
    private record RadarPose(Vec3 origin, AircraftRadarSector.Frame frame) {
        private static RadarPose current() {
            return new RadarPose(ClientRadarState.getOrigin(), AircraftRadarSector.Frame.horizonAligned(ClientRadarState.getForward()));
        }

        private Vec3 point(double range, double azimuth, double elevation) {
            return origin.add(frame.direction(azimuth, elevation).scale(range));
        }
    }

    /**
     * Contact in plot coordinates, with its per-tick plot-space heading vector, its elevation in
     * degrees, and its world position relative to the radar; preview contacts have no id.
     */
    private record PlotContact(float x, float y, double dx, double dy,
            double elevation, boolean missile, boolean selected, int color, @Nullable UUID id, Vec3 delta) {
        /**
         * Explicit accessor so the nullable annotation carries over to callers.
         */
        public @Nullable UUID id() {
            return id;
        }
    }

    /**
     * Missile track with its plot position and its world offset from the radar, used for link
     * separation.
     */
    private record PlotMissile(MianbaoAircraftGuidanceHandler.RadarMissileTrack track, float x, float y, Vec3 delta) {
    }

    /**
     * Camera projection, capture window and plotted sector of one acquisition sight; project
     * returns the window corner's offset from the screen centre, or null when it cannot be
     * projected.
     */
    private record AcquisitionSight(RadarHudRenderer.CameraProjection camera,
            AircraftRadarSector.CaptureWindow window, AircraftRadarSector sector) {
        private RadarHudRenderer.ProjectedOffset project(int horizontalSign, int verticalSign) {
            return camera.project(window.corner(horizontalSign, verticalSign));
        }
    }

    /**
     * Screen position (GUI units) of the layout's top-left corner, and the layout-to-GUI scale
     * factor.
     */
    private record Placement(float left, float top, float scale) {
        static Placement fit(int left, int top, double availableWidth, double availableHeight,
                double defaultScale, double scaleSetting, double horizontalSetting, double verticalSetting) {
            // Scale: fittedScale is the largest scale that fits inside a 2-unit margin, and normal
            // is the smaller of the default scale and 72% of it. Settings up to 50 scale normal
            // linearly (25 gives half size), and settings above 50 interpolate toward 90% of
            // fittedScale at 180, so 115 lands halfway there.
            int margin = 2;
            double usableWidth = availableWidth - 2.0 * margin;
            double usableHeight = availableHeight - 2.0 * margin;
            double fittedScale = Math.min(usableWidth / WIDTH, usableHeight / HEIGHT);
            double normal = Math.min(defaultScale, fittedScale * 0.72);
            double scale = scaleSetting <= DEFAULT_SCALE_SETTING
                    ? normal * scaleSetting / DEFAULT_SCALE_SETTING
                    : Mth.lerp((scaleSetting - DEFAULT_SCALE_SETTING)
                            / (MAXIMUM_SCALE_SETTING - DEFAULT_SCALE_SETTING), normal, fittedScale * 0.9);
            // The default spot, computed at normal scale, puts the plot's right edge a fixed
            // fraction of the height from the right and its centre at CENTER_Y_FRACTION of the
            // height. It is then expressed as a fraction of the free space, so default position
            // settings reproduce it at any scale.
            double defaultLeft = availableWidth - availableHeight * RIGHT_MARGIN_FRACTION - PLOT_RIGHT * normal;
            double defaultTop = availableHeight * CENTER_Y_FRACTION - CENTER_Y * normal;
            double gridAnchorX = (defaultLeft - margin) / (usableWidth - WIDTH * normal);
            double gridAnchorY = (defaultTop - margin) / (usableHeight - HEIGHT * normal);
            double gridRight = left + margin + gridOffset(horizontalSetting, DEFAULT_HORIZONTAL_SETTING, gridAnchorX)
                    * (usableWidth - WIDTH * scale);
            double gridTop = top + margin + gridOffset(verticalSetting, DEFAULT_VERTICAL_SETTING, gridAnchorY)
                    * (usableHeight - HEIGHT * scale);
            return new Placement((float) gridRight, (float) gridTop, (float) scale);
        }

        /**
         * Piecewise-linear map of a 0..100 setting to a free-space fraction: 0 gives 0, the
         * default gives the clamped anchor, and 100 gives 1. With default 98 and anchor 0.9, a
         * setting of 99 gives 0.95 and 49 gives 0.45.
         */
        private static double gridOffset(double setting, double defaultSetting, double navigation) {
            double anchor = Mth.clamp(navigation, 0.0, 1.0);
            if (setting <= defaultSetting) {
                return Mth.lerp(setting / defaultSetting, 0.0, anchor);
            }
            return Mth.lerp((setting - defaultSetting) / (100.0 - defaultSetting), anchor, 1.0);
        }
    }
}
