/*
 * Draws the radar overlay once the game GUI has been rendered, in one of two layouts chosen each
 * frame from ClientRadarState. The aircraft layout hands the main display to AircraftRadarHud,
 * then adds a radar-warning dial, flight and weapon text, and a lock frame on the selected or
 * tracked contact. The ground layout draws a top-down circular scope with a sweep trail, a
 * view-heading line, contact rings and compass text, and adds world-anchored lock frames when
 * scoped or not in first person. Nothing is cached between frames; every value is read fresh from
 * the client state classes. World positions reach GUI pixels through a pinhole projection built
 * from the main camera and its current field of view, which findNearestContactToReticle also uses.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.ClientRadarState.Contact;
import com.ralnevan.stabilizedturret.client.TargetLockFrame.Style;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarMode;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat.WeaponType;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombCompat;
import com.ralnevan.stabilizedturret.mixin.client.GameRendererAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

/**
 * Subscribes on the client side only; every member is static and no instance is ever built, since
 * the constructor is private.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class RadarHudRenderer {
    /**
     * Colours are packed ARGB ints with alpha in the top byte, so every one of them draws
     * translucent or opaque as written.
     */
    private static final int GREEN = 0xd06ed8c7;
    private static final int VIEW_GREEN = 0xe5b5f3e3;
    private static final int RADAR_CONTACT_CYAN = 0xe7b8f4e4;
    private static final int RADAR_CONTACT_AMBER = 0xf2e4b56a;
    private static final int RADAR_LOCK_AMBER = 0xf6f4b866;
    private static final int LOCK_FRAME_GREEN = 0xff00ff00;
    private static final int RADAR_DISC = 0x70222e36;
    /**
     * Both textures are drawn with a declared 1024x1024 source size, so the image files must match
     * that size or they will be scaled or cropped.
     */
    private static final ResourceLocation RADAR_GRID =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "textures/gui/radar_grid.png");
    private static final ResourceLocation RWR_DIAL =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "textures/gui/rwr_dial.png");

    private RadarHudRenderer() {
    }

    /**
     * LOW priority makes this run after listeners of the same event at default priority, so its
     * output is drawn over theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The overlay is suppressed during pod view, television guidance, hidden GUI or while any
        // screen is open, so it only appears over live gameplay.
        if (!ClientRadarState.isActive() || ClientAimState.isPodView()
                || ClientTelevisionGuidanceState.isActive()
                || minecraft.options.hideGui || minecraft.screen != null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Aircraft mode returns early, so ground world frames are never drawn in that mode.
        if (ClientRadarState.isAircraftMode()) {
            renderAircraftScope(event, minecraft, partial);
            return;
        }
        renderRadarScope(graphics, minecraft);
        // In unscoped first person only the scope is drawn; world frames need either the scope or
        // a third-person camera.
        if (ClientAimState.isScoped() || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            renderGroundWorldFrames(graphics, minecraft, partial);
        }
    }

    private static void renderAircraftScope(RenderGuiEvent.Post event, Minecraft minecraft, float partial) {
        AircraftRadarMode mode = ClientRadarState.getAircraftRadarMode();
        // SEARCH frames the selected contact and TRACK frames the locked one; any other mode gives
        // null, which AircraftRadarHud also receives.
        Contact contact = switch (mode) {
            case SEARCH -> searchFrameContact();
            case TRACK -> ClientRadarState.getLockedContact();
            default -> null;
        };
        AircraftRadarHud.renderLive(event, minecraft, partial, mode, contact);
        GuiGraphics graphics = event.getGuiGraphics();
        renderRwr(graphics, minecraft);
        renderAircraftFlightInfo(graphics, minecraft, 8, 8);
        if (contact == null) {
            return;
        }

        // With velocity (2, 0, 0) and partial 0.5, the tracked frame is drawn one block further
        // along x than the last received centre.
        boolean track = mode == AircraftRadarMode.TRACK;
        // A tracked contact is extrapolated by its velocity over the partial tick
        Vec3 worldPoint = track
                ? contact.center().add(contact.velocity().scale(partial))
                : contact.center();
        int height = graphics.guiHeight();
        // project returns null for points behind or almost at the camera, and no frame is drawn
        // then.
        ScreenPoint point = project(minecraft, worldPoint, graphics.guiWidth(), height, partial);
        if (point != null) {
            Style style = track ? Style.AIRCRAFT_RADAR_TRACK : Style.AIRCRAFT_RADAR;
            int identityColor = ClientRadarMemory.controllerColor(contact.id(), LOCK_FRAME_GREEN);
            TargetLockFrame.render(graphics, minecraft, point.x, point.y, height,
                    style, identityColor, worldPoint, contact.telemetry());
        }
    }

    /**
     * Draws a radar-warning dial only while threats exist, with each threat placed by bearing and
     * distance. As an example, at GUI width 480 and scale 100 the dial is 57 px wide with radius
     * 28, centred at x 39, with a playable ring of 18 and a forbidden core of 5.
     */
    private static void renderRwr(GuiGraphics graphics, Minecraft minecraft) {
        if (ClientRadarState.getThreats().isEmpty()) {
            return;
        }
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        // The configured scale is a percentage held between 40 and 180, then turned into a factor.
        double configuredScale = Mth.clamp(ClientRadarState.getRwrScale(), 40.0D, 180.0D) / 100.0D;
        int size = Math.max(48, (int) Math.round(screenWidth * 0.118d * configuredScale));
        int radius = size / 2;
        int margin = radius + 2;
        // Math.max keeps the clamp's upper bound from falling below the margin when the screen is
        // narrower than the dial.
        int centerX = Mth.clamp((int) Math.round(screenWidth * 0.082d), margin, Math.max(margin, screenWidth - margin));
        int centerY = Mth.clamp((int) Math.round(screenHeight * 0.525d), margin, Math.max(margin, screenHeight - margin));
        int playableRadius = Math.max(12, (int) Math.round(radius * 0.64d));
        int forbiddenRadius = Math.max(5, (int) Math.round(radius * 0.115d));
        // The window's GUI scale, rounded up and held to 1..6, lets the dashed lines be drawn at
        // physical-pixel resolution.
        int guiScale = Mth.clamp((int) Math.ceil(minecraft.getWindow().getGuiScale()), 1, 6);
        fillRwrBackground(graphics, centerX, centerY, radius, 0x304d5359);
        graphics.blit(RWR_DIAL, centerX - radius, centerY - radius, size, size, 0.0F, 0.0F, 1024, 1024, 1024, 1024);
        // Label text is scaled so its height is about 6.7% of the dial size, and it never shrinks
        // below a scale of 0.10.
        float labelScale = Math.max(0.10f, (float) (size * 0.067d / minecraft.font.lineHeight));
        Vec3 up = ClientRadarState.getUp();
        // Builds a level basis: up defaults to world up, forward has its up component removed, and
        // right is forward cross up. Each step has a fallback, so a degenerate input still gives
        // usable axes.
        up = up.lengthSqr() < 1.0e-8D ? new Vec3(0, 1, 0) : up.normalize();
        Vec3 forward = ClientRadarState.getForward();
        forward = forward.subtract(up.scale(forward.dot(up)));
        forward = forward.lengthSqr() < 1.0e-8D ? new Vec3(0, 0, -1) : forward.normalize();
        Vec3 right = forward.cross(up);
        right = right.lengthSqr() < 1.0e-8D ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 origin = ClientRadarState.getOrigin();
        // The range is forced to at least 1 so that the distance ratio below never divides by
        // zero.
        double range = Math.max(1.0D, ClientRadarState.getRwrRange());
        // The blink flips every 5 game ticks; without a level it stays on.
        boolean labelBlink = minecraft.level == null
                || ((minecraft.level.getGameTime() / 5L) & 1L) == 0L;

        // Dashed lines for incoming threats are drawn in a first pass during the blink's on phase,
        // so the labels drawn in the second pass sit on top of them.
        for (ClientRadarState.Threat threat : ClientRadarState.getThreats()) {
            if (threat.incoming() && labelBlink) {
                ThreatPoint point = rwrThreatPoint(minecraft, threat, origin,
                        forward, right, centerX, centerY, playableRadius,
                        forbiddenRadius, range, labelScale);
                drawHighResolutionDashedLine(graphics, centerX, centerY, point.x(), point.y(), 0xe8f2f2f2, guiScale);
            }
        }
        for (ClientRadarState.Threat threat : ClientRadarState.getThreats()) {
            ThreatPoint point = rwrThreatPoint(minecraft, threat, origin, forward, right,
                    centerX, centerY, playableRadius, forbiddenRadius,
                    range, labelScale);
            // The label is the threat type's enum constant name as written.
            String letters = threat.type().name();
            drawScaledCenteredString(graphics, minecraft, letters, point.x(), point.y(), labelScale, -723724);
        }
    }

    /**
     * Draws a dashed line whose dashes are 4 GUI pixels long with 3-pixel gaps, and which is one
     * physical pixel thick. Coordinates are multiplied by scale and the pose is shrunk by 1/scale,
     * so a height of one unit equals one physical pixel.
     */
    private static void drawHighResolutionDashedLine(GuiGraphics graphics, int x0, int y0,
                                                     int x1, int y1, int color, int scale) {
        int dx = (x1 - x0) * scale;
        int dy = (y1 - y0) * scale;
        int length = (int) Math.round(Math.hypot(dx, dy));
        // A zero-length line is skipped, because it would have no direction to rotate toward.
        if (length <= 0)
            return;
        // Draw in a scaled-down pose so dashes are one physical pixel thick
        graphics.pose().pushPose();
        graphics.pose().scale(1.0f / scale, 1.0f / scale, 1.0f);
        graphics.pose().translate(x0 * scale, y0 * scale, 0.0f);
        // After this rotation the local x axis runs along the line, so each dash is just a
        // horizontal fill from start to start plus dash, clipped at length.
        graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        int dash = 4 * scale;
        int period = 7 * scale;
        for (int start = 0; start < length; start += period)
            graphics.fill(start, 0, Math.min(start + dash, length), 1, color);
        graphics.pose().popPose();
    }

    /**
     * Centres text on (x, y) by translating first, then scaling, then offsetting by half the
     * unscaled width and line height.
     */
    private static void drawScaledCenteredString(GuiGraphics graphics, Minecraft minecraft,
                                                 String text, int x, int y, float scale, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(minecraft.font, text, -minecraft.font.width(text) / 2,
                -minecraft.font.lineHeight / 2, color, false);
        graphics.pose().popPose();
    }

    /**
     * Places a threat label on the dial at the threat's bearing from own forward, with 0 at the
     * top and positive to the right. Its radius is proportional to distance over range, held
     * between an inner ring just outside the forbidden core and an outer ring that keeps the
     * label's half-diagonal inside the playable radius. Threats beyond range stay pinned to the
     * outer ring.
     */
    private static ThreatPoint rwrThreatPoint(
            Minecraft minecraft, ClientRadarState.Threat threat, Vec3 origin,
            Vec3 forward, Vec3 right, int centerX, int centerY,
            int playableRadius, int forbiddenRadius, double range, float labelScale) {
        Vec3 relative = threat.position().subtract(origin);
        // A threat directly to the right gives an azimuth of pi/2, so sin is 1 and cos is 0, which
        // places it at centreX plus the radius on the centre row.
        double azimuth = Math.atan2(relative.dot(right), relative.dot(forward));
        String letters = threat.type().name();
        double halfHeight = 0.5D * Math.hypot(
                minecraft.font.width(letters) * labelScale,
                minecraft.font.lineHeight * labelScale);
        double outer = Math.max(0.0D, playableRadius - halfHeight - 2.0D);
        // Math.min keeps inner at or below outer, so the clamp below always has a valid range even
        // on a very small dial.
        double inner = Math.min(outer, forbiddenRadius + minecraft.font.lineHeight * labelScale * 0.75D);
        double offscreenRadius = Mth.clamp(relative.length() / range * outer, inner, outer);
        int x = centerX + (int) Math.round(Math.sin(azimuth) * offscreenRadius);
        int y = centerY - (int) Math.round(Math.cos(azimuth) * offscreenRadius);
        return new ThreatPoint(x, y);
    }

    /**
     * Fills a disc one row at a time, using the half-width floor(sqrt(r² - dy²)). The right edge
     * gets +1 because fill's second x is exclusive.
     */
    private static void fillRwrBackground(GuiGraphics graphics, int centerX, int centerY,
                                          int radius, int color) {
        long radiusSquared = (long) radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.floor(Math.sqrt(Math.max(0L, radiusSquared - (long) dy * dy)));
            graphics.fill(centerX - dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
        }
    }

    /**
     * Writes speed, Mach and altitude, then one line per weapon category and a bomb-sight line,
     * all at fixed 11 px spacing from the given corner.
     */
    private static void renderAircraftFlightInfo(GuiGraphics graphics, Minecraft minecraft,
                                                 int left, int top) {
        if (!ClientVisualConfig.showAircraftHud()) {
            return;
        }
        int color = ClientVisualConfig.hudTextColor(0xeedde5e8);
        Vec3 velocity = ClientRadarState.getOwnVelocity();
        // Velocity is in blocks per tick, so multiplying by 20 ticks per second gives blocks per
        // second. The lines below treat a block as a metre: a length of 1.0 gives 20 b/s, 72 km/h
        // and Mach 0.06.
        double blocksPerSecond = velocity.length() * 20.0D;
        graphics.drawString(minecraft.font, Component.translatable(
                        "hud.create_fire_control.aircraft.speed",
                        String.format(Locale.ROOT, "%.0f", blocksPerSecond * 3.6D)),
                left, top, color, false);
        graphics.drawString(minecraft.font, Component.translatable(
                        "hud.create_fire_control.aircraft.mach",
                        String.format(Locale.ROOT, "%.2f", blocksPerSecond / 340.3D)),
                left, top + 11, color, false);
        graphics.drawString(minecraft.font, Component.translatable(
                        "hud.create_fire_control.aircraft.altitude",
                        String.format(Locale.ROOT, "%.0f", ClientRadarState.getOrigin().y)),
                left, top + 22, color, false);

        // These ten values set index positions 0..9 that aircraftWeaponHudLines relies on, so this
        // order must not change.
        int[] legacyAmmo = {
                ClientRadarState.getFarAmmo(), ClientRadarState.getMediumAmmo(),
                ClientRadarState.getCloseAmmo(), ClientRadarState.getAirToGroundDirectAmmo(),
                ClientRadarState.getAirToGroundTopAttackAmmo(), ClientRadarState.getLaserGuidedAmmo(),
                ClientRadarState.getRocketAmmo(), ClientRadarState.getOpticalGuidedAmmo(),
                ClientRadarState.getMicaEmAmmo(), ClientRadarState.getAim120dAmmo()
        };
        // copyOf pads with zeros up to the WeaponType count before the anti-radiation stock is
        // written into its ordinal slot.
        int[] ammo = Arrays.copyOf(legacyAmmo, WeaponType.values().length);
        ammo[WeaponType.ANTI_RADIATION.ordinal()] = AntiRadiationHudRenderer.ammo();
        String[] lines = aircraftWeaponHudLines(ClientRadarState.getSelectedAircraftWeapon(), ammo);
        for (int i = 0; i < lines.length; i++) {
            // Weapon lines start 42 px down, which leaves a gap after the three flight lines at 0,
            // 11 and 22; the bomb-sight line follows the last weapon line.
            graphics.drawString(minecraft.font, lines[i], left, top + 42 + i * 11, color, false);
        }
        graphics.drawString(minecraft.font, ClientBombSight.weaponLine(),
                left, top + 42 + lines.length * 11, color, false);
    }

    /**
     * Builds three category rows (air-to-air, air-to-ground, rockets) with a two-space indent.
     * Only the category holding the selected weapon is replaced with a translated line that drops
     * the indent. Rows are returned unchanged when the ammo array is missing or shorter than 10,
     * the index is out of range, or the selection is a bomb.
     */
    static String[] aircraftWeaponHudLines(int selectedWeapon, int[] ammo) {
        String air = Component.translatable("hud.create_fire_control.aircraft.air_to_air").getString();
        String airToGround = Component.translatable(
                "hud.create_fire_control.aircraft.air_to_ground").getString();
        String rocket = Component.translatable("hud.create_fire_control.aircraft.rockets").getString();
        String[] categories = {air, airToGround, rocket};
        String[] lines = {"  " + air, "  " + airToGround, "  " + rocket};
        if (ammo == null || ammo.length < 10
                || selectedWeapon < 0 || selectedWeapon >= ammo.length
                || selectedWeapon >= WeaponType.values().length) {
            return lines;
        }
        WeaponType selected = WeaponType.values()[selectedWeapon];
        if (MianbaoBombCompat.isBomb(selected)) {
            return lines;
        }

        // Indices follow the legacy ammo order built in renderAircraftFlightInfo
        int category;
        int stock;
        // As an example, selecting index 1 with ammo 2, 4, 0 at indices 0..2, 1 at index 8 and 0
        // at index 9 gives category 0 and a stock of 7. The line then shows the weapon's name, its
        // own count of 4, and the total of 7.
        if (selectedWeapon <= 2 || selectedWeapon == 8 || selectedWeapon == 9) {
            category = 0;
            stock = ammo[0] + ammo[1] + ammo[2] + ammo[8] + ammo[9];
        } else if (selectedWeapon == 6) {
            category = 2;
            stock = ammo[6];
        } else {
            category = 1;
            stock = ammo[3] + ammo[4] + ammo[5] + ammo[7];
            // The anti-radiation stock counts toward air-to-ground only if the array is long
            // enough to hold its ordinal.
            int antiRadiation = WeaponType.ANTI_RADIATION.ordinal();
            if (ammo.length > antiRadiation) {
                stock += ammo[antiRadiation];
            }
        }
        Component selectedName = WeaponType.values()[selectedWeapon].displayName();
        // The rocket row shows only the category and total stock, with no weapon name or
        // per-weapon count.
        if (category == 2) {
            lines[category] = Component.translatable(
                    "hud.create_fire_control.aircraft.rockets_selected",
                    categories[category], stock).getString();
        } else {
            lines[category] = Component.translatable(
                    "hud.create_fire_control.aircraft.weapon_selected",
                    categories[category], selectedName, ammo[selectedWeapon], stock).getString();
        }
        return lines;
    }

    /**
     * Linear search by UUID; returns null when nothing is selected or when the selected contact is
     * no longer in the contact list.
     */
    private static Contact searchFrameContact() {
        UUID selected = ClientRadarState.getSelectedTarget();
        if (selected == null) {
            return null;
        }
        for (Contact contact : ClientRadarState.getContacts()) {
            if (contact.id().equals(selected)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * At 1000 or above the range is shown in kilometres, so 2500 gives "2.5", or "3" with whole
     * kilometres, since %.0f rounds half up. Anything below 1000 is shown in metres, so 800 gives
     * "800".
     */
    private static Component radarRangeText(double range, boolean wholeKilometres) {
        if (range >= 1_000.0D) {
            return Component.translatable("screen.create_fire_control.connected_display.range.kilometers",
                    String.format(Locale.ROOT, wholeKilometres ? "%.0f" : "%.1f", range / 1_000.0D));
        }
        return Component.translatable("screen.create_fire_control.connected_display.range.meters",
                String.format(Locale.ROOT, "%.0f", range));
    }

    /**
     * Scope size is 212 px times the HUD scale percentage, held to 72..318. The X and Y
     * percentages place the scope within the free travel area, which leaves room for the labels
     * beside and below it. With scale 100 on a 480x270 GUI, maxX is 234, so an X of 50 gives
     * scopeX 117.
     */
    private static void renderRadarScope(GuiGraphics graphics, Minecraft minecraft) {
        int size = Mth.clamp((int) Math.round(212d * ClientRadarState.getHudScale() / 100d), 72, 318);
        int maxX = Math.max(0, graphics.guiWidth() - size - 34);
        int maxY = Math.max(0, graphics.guiHeight() - size - 37);
        int scopeX = Mth.clamp((int) Math.round(maxX * ClientRadarState.getHudX() / 100d), 0, maxX);
        int scopeY = Mth.clamp((int) Math.round(maxY * ClientRadarState.getHudY() / 100d), 0, maxY);
        drawRadarTexture(graphics, scopeX, scopeY, size);

        int centerX = scopeX + size / 2;
        int centerY = scopeY + size / 2;
        // The 0.459 factor sets the plotting radius inside the grid texture. drawRadarTexture and
        // renderPreview use the same factor, so all three must stay in step.
        int radius = Math.max(1, (int) Math.round(size * 0.459d));
        float sweep = ClientRadarState.getSweepDegrees();
        int sweepRgb = 0x6ed8c7;
        // Sweep line with a fading trail behind it
        for (int index = 3; index >= 0; index--) {
            int alpha = index == 0 ? 0xe8 : 0x22 + (3 - index) * 0x24;
            drawRadialLine(graphics, centerX, centerY, radius,
                    sweep - index * 2.2f, (alpha << 24) | sweepRgb, index == 0 ? 2 : 1);
        }
        Vector3f look = minecraft.gameRenderer.getMainCamera().getLookVector();
        // atan2(x, -z) gives 0° when facing -z and 90° when facing +x. drawRadialLine draws 0°
        // pointing up and rotates clockwise on screen, so heading matches the contact plot, where
        // +x is right and +z is down.
        float heading = (float) Math.toDegrees(Math.atan2(look.x, -look.z));
        int headingLen = radius;
        drawRadialLine(graphics, centerX, centerY, headingLen, heading, VIEW_GREEN, 1);

        Vec3 origin = ClientRadarState.getOrigin();
        double range = Math.max(1.0D, ClientRadarState.getRange());
        UUID locked = ClientRadarState.getLockedTarget();
        // For the default size of 212, size/30 rounds to 7, which falls within the 4..9 bounds.
        int aircraftSize = Mth.clamp((int) Math.round(size / 30d), 4, 9);
        for (Contact contact : ClientRadarState.getContacts()) {
            Vec3 offset = contact.center().subtract(origin);
            // Contacts are plotted top-down with the vertical offset ignored; one range unit maps
            // to radius pixels.
            int x = centerX + (int) Math.round(offset.x / range * radius);
            int y = centerY + (int) Math.round(offset.z / range * radius);
            // Contacts outside the disc are skipped; long arithmetic keeps the squared distances
            // from overflowing.
            if ((long) (x - centerX) * (x - centerX)
                    + (long) (y - centerY) * (y - centerY) > (long) radius * radius) {
                continue;
            }
            float iconSize = Math.max(2.5f, aircraftSize * 0.56f);
            int contactColor = contact.missile() ? RADAR_CONTACT_AMBER : RADAR_CONTACT_CYAN;
            contactColor = ClientRadarMemory.controllerColor(contact.id(), contactColor);
            drawSmoothContactCircle(graphics, x, y, iconSize, contactColor);
            // A null locked target never equals a contact id, so no bars are drawn when nothing is
            // locked.
            if (contact.id().equals(locked)) {
                drawRadarLockBars(graphics, x, y, aircraftSize,
                        ClientRadarMemory.controllerColor(contact.id(), RADAR_LOCK_AMBER));
            }
        }
        drawCompassLabels(graphics, minecraft, scopeX, scopeY, size, centerX, centerY, radius);
    }

    /**
     * The disc is filled first, then the grid is blended over it with a green tint. The shader
     * colour is then reset to white, because otherwise every later draw in the frame would keep
     * that tint.
     */
    private static void drawRadarTexture(GuiGraphics graphics, int x, int y, int size) {
        int radius = Math.max(1, (int) Math.round(size * 0.459d));
        fillCircularBackground(graphics, x + size / 2, y + size / 2, radius, RADAR_DISC);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(0.56f, 0.9f, 0.78f, 0.74f);
        graphics.blit(RADAR_GRID, x, y, size, size, 0.0F, 0.0F, 1024, 1024, 1024, 1024);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Like the RWR fill, but adds one pixel on each side of every row whose alpha is scaled by the
     * fractional part of the exact half-width. With r=10 and dy=3 the half-width is 9.539, so the
     * edge pixels get alpha round(0x70 × 0.539) = 60; at dy=6 the half-width is exactly 8 and no
     * edge pixel is drawn.
     */
    private static void fillCircularBackground(GuiGraphics graphics, int centerX, int centerY,
                                               int radius, int color) {
        long radiusSquared = (long) radius * radius;
        int alpha = color >>> 24;
        for (int dy = -radius; dy <= radius; dy++) {
            double exactHalfWidth = Math.sqrt(Math.max(0.0D, radiusSquared - (long) dy * dy));
            int fullHalfWidth = (int) Math.floor(exactHalfWidth);
            graphics.fill(centerX - fullHalfWidth, centerY + dy,
                    centerX + fullHalfWidth + 1, centerY + dy + 1, color);
            // Partially covered edge pixels get a proportionally reduced alpha
            float edgeCoverage = (float) (exactHalfWidth - fullHalfWidth);
            if (edgeCoverage > 0.01f) {
                int edgeColor = withAlpha(color, Math.round(alpha * edgeCoverage));
                graphics.fill(centerX - fullHalfWidth - 1, centerY + dy,
                        centerX - fullHalfWidth, centerY + dy + 1, edgeColor);
                graphics.fill(centerX + fullHalfWidth + 1, centerY + dy,
                        centerX + fullHalfWidth + 2, centerY + dy + 1, edgeColor);
            }
        }
    }

    /**
     * Alpha is clamped to 0..255, so rounding can never spill into the colour bits.
     */
    private static int withAlpha(int color, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00ffffff);
    }

    /**
     * Places the bearing labels to match the heading convention, with 0° at the top, 90° right,
     * 180° bottom and 270° left. Below the scope go three text lines: the search title, elevation
     * and depression limits, and the range.
     */
    private static void drawCompassLabels(GuiGraphics graphics, Minecraft minecraft,
                                          int scopeX, int scopeY, int size,
                                          int centerX, int centerY, int radius) {
        graphics.drawCenteredString(minecraft.font, "0°", centerX,
                scopeY - minecraft.font.lineHeight + 3, GREEN);
        graphics.drawString(minecraft.font, "90°", centerX + radius + 3,
                centerY - minecraft.font.lineHeight / 2, GREEN, false);
        graphics.drawCenteredString(minecraft.font, "180°", centerX,
                scopeY + size - 2, GREEN);
        graphics.drawString(minecraft.font, "270°",
                centerX - radius - 3 - minecraft.font.width("270°"),
                centerY - minecraft.font.lineHeight / 2, GREEN, false);

        int lineY = scopeY + size + 10;
        graphics.drawString(minecraft.font,
                Component.translatable("hud.create_fire_control.radar.search"),
                scopeX, lineY, GREEN, false);
        graphics.drawString(minecraft.font,
                "360°  ↑" + Math.round(ClientRadarState.getElevation())
                        + "°  ↓" + Math.round(ClientRadarState.getDepression()) + "°",
                scopeX, lineY + 10, GREEN, false);
        double range = ClientRadarState.getRange();
        Component rangeText = radarRangeText(range, false).copy().append("*");
        graphics.drawString(minecraft.font, rangeText, scopeX, lineY + 20, GREEN, false);
    }

    /**
     * Draws a bar from the centre up to length, then rotates it about the centre. For width 2,
     * half is 1 and the bar spans x -1..1; for width 1 it spans 0..1.
     */
    private static void drawRadialLine(GuiGraphics graphics, int centerX, int centerY,
                                       int length, float degrees, int color, int width) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0f);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(degrees));
        int half = width / 2;
        graphics.fill(-half, -length, width - half, 0, color);
        graphics.pose().popPose();
    }

    /**
     * Draws a cyan ring with the same radius formula the live scope uses.
     */
    private static void drawAircraft(GuiGraphics graphics, int centerX, int centerY, int size, Vec3 velocity) {
        drawSmoothContactCircle(graphics, centerX, centerY, Math.max(2.5f, size * 0.56f), RADAR_CONTACT_CYAN);
    }

    /**
     * Draws a ring one pixel at a time, sampling each pixel at its centre. Coverage falls off
     * linearly from the ring's centre line at radius - thickness, over a band of thickness + 0.75.
     * For radius 4, thickness is 0.8 and the centre line is 3.2, so a pixel at distance 3.2 is
     * fully opaque and one at 4.75 is skipped.
     */
    private static void drawSmoothContactCircle(GuiGraphics graphics, int centerX, int centerY, float radius, int color) {
        float thickness = Math.max(0.75f, radius * 0.20f);
        float center = Math.max(0.75f, radius - thickness);
        int limit = (int) Math.ceil(radius + 1.0f);
        // Anti-aliased ring: alpha falls off with distance from the ring centre line
        for (int dy = -limit; dy <= limit; dy++) {
            for (int dx = -limit; dx <= limit; dx++) {
                float distance = (float) Math.hypot(dx + 0.5f, dy + 0.5f);
                float coverage = 1.0f - Math.abs(distance - center) / (thickness + 0.75f);
                if (coverage <= 0.01f) continue;
                coverage = Mth.clamp(coverage, 0.0f, 1.0f);
                graphics.fill(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1,
                        withAlpha(color, Math.round((color >>> 24) * coverage)));
            }
        }
    }

    /**
     * Draws an amber ring with the same radius formula the live scope uses.
     */
    private static void drawMissile(GuiGraphics graphics, int centerX, int centerY, int size, Vec3 velocity) {
        drawSmoothContactCircle(graphics, centerX, centerY, Math.max(2.5f, size * 0.56f), RADAR_CONTACT_AMBER);
    }

    /**
     * Draws a static sample scope with fixed sweep and heading angles and two sample contacts. It
     * reads no radar state, so it works without an active radar.
     */
    public static void renderPreview(GuiGraphics graphics, int scopeX, int scopeY, int size) {
        drawRadarTexture(graphics, scopeX, scopeY, size);
        int centerX = scopeX + size / 2;
        int centerY = scopeY + size / 2;
        int radius = Math.max(1, (int) Math.round(size * 0.459d));
        drawRadialLine(graphics, centerX, centerY, radius, 32f, GREEN, 1);
        drawRadialLine(graphics, centerX, centerY, (int) Math.round(radius * 0.88d), -18f, VIEW_GREEN, 1);
        // For a size of 212, size/22 is 9, which is then capped at 6.
        int aircraftSize = Mth.clamp(size / 22, 3, 6);
        drawAircraft(graphics, centerX + radius / 3, centerY - radius / 4, aircraftSize, new Vec3(0.4D, 0.0D, -0.8D));
        drawMissile(graphics, centerX - radius / 2, centerY + radius / 3, aircraftSize, new Vec3(-0.4D, 0.0D, 0.6D));
    }

    private static void drawRadarLockBars(GuiGraphics graphics, int centerX, int centerY, int size) {
        drawRadarLockBars(graphics, centerX, centerY, size, RADAR_LOCK_AMBER);
    }

    /**
     * Draws two 1-px vertical bars either side of the contact. For size 7, half is 3 and gap is 5,
     * so the bars sit at x-6 and x+5 and span y-3..y+3.
     */
    private static void drawRadarLockBars(GuiGraphics graphics, int centerX, int centerY, int size, int color) {
        int half = Math.max(2, size / 2);
        int gap = half + 2;
        graphics.fill(centerX - gap - 1, centerY - half, centerX - gap, centerY + half + 1, color);
        graphics.fill(centerX + gap, centerY - half, centerX + gap + 1, centerY + half + 1, color);
    }

    /**
     * The locked contact gets the full lock frame. When it is not a remembered contact it is also
     * drawn at the lead-computed position if one exists, with the cannon lead HUD beside it. All
     * other contacts get the simpler contact marker.
     */
    private static void renderGroundWorldFrames(GuiGraphics graphics, Minecraft minecraft, float partial) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        UUID selected = ClientRadarState.getLockedTarget();
        for (Contact contact : ClientRadarState.getContacts()) {
            Vec3 worldCenter = contact.center();
            boolean remembered = ClientRadarMemory.remembered(contact.id());
            if (contact.id().equals(selected) && !remembered) {
                Vec3 visualCenter = ClientCannonLockLead.radarTarget();
                if (visualCenter != null) {
                    worldCenter = visualCenter;
                }
            }
            ScreenPoint point = project(minecraft, worldCenter, width, height, partial);
            if (point == null) {
                continue;
            }

            if (contact.id().equals(selected)) {
                if (!remembered) {
                    CannonLeadHud.render(graphics, minecraft, point.x, point.y,
                            ClientCannonLockLead.radarAimPoint(worldCenter, partial),
                            ClientCannonLockLead.radarStatus(), partial,
                            LOCK_FRAME_GREEN);
                }
                TargetLockFrame.render(graphics, minecraft, point.x, point.y, height,
                        Style.GROUND_RADAR,
                        ClientRadarMemory.controllerColor(contact.id(), LOCK_FRAME_GREEN),
                        worldCenter, contact.telemetry());
            } else {
                TargetLockFrame.renderRadarContact(graphics, point.x, point.y, height,
                        ClientRadarMemory.controllerColor(contact.id(), GREEN));
            }
        }
    }

    /**
     * Returns the contact whose projected point lies nearest the reticle, which sits at screen
     * centre when scoped and otherwise at the configured offset percentages. Returns null when the
     * radar is off, no level is loaded, or no contact projects inside the screen.
     */
    public static UUID findNearestContactToReticle() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientRadarState.isActive() || minecraft.level == null) {
            return null;
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        int targetX = ClientAimState.isScoped()
                ? width / 2
                : width / 2 + (int) Math.round(width * ClientAimState.getViewAimOffsetX() / 100.0D);
        int targetY = ClientAimState.isScoped()
                ? height / 2
                : height / 2 + (int) Math.round(height * ClientAimState.getViewAimOffsetY() / 100.0D);
        UUID best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Contact contact : ClientRadarState.getContacts()) {
            // Partial tick 1.0 projects with the end-of-tick camera state; off-screen and
            // behind-camera contacts cannot be picked.
            ScreenPoint point = project(minecraft, contact.center(), width, height, 1.0f);
            if (point == null || point.x < 0 || point.x >= width || point.y < 0 || point.y >= height) {
                continue;
            }
            double distance = (double) (point.x - targetX) * (point.x - targetX)
                    + (double) (point.y - targetY) * (point.y - targetY);
            // The strict less-than means the first contact in list order wins a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = contact.id();
            }
        }
        return best;
    }

    /**
     * Turns a projected offset from screen centre into absolute GUI coordinates, rounding each
     * axis separately.
     */
    private static ScreenPoint project(Minecraft minecraft, Vec3 world, int width, int height, float partial) {
        ProjectedOffset projected = cameraProjection(minecraft, height, partial).project(world);
        if (projected == null) {
            return null;
        }
        return new ScreenPoint(
                width / 2 + (int) Math.round(projected.x()),
                height / 2 + (int) Math.round(projected.y()));
    }

    /**
     * Builds the projection from the camera's orientation vectors, its position and the field of
     * view the game renderer reports for this frame. A point on the top edge of the view therefore
     * projects to half the GUI height. For a height of 270 and a field of view of 70, focal is
     * about 192.8 px.
     */
    static CameraProjection cameraProjection(Minecraft minecraft, double height, float partial) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vector3f lookVector = camera.getLookVector();
        Vector3f leftVector = camera.getLeftVector();
        Vector3f upVector = camera.getUpVector();
        Vec3 forward = new Vec3(lookVector.x(), lookVector.y(), lookVector.z());
        Vec3 left = new Vec3(leftVector.x(), leftVector.y(), leftVector.z());
        Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z());
        double verticalFov = ((GameRendererAccessor) minecraft.gameRenderer)
                .stabilizedTurret$getFov(camera, partial, true);
        // Focal length in GUI pixels for the current vertical field of view
        double focal = (height * 0.5D) / Math.tan(0.01745329238474369D * verticalFov * 0.5D);
        return new CameraProjection(camera.getPosition(), forward, left, up, focal);
    }

    private record ScreenPoint(int x, int y) {
    }

    private record ThreatPoint(int x, int y) {
    }

    /**
     * project and direction are inverses: direction turns a screen offset back into a unit ray
     * through the same focal length.
     */
    record CameraProjection(Vec3 position, Vec3 forward, Vec3 left, Vec3 up, double focal) {
        Vec3 direction(ProjectedOffset projected) {
            return forward
                    .subtract(left.scale(projected.x() / focal))
                    .subtract(up.scale(projected.y() / focal))
                    .normalize();
        }

        ProjectedOffset project(Vec3 world) {
            Vec3 delta = world.subtract(position);
            double distance = delta.dot(forward);
            // Points behind the camera, or within 0.05 blocks in front of its plane, are rejected;
            // this avoids dividing by near zero and drawing mirrored images.
            if (distance <= 0.05D) {
                return null;
            }
            // The left and up dot products are negated so that x grows to the right and y grows
            // downward. For example, a point 10 ahead and 2 to the right with focal 200 lands 40
            // px right of centre.
            return new ProjectedOffset(
                    -delta.dot(left) * focal / distance,
                    -delta.dot(up) * focal / distance);
        }
    }

    /**
     * Pixel offsets from the screen centre, with x positive to the right and y positive downward.
     */
    record ProjectedOffset(double x, double y) {
    }
}
