/*
 * Draws the connected display's screen across a wall of display blocks as a 1697 by 1001 unit
 * canvas: a radar map on the left 1000 units and a weapon control panel on the right. render finds
 * the wall's extent from its canonical top-left block and lets only the block nearest the camera
 * draw. It then orients a pose so canvas units map onto the block face and emits layers from back
 * to front: backdrop, map texture, tints, radar symbols, panel controls, then text. Shapes are
 * collected in one shared GeometryBatch, which must be begun before and flushed after each group;
 * text and textures go straight to the buffer source. While the god-mode video plays, a
 * letterboxed video frame and its switch replace the rest of the screen.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlock;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ConnectedDisplayRenderer implements BlockEntityRenderer<ConnectedDisplayBlockEntity> {
    /**
     * Depth offsets along the face normal. Local negative z points out of the face toward the
     * viewer, so each more negative layer sits slightly in front of the one before it. The
     * full-canvas backdrop sits at 0.0, then the map, base tints, controls, foreground shapes and
     * text, which keeps overlapping layers from z-fighting.
     */
    private static final float MAP_Z = -0.00005f;
    private static final float BASE_Z = -0.0001f;
    private static final float CONTROL_Z = -0.00015f;
    private static final float FOREGROUND_Z = -0.0002f;
    private static final float TEXT_Z = -0.00025f;
    /**
     * Canvas units per font pixel. drawText divides positions by this factor, so callers always
     * pass canvas coordinates.
     */
    private static final float TEXT_SCALE = 1.5f;

    private final Font font;
    /**
     * Reused for every shape group in every frame. Its arrays grow but never shrink, and it keeps
     * the matrix and buffer source from begin until flush.
     */
    private final GeometryBatch geometry = new GeometryBatch();

    public ConnectedDisplayRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /**
     * Every display block in the wall gets this call, but only one draws, so the whole canvas is
     * emitted once per frame. The data shown comes from the wall's controller, or from this entity
     * if no controller is found.
     */
    @Override
    public void render(ConnectedDisplayBlockEntity entity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = entity.getBlockState();
        // A block entity whose state has no FACING property cannot be oriented, so it draws
        // nothing.
        if (!state.hasProperty(ConnectedDisplayBlock.FACING)) {
            return;
        }

        Direction facing = state.getValue(ConnectedDisplayBlock.FACING);
        // A null top-left means the wall's layout cannot be resolved, so nothing is drawn.
        BlockPos topLeft = ConnectedDisplayLayout.canonicalTopLeft(entity.getLevel(), entity.getBlockPos(), facing);
        if (topLeft == null) {
            return;
        }

        // The screen's rightward direction is the opposite of screenLeft. For example, facing
        // NORTH gives left WEST, so right is EAST.
        Direction right = screenLeft(facing).getOpposite();
        // Width and height are block counts starting at the top-left block, each capped at 32 by
        // run.
        int width = run(topLeft, right, facing, entity);
        int height = run(topLeft, Direction.DOWN, facing, entity);
        // The owner is the display block whose projected centre is closest to the camera. All
        // other blocks return here, so the screen is drawn once per frame, by a block that is
        // itself near the camera.
        BlockPos renderOwner = nearestRenderOwner(entity, topLeft, right, width, height,
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        if (!entity.getBlockPos().equals(renderOwner)) {
            return;
        }
        ConnectedDisplayBlockEntity controller = ConnectedDisplayBlock.findController(entity.getLevel(), topLeft);
        if (controller == null) {
            controller = entity;
        }

        pose.pushPose();
        // The pose starts at this entity's own block, so shift the origin to the top-left block
        // before orienting.
        pose.translate(topLeft.getX() - entity.getBlockPos().getX(),
                topLeft.getY() - entity.getBlockPos().getY(),
                topLeft.getZ() - entity.getBlockPos().getZ());
        orient(pose, facing);
        // A one-sixteenth block border is left on every side. The 0.01 floor keeps the scale
        // factors above zero.
        double inset = 1.0 / 16.0;
        double innerWidth = Math.max(0.01, width - 2.0 * inset);
        double innerHeight = Math.max(0.01, height - 2.0 * inset);
        // Canvas units are stretched to fill the wall. For a 3 by 2 wall, innerWidth = 3 - 0.125 =
        // 2.875, so unit is about 0.001694 blocks. innerHeight = 1.875, so unitHeight is about
        // 0.001873 blocks. A unit is therefore not square.
        double unit = innerWidth / 1697.0;
        double unitHeight = innerHeight / 1001.0;
        // Anchor at the far inner top corner and scale by negative factors. Canvas x then runs
        // back across the face toward the inset edge, and canvas y runs downward from the top.
        pose.translate(inset + innerWidth, -inset, 0.0);
        pose.scale((float) -unit, (float) -unitHeight, 1.0f);
        Matrix4f m = pose.last().pose();
        // Video mode replaces the whole screen and returns early, before the video player is
        // stopped.
        if (controller.isGodModeVideoPlaying()) {
            renderGodModeVideo(controller, partialTick, m, buffers);
            pose.popPose();
            return;
        }
        // Stop this controller's video whenever god mode is not playing, so playback never runs
        // behind the normal screen.
        ConnectedDisplayVideoPlayer.stop(controller);

        geometry.begin(m, buffers);
        // The opaque backdrop is flushed on its own at depth 0.0, behind everything else. If the
        // map texture is missing, this colour shows through.
        geometry.fillAt(0, 0, 1697, 1001, 0xFF08111B, 0.0f);
        geometry.flush();
        // Yields a live map texture for the radar area, or null when none is available. The
        // origin, range, update interval and resolution all come from the controller.
        ResourceLocation map = XaeroDisplayMapCompat.liveTextureLocation(
                controller,
                controller.getRadarWorldOrigin(),
                controller.getRadarRange(),
                controller.getMapUpdateIntervalSeconds(),
                controller.getMapResolution());
        if (map != null) {
            // The map fills x 0 to 1000 and y 41 to 1001, below the title bar.
            textured(m, buffers, 0, 41, 1000, 1001, map, MAP_Z);
        }

        geometry.begin(m, buffers);
        // A translucent tint with alpha 0x66 dims the map. The opaque title bars and the
        // right-hand panel background are then laid over it at BASE_Z.
        geometry.fillBase(0, 42, 1000, 1001, 0x6608111B);
        geometry.fillBase(0, 0, 1000, 42, 0xFF0E1B2A);
        geometry.fillBase(1000, 0, 1697, 1001, 0xFF0D1A29);
        geometry.fillBase(1000, 0, 1697, 42, 0xFF0E1B2A);
        geometry.flush();

        geometry.begin(m, buffers);
        // Radar layout is derived from the wall size in blocks. radarPoint then uses it to turn
        // world positions into canvas points.
        ConnectedDisplayLayout.RadarGeometry radar =
                ConnectedDisplayLayout.radarGeometry(width, height);
        Vec3 radarOrigin = controller.getRadarWorldOrigin();
        // The controller's block centre is projected out of its sub-level into world space, so it
        // can be compared with the radar origin and with contact positions.
        Vec3 turretWorld = Sable.HELPER.projectOutOfSubLevel(
                controller.getLevel(), Vec3.atCenterOf(controller.getBlockPos()));
        ConnectedDisplayLayout.RadarPoint turret = ConnectedDisplayLayout.radarPoint(
                turretWorld, radarOrigin, controller.getRadarRange(), radar);
        float turretX = (float) turret.x();
        float turretY = (float) turret.y();
        // Turret marker: a dark 10-unit square with a bright 5-unit square inside it.
        geometry.fillAt(turretX - 5, turretY - 5, turretX + 5, turretY + 5, 0xFF5B0909,
                FOREGROUND_Z);
        geometry.fillAt(turretX - 2.5f, turretY - 2.5f, turretX + 2.5f, turretY + 2.5f,
                0xFFFF3A3A, FOREGROUND_Z);
        // Each contact gets a glyph by kind. Missiles take a six-stroke arrow, living contacts a
        // circle of radius 8, and all others a triangle.
        for (ConnectedDisplayBlockEntity.Contact contact : controller.getContacts()) {
            ConnectedDisplayLayout.RadarPoint point = ConnectedDisplayLayout.radarPoint(
                    contact.center(), radarOrigin, controller.getRadarRange(), radar);
            float x = (float) point.x();
            float y = (float) point.y();
            if (contact.missile()) {
                int color = 0xFFFFB339;
                geometry.line(x, y - 13, x - 6, y + 5, color, 3);
                geometry.line(x, y - 13, x + 6, y + 5, color, 3);
                geometry.line(x - 6, y + 5, x + 6, y + 5, color, 3);
                geometry.line(x - 6, y + 5, x - 11, y + 12, color, 3);
                geometry.line(x + 6, y + 5, x + 11, y + 12, color, 3);
                geometry.line(x, y + 5, x, y + 14, color, 2);
            } else if (contact.key().living()) {
                geometry.circle(x, y, 8, 0xFF5DE1FF, 3);
            } else {
                geometry.line(x, y - 10, x - 8, y + 8, 0xFF5DE1FF, 3);
                geometry.line(x, y - 10, x + 8, y + 8, 0xFF5DE1FF, 3);
                geometry.line(x - 8, y + 8, x + 8, y + 8, 0xFF5DE1FF, 3);
            }
            // A contact that is selected, or that is a strike target while cruise multi-select is
            // on, is bracketed by two vertical bars 17 units either side of it.
            if (controller.isSelected(contact)
                    || (controller.isCruiseMultiSelect()
                    && controller.isCruiseStrikeTarget(contact))) {
                geometry.line(x - 17, y - 10, x - 17, y + 10, 0xFF5DE1FF, 4);
                geometry.line(x + 17, y - 10, x + 17, y + 10, 0xFF5DE1FF, 4);
            }
        }
        Vec3 manualAim = controller.getManualAimPoint();
        // The manual aim cross is hidden in multi-select mode, where the strike-target list
        // supplies the crosses instead.
        if (manualAim != null && !controller.isCruiseMultiSelect()) {
            ConnectedDisplayLayout.RadarPoint point = ConnectedDisplayLayout.radarPoint(
                    manualAim, radarOrigin, controller.getRadarRange(), radar);
            float x = (float) point.x();
            float y = (float) point.y();
            geometry.line(x - 7, y - 7, x + 7, y + 7, 0xFFFF3A3A, 3);
            geometry.line(x - 7, y + 7, x + 7, y - 7, 0xFFFF3A3A, 3);
        }
        if (controller.isCruiseMultiSelect()) {
            for (ConnectedDisplayBlockEntity.CruiseStrikeTarget target
                    : controller.getCruiseStrikeTargets()) {
                // Targets with a key follow a contact and are marked by that contact's brackets.
                // Only plain map-point targets get a cross.
                if (target.targetKey() != null) {
                    continue;
                }
                ConnectedDisplayLayout.RadarPoint point = ConnectedDisplayLayout.radarPoint(
                        target.point(), radarOrigin, controller.getRadarRange(), radar);
                float x = (float) point.x();
                float y = (float) point.y();
                geometry.line(x - 7, y - 7, x + 7, y + 7, 0xFFFF3A3A, 3);
                geometry.line(x - 7, y + 7, x + 7, y - 7, 0xFFFF3A3A, 3);
            }
        }
        // For each cruise missile, draw a line from the fixed canvas point (500, 521) to its
        // target and a line from the missile to its target. Then draw a circle at the missile, a
        // 22-unit heading tick and an orange cross on the target.
        for (ConnectedDisplayBlockEntity.CruiseTelemetry missile
                : controller.getCruiseTelemetry()) {
            ConnectedDisplayLayout.RadarPoint missilePoint = ConnectedDisplayLayout.radarPoint(
                    missile.position(), radarOrigin, controller.getRadarRange(), radar);
            ConnectedDisplayLayout.RadarPoint targetPoint = ConnectedDisplayLayout.radarPoint(
                    missile.target(), radarOrigin, controller.getRadarRange(), radar);
            float mx = (float) missilePoint.x();
            float my = (float) missilePoint.y();
            float tx = (float) targetPoint.x();
            float ty = (float) targetPoint.y();
            geometry.line(500, 521, tx, ty, 0x99FFB339, 2);
            geometry.line(mx, my, tx, ty, 0xCCFFD36A, 2);
            geometry.circle(mx, my, 7, 0xFFFFF1A8, 3);
            Vec3 velocity = missile.velocity();
            // The tick direction is the velocity's horizontal direction, normalised. For velocity
            // (3, 0, 4), horizontal is 5, so the tick ends at (mx + 13.2, my + 17.6), a length of
            // 22. The 1e-6 floor avoids dividing by zero. A purely vertical velocity gives a
            // zero-length tick, which line skips.
            double horizontal = Math.max(1e-6, velocity.horizontalDistance());
            geometry.line(mx, my, (float) (mx + velocity.x / horizontal * 22),
                    (float) (my + velocity.z / horizontal * 22), 0xFFFFFFFF, 3);
            geometry.line(tx - 9, ty - 9, tx + 9, ty + 9, 0xFFFF7A4D, 3);
            geometry.line(tx - 9, ty + 9, tx + 9, ty - 9, 0xFFFF7A4D, 3);
        }
        // Radar shapes are flushed before the panel batch begins, because begin discards any
        // vertices that have not been flushed.
        geometry.flush();
        geometry.begin(m, buffers);
        drawWeaponPanelGeometry(controller);
        // The god-mode switch only appears once the video is ready.
        if (ConnectedDisplayVideoPlayer.isVideoReady()) {
            drawGodModeSwitchGeometry(controller);
        }
        geometry.flush();

        // Text is drawn after all geometry and at TEXT_Z, so it sits in front of every shape.
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.title"),
                12, 12, 0xFFEAF4F8, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.subtitle"),
                1018, 12, 0xFFD9DFE1, m, buffers);
        // The radar range label sits in the bottom-right corner of the map area.
        drawText(formatRange(controller.getRadarRange()), 800, 950, 0xFF00F444, m, buffers);
        // Strike targets are numbered from 1 in list order. A keyed target is labelled at its
        // contact's live centre while that contact exists, and otherwise at its stored point.
        if (controller.isCruiseMultiSelect()) {
            int number = 1;
            for (ConnectedDisplayBlockEntity.CruiseStrikeTarget target
                    : controller.getCruiseStrikeTargets()) {
                Vec3 targetPoint = target.point();
                if (target.targetKey() != null) {
                    ConnectedDisplayBlockEntity.Contact contact =
                            controller.getContact(target.targetKey());
                    if (contact != null) {
                        targetPoint = contact.center();
                    }
                }
                ConnectedDisplayLayout.RadarPoint label =
                        ConnectedDisplayLayout.radarPoint(targetPoint, radarOrigin,
                                controller.getRadarRange(), radar);
                drawText(Component.literal(Integer.toString(number++)),
                        (float) label.x() + 10.0f, (float) label.y() - 12.0f,
                        0xFFFFE9A6, m, buffers);
            }
        }
        drawWeaponPanelText(controller, m, buffers);
        if (ConnectedDisplayVideoPlayer.isVideoReady()) {
            drawGodModeSwitchText(m, buffers);
        }
        pose.popPose();
    }

    /**
     * Clears the canvas to black and draws the current video frame letterboxed. With no frame yet,
     * it shows the download status instead. The switch is added only when the video is ready.
     */
    private void renderGodModeVideo(
            ConnectedDisplayBlockEntity controller,
            float partialTick,
            Matrix4f matrix,
            MultiBufferSource buffers) {
        geometry.begin(matrix, buffers);
        geometry.fillAt(0, 0, 1697, 1001, 0xFF000000, 0.0f);
        geometry.flush();

        ResourceLocation texture = ConnectedDisplayVideoPlayer.textureLocation(controller, partialTick);
        if (texture != null) {
            // Fit a 320 by 240 frame inside the canvas. The canvas ratio is about 1.695, which is
            // larger than 4/3, so the height fills 1001 units and the width is about 1334.7. That
            // gives x of about 181.2 and y of 0, leaving equal black bars at the sides.
            float videoRatio = 320.0f / 240.0f;
            float canvasRatio = 1697.0f / 1001.0f;
            float drawWidth;
            float drawHeight;
            if (canvasRatio > videoRatio) {
                drawHeight = 1001.0f;
                drawWidth = drawHeight * videoRatio;
            } else {
                drawWidth = 1697.0f;
                drawHeight = drawWidth / videoRatio;
            }
            float x = (1697.0f - drawWidth) * 0.5f;
            float y = (1001.0f - drawHeight) * 0.5f;
            textured(matrix, buffers, x, y, x + drawWidth, y + drawHeight, texture, MAP_Z);
        } else {
            // A null texture means no frame is available yet. The status message is centred
            // horizontally, using its scaled width, at canvas height 500.5.
            Component status = ConnectedDisplayVideoPlayer.downloadStatusMessage();
            float statusX = (1697.0f - font.width(status) * TEXT_SCALE) * 0.5f;
            drawText(status, statusX, 500.5f, 0xFFD5DCDF, matrix, buffers);
        }

        if (ConnectedDisplayVideoPlayer.isVideoReady()) {
            geometry.begin(matrix, buffers);
            drawGodModeSwitchGeometry(controller);
            geometry.flush();
            drawGodModeSwitchText(matrix, buffers);
        }
    }

    /**
     * The god-mode switch is a rounded red box in the top-right of the title bar. Its knob sits at
     * x 1650 to 1669 when active and at 1627 to 1646 when inactive, over a dark track from 1624 to
     * 1672.
     */
    private void drawGodModeSwitchGeometry(ConnectedDisplayBlockEntity controller) {
        boolean active = controller.isGodModeVideoPlaying();
        geometry.roundedControl(1480, 5, 1682, 37, 6, active ? 0xFF8E1010 : 0xFF471414);
        geometry.roundedOutline(1480, 5, 1682, 37, 6, active ? 0xFFFF4747 : 0xFFB72B2B, 2);
        geometry.fillAt(1624, 10, 1672, 32, 0xFF220707, FOREGROUND_Z);
        geometry.fillAt(active ? 1650 : 1627, 12, active ? 1669 : 1646, 30,
                active ? 0xFFFF3D3D : 0xFF9B2424, FOREGROUND_Z);
    }

    private void drawGodModeSwitchText(Matrix4f matrix, MultiBufferSource buffers) {
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.god_mode"),
                1492, 11, 0xFFFFDADA, matrix, buffers);
    }

    /**
     * Draws the weapon panel's shapes from top to bottom: four tabs, a missile-type box, three
     * sliders, two auto toggles, the target area with its multi-select button, the fire and cancel
     * buttons, and the telemetry area.
     */
    private void drawWeaponPanelGeometry(ConnectedDisplayBlockEntity c) {
        drawWeaponTab(c, ConnectedDisplayBlockEntity.WeaponCategory.CANNON, 1035, 1180);
        drawWeaponTab(c, ConnectedDisplayBlockEntity.WeaponCategory.AIR_DEFENSE, 1195, 1340);
        drawWeaponTab(c, ConnectedDisplayBlockEntity.WeaponCategory.CRUISE, 1355, 1500);
        drawWeaponTab(c, ConnectedDisplayBlockEntity.WeaponCategory.BALLISTIC, 1515, 1662);
        boolean cruise = c.getSelectedWeapon()
                == ConnectedDisplayBlockEntity.WeaponCategory.CRUISE;
        boolean ballistic = c.getSelectedWeapon()
                == ConnectedDisplayBlockEntity.WeaponCategory.BALLISTIC;
        // The type box only highlights for missile weapons. Cruise checks cruise availability,
        // ballistic checks ballistic availability, and cannon or air defense always give false.
        boolean typeReady = cruise ? c.hasCruiseMissileAvailable()
                : ballistic && c.hasBallisticMissileAvailable();
        geometry.roundedControl(1035, 162, 1662, 222, 8,
                typeReady ? 0xFF123F52 : 0xFF162A3B);
        geometry.roundedOutline(1035, 162, 1662, 222, 8,
                typeReady ? 0xFF5DE1FF : 0xFF35546B, 2);
        geometry.fillControl(1035, 242, 1662, 544, 0xFF102131);
        // Slider rows: radar range in green, automatic missile defense range in orange, and
        // proximity range in red. Each knob's x comes from its own ConnectedDisplayLayout mapping.
        drawRangeSlider(291, 311, ConnectedDisplayLayout.sliderX(c.getRadarRange()), 0xFF00C940);
        drawRangeSlider(367, 387, ConnectedDisplayLayout.defenseSliderX(
                c.getAutomaticMissileDefenseRange()), 0xFFFFB44F);
        drawRangeSlider(443, 463, ConnectedDisplayLayout.proximitySliderX(
                c.getMissileProximityRange()), 0xFFFF6A6A);
        // The automatic attack and automatic missile defense toggles light up blue with a bright
        // outline when on.
        geometry.roundedControl(1035, 480, 1338, 534, 8,
                c.isAutomaticAttack() ? 0xFF0E5B70 : 0xFF162A3B);
        geometry.roundedOutline(1035, 480, 1338, 534, 8,
                c.isAutomaticAttack() ? 0xFF5DE1FF : 0xFF35546B, 3);
        geometry.roundedControl(1362, 480, 1662, 534, 8,
                c.isAutomaticMissileDefense() ? 0xFF0E5B70 : 0xFF162A3B);
        geometry.roundedOutline(1362, 480, 1662, 534, 8,
                c.isAutomaticMissileDefense() ? 0xFF5DE1FF : 0xFF35546B, 3);
        geometry.fillControl(1035, 548, 1662, 700, 0xFF102131);
        // The multi-select button only highlights when cruise is the selected weapon and
        // multi-select is on.
        boolean multi = c.getSelectedWeapon()
                == ConnectedDisplayBlockEntity.WeaponCategory.CRUISE
                && c.isCruiseMultiSelect();
        geometry.roundedControl(1432, 564, 1635, 616, 8, multi ? 0xFF0E5B70 : 0xFF162A3B);
        geometry.roundedOutline(1432, 564, 1635, 616, 8, multi ? 0xFF5DE1FF : 0xFF35546B, 2);
        // The orange fire button on the left and the neutral cancel button on the right, each 80
        // units tall.
        geometry.roundedControl(1035, 704, 1338, 784, 10, 0xFFB86A1A);
        geometry.roundedOutline(1035, 704, 1338, 784, 10, 0xFFFFBD59, 3);
        geometry.roundedControl(1362, 704, 1662, 784, 10, 0xFF162A3B);
        geometry.roundedOutline(1362, 704, 1662, 784, 10, 0xFF35546B, 3);
        geometry.fillControl(1035, 806, 1662, 970, 0xFF102131);
    }

    /**
     * Draws one weapon tab spanning y 78 to 142. The tab for the selected category gets the
     * brighter fill and outline.
     */
    private void drawWeaponTab(ConnectedDisplayBlockEntity c,
                               ConnectedDisplayBlockEntity.WeaponCategory category,
                               int left, int right) {
        boolean selected = c.getSelectedWeapon() == category;
        geometry.roundedControl(left, 78, right, 142, 6,
                selected ? 0xFF0E6F8A : 0xFF162A3B);
        geometry.roundedOutline(left, 78, right, 142, 6,
                selected ? 0xFF5DE1FF : 0xFF35546B, 2);
    }

    /**
     * The track runs from 1065 to 1635 and is 8 units thick, centred on the row. The coloured fill
     * runs from 1065 to x, and the knob is 14 units wide, reaching 3 units past the row. For rows
     * 291 to 311: middle 301, track 297 to 305, knob 288 to 314. Three depths stack the knob over
     * the fill over the track.
     */
    private void drawRangeSlider(int top, int bottom, double x, int color) {
        float middle = (top + bottom) * 0.5f;
        geometry.fillAt(1065, middle - 4, 1635, middle + 4, 0xFF49555D,
                CONTROL_Z);
        geometry.fillAt(1065, middle - 4, (float) x, middle + 4, color, FOREGROUND_Z);
        geometry.fillAt((float) x - 7, top - 3, (float) x + 7, bottom + 3,
                0xFF7BFF96, TEXT_Z);
    }

    /**
     * Writes every label and value on the weapon panel. Positions match the shapes from
     * drawWeaponPanelGeometry, so moving one means moving the other.
     */
    private void drawWeaponPanelText(ConnectedDisplayBlockEntity c, Matrix4f m,
                                     MultiBufferSource buffers) {
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.weapon_selection"),
                1035, 52, 0xFFD5DCDF, m, buffers);
        // Tab labels are centred within their tab rectangles, and the selected tab's label turns
        // green.
        drawCenteredText(Component.translatable(
                "screen.create_fire_control.connected_display.weapon.cannon"),
                1035, 78, 1180, 142, c.getSelectedWeapon()
                        == ConnectedDisplayBlockEntity.WeaponCategory.CANNON
                        ? 0xFFB9FFC5 : 0xFFD5DCDF, m, buffers);
        drawCenteredText(Component.translatable(
                "screen.create_fire_control.connected_display.weapon.air_defense"),
                1195, 78, 1340, 142, c.getSelectedWeapon()
                        == ConnectedDisplayBlockEntity.WeaponCategory.AIR_DEFENSE
                        ? 0xFFB9FFC5 : 0xFFD5DCDF, m, buffers);
        drawCenteredText(Component.translatable(
                "screen.create_fire_control.connected_display.weapon.cruise"),
                1355, 78, 1500, 142, c.getSelectedWeapon()
                        == ConnectedDisplayBlockEntity.WeaponCategory.CRUISE
                        ? 0xFFB9FFC5 : 0xFFD5DCDF, m, buffers);
        drawCenteredText(Component.translatable(
                "screen.create_fire_control.connected_display.weapon.ballistic"),
                1515, 78, 1662, 142, c.getSelectedWeapon()
                        == ConnectedDisplayBlockEntity.WeaponCategory.BALLISTIC
                        ? 0xFFB9FFC5 : 0xFFD5DCDF, m, buffers);

        // When ballistic is selected, the model line shows ballistic availability. For every other
        // weapon, cannon and air defense included, it shows cruise availability.
        if (c.getSelectedWeapon()
                == ConnectedDisplayBlockEntity.WeaponCategory.BALLISTIC) {
            boolean available = c.hasBallisticMissileAvailable();
            Component type = available
                    ? Component.translatable(
                    "screen.create_fire_control.connected_display.missile_type.available",
                    ballisticName(c.getSelectedBallisticType()))
                    : Component.translatable(
                    "screen.create_fire_control.connected_display.ballistic.unavailable");
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.ballistic_model",
                    type), 1060, 183, available ? 0xFF8AFF9E : 0xFF85929A, m, buffers);
        } else {
            Component type = c.hasCruiseMissileAvailable()
                    ? Component.translatable(
                    "screen.create_fire_control.connected_display.missile_type.available",
                    cruiseName(c.getSelectedCruiseType()))
                    : Component.translatable(
                    "screen.create_fire_control.connected_display.cruise.unavailable");
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.missile_model",
                    type), 1060, 183, c.hasCruiseMissileAvailable()
                    ? 0xFF8AFF9E : 0xFF85929A, m, buffers);
        }

        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.radar_display_range"),
                1065, 250, 0xFFD5DCDF, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.radar_range_value",
                formatRange(c.getRadarRange())), 1065, 270, 0xFF7BFF96, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.defense_range"),
                1065, 326, 0xFFD5DCDF, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.defense_range_value",
                formatDefenseRange(c.getAutomaticMissileDefenseRange())),
                1065, 346, 0xFFFFB44F, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.proximity_range"),
                1065, 402, 0xFFD5DCDF, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.proximity_range_value",
                decimal("%.1f", c.getMissileProximityRange())), 1065, 422,
                0xFFFF8A8A, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.automatic_fire",
                toggle(c.isAutomaticAttack())), 1070, 497,
                c.isAutomaticAttack() ? 0xFF8AFF9E : 0xFFD5DCDF, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.automatic_defense",
                toggle(c.isAutomaticMissileDefense())), 1395, 497,
                c.isAutomaticMissileDefense() ? 0xFF8AFF9E : 0xFFD5DCDF,
                m, buffers);

        // Takes the first contact the controller reports as selected. Any later selected contacts
        // are not shown here.
        ConnectedDisplayBlockEntity.Contact selected = null;
        for (ConnectedDisplayBlockEntity.Contact contact : c.getContacts()) {
            if (c.isSelected(contact)) {
                selected = contact;
                break;
            }
        }
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.current_strike_target"),
                1065, 558, 0xFFD5DCDF, m, buffers);
        if (c.getSelectedWeapon()
                == ConnectedDisplayBlockEntity.WeaponCategory.CRUISE) {
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.multi_select",
                    toggle(c.isCruiseMultiSelect())), 1460, 579,
                    c.isCruiseMultiSelect() ? 0xFF8AFF9E : 0xFFD5DCDF,
                    m, buffers);
        }
        // Status lines, checked in order: multi-select shows the count and hints; nothing selected
        // shows a prompt; a manual aim point wins over a selected contact; otherwise the selected
        // contact's details appear.
        Vec3 manualAim = c.getManualAimPoint();
        if (c.isCruiseMultiSelect()) {
            int count = c.getCruiseStrikeTargets().size();
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.targets_selected",
                    count, c.getCruiseSalvoCapacity()), 1065, 594,
                    count > 0 ? 0xFFFFD36A : 0xFF85929A, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.multi_select_hint"),
                    1065, 630, 0xFFB5C0C6, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.multi_select_capacity_hint"),
                    1065, 666, 0xFF85929A, m, buffers);
        } else if (selected == null && manualAim == null) {
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.not_selected"),
                    1065, 594, 0xFF85929A, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.select_target_hint"),
                    1065, 630, 0xFF85929A, m, buffers);
        } else if (manualAim != null) {
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.target_type.map_point"),
                    1065, 594, 0xFFFFD36A, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.coordinates_xz",
                    decimal("%.0f", manualAim.x), decimal("%.0f", manualAim.z)),
                    1065, 630, 0xFFD5DCDF, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.map_point_hint"),
                    1065, 666, 0xFF85929A, m, buffers);
        } else {
            drawText(targetType(selected.missile(),
                    selected.key().living()), 1065, 594, 0xFF7BFF96, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.distance",
                    decimal("%.0f", selected.distance())), 1065, 630,
                    0xFFD5DCDF, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.closing_rate",
                    decimal("%.1f", selected.closingRate())), 1065, 666,
                    0xFFD5DCDF, m, buffers);
        }
        // This switch expression over the enum has no default, so adding a new weapon category
        // will not compile until a case is given here.
        Component fire = switch (c.getSelectedWeapon()) {
            case CANNON -> Component.translatable(
                    "screen.create_fire_control.connected_display.fire.cannon");
            case AIR_DEFENSE -> Component.translatable(
                    "screen.create_fire_control.connected_display.fire.air_defense");
            case CRUISE -> c.isCruiseMultiSelect()
                    ? Component.translatable(
                    "screen.create_fire_control.connected_display.fire.cruise_multiple")
                    : Component.translatable(
                    "screen.create_fire_control.connected_display.fire.cruise_single");
            case BALLISTIC -> Component.translatable(
                    "screen.create_fire_control.connected_display.fire.ballistic");
        };
        drawText(fire, 1110, 733, 0xFFFFD69D, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.cancel_target"),
                1450, 733, 0xFFD5DCDF, m, buffers);

        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.telemetry.cruise"),
                1065, 824, 0xFFD5DCDF, m, buffers);
        // Only the first telemetry entry is detailed, along with the total number of missiles.
        List<ConnectedDisplayBlockEntity.CruiseTelemetry> missiles = c.getCruiseTelemetry();
        if (missiles.isEmpty()) {
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.telemetry.empty"),
                    1065, 862, 0xFF85929A, m, buffers);
        } else {
            ConnectedDisplayBlockEntity.CruiseTelemetry missile = missiles.get(0);
            MianbaoCruiseMissileCompat.Type type =
                    MianbaoCruiseMissileCompat.Type.byKey(missile.typeKey());
            // Heading is atan2(x, z) in degrees, wrapped into 0 to 359. Velocity (1, 0, 0) gives
            // 90, (0, 0, -1) gives 180, and (-1, 0, 0) gives -90, which wraps to 270.
            int heading = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(
                    missile.velocity().x, missile.velocity().z))), 360);
            // A type key that byKey cannot resolve is shown as the raw key text.
            Component name = type == null ? Component.literal(missile.typeKey())
                    : cruiseName(type);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.telemetry.entry",
                    name, missiles.size()), 1065, 858, 0xFFFFD36A, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.telemetry.position",
                    decimal("%.0f", missile.position().x),
                    decimal("%.0f", missile.position().y),
                    decimal("%.0f", missile.position().z)), 1065, 892,
                    0xFFD5DCDF, m, buffers);
            // Velocity is per tick and age is in ticks. Both are converted using 20 ticks per
            // second, so a speed of 2.5 per tick shows as 50.0 per second.
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.telemetry.flight",
                    decimal("%.0f", heading),
                    decimal("%.1f", missile.velocity().length() * 20.0),
                    decimal("%.1f", missile.ageTicks() / 20.0)),
                    1065, 926, 0xFFD5DCDF, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.telemetry.target",
                    decimal("%.0f", missile.target().x),
                    decimal("%.0f", missile.target().y),
                    decimal("%.0f", missile.target().z)),
                    1065, 958, 0xFFB9FFC5, m, buffers);
        }
    }

    private void drawPanelGeometry(ConnectedDisplayBlockEntity c) {
        geometry.fillControl(1035, 78, 1662, 228, 0xFF1D2933);
        geometry.fillControl(1065, 177, 1635, 187, 0xFF49555D);
        double knob = ConnectedDisplayLayout.sliderX(c.getRadarRange());
        geometry.fillControl(1065, 177, (float) knob, 187, 0xFF00C940);
        geometry.fillControl((float) knob - 7, 164, (float) knob + 7, 200, 0xFF7BFF96);
        geometry.fillControl(1035, 480, 1338, 534,
                c.isAutomaticAttack() ? 0xFF176B32 : 0xFF39454E);
        geometry.outline(1035, 480, 1338, 534,
                c.isAutomaticAttack() ? 0xFF66FF88 : 0xFF71808A, 3);
        geometry.fillControl(1035, 704, 1338, 784, 0xFF774E16);
        geometry.outline(1035, 704, 1338, 784, 0xFFFFB44F, 3);
        geometry.fillControl(1362, 704, 1662, 784, 0xFF39454E);
        geometry.outline(1362, 704, 1662, 784, 0xFF71808A, 3);
        geometry.fillControl(1035, 510, 1662, 735, 0xFF1D2933);
        geometry.fillControl(1065, 760, 1635, 842,
                c.hasBoundMissileLauncher() ? 0xFF176B32 : 0xFF343B40);
        geometry.outline(1065, 760, 1635, 842,
                c.hasBoundMissileLauncher() ? 0xFF66FF88 : 0xFF5A6268, 3);
    }

    private void drawPanelText(ConnectedDisplayBlockEntity c, Matrix4f m,
                               MultiBufferSource buffers) {
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.radar_detection_range"),
                1065, 98, 0xFFD5DCDF, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.radar_range_value",
                formatRange(c.getRadarRange())), 1065, 126, 0xFF7BFF96, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.automatic_lock_and_fire",
                toggle(c.isAutomaticAttack())), 1110, 290,
                c.isAutomaticAttack() ? 0xFF8AFF9E : 0xFFD5DCDF, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.manual_fire"),
                1145, 414, 0xFFFFD69D, m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.cancel_target"),
                1442, 414, 0xFFD5DCDF, m, buffers);
        ConnectedDisplayBlockEntity.Contact selected = null;
        for (ConnectedDisplayBlockEntity.Contact contact : c.getContacts()) {
            if (c.isSelected(contact)) {
                selected = contact;
                break;
            }
        }
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.current_selected_target"),
                1065, 535, 0xFFD5DCDF, m, buffers);
        if (selected == null) {
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.not_selected"),
                    1065, 575, 0xFF85929A, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.select_radar_target_hint"),
                    1065, 615, 0xFF85929A, m, buffers);
        } else {
            drawText(targetType(false,
                    selected.key().living()), 1065, 575, 0xFF7BFF96, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.distance",
                    decimal("%.0f", selected.distance())), 1065, 615,
                    0xFFD5DCDF, m, buffers);
            drawText(Component.translatable(
                    "screen.create_fire_control.connected_display.closing_rate",
                    decimal("%.1f", selected.closingRate())), 1065, 655,
                    0xFFD5DCDF, m, buffers);
        }
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.launch_missile"),
                1280, 790,
                c.hasBoundMissileLauncher() ? 0xFFB9FFC5 : 0xFF81878B,
                m, buffers);
        drawText(Component.translatable(
                "screen.create_fire_control.connected_display.launch_missile_hint"),
                1065, 875,
                0xFF85929A, m, buffers);
    }

    /**
     * Ranges of 1000 or more are shown in kilometres with one decimal, and smaller ones in whole
     * metres. For example, 1500 gives 1.5 km and 850 gives 850 m.
     */
    private static Component formatRange(double range) {
        return range >= 1000
                ? Component.translatable(
                "screen.create_fire_control.connected_display.range.kilometers",
                decimal("%.1f", range / 1000.0))
                : Component.translatable(
                "screen.create_fire_control.connected_display.range.meters",
                decimal("%.0f", range));
    }

    /**
     * A defense range of zero or less is shown as unlimited.
     */
    private static Component formatDefenseRange(double range) {
        return range <= 0 ? Component.translatable(
                "screen.create_fire_control.connected_display.range.unlimited")
                : formatRange(range);
    }

    private static Component toggle(boolean enabled) {
        return Component.translatable(enabled
                ? "screen.create_fire_control.connected_display.state.enabled"
                : "screen.create_fire_control.connected_display.state.disabled");
    }

    private static Component targetType(boolean missile, boolean living) {
        // A missile wins over the living flag. A contact that is neither a missile nor living
        // falls back to the sable key.
        String suffix = missile ? "cruise_missile" : living ? "living" : "sable";
        return Component.translatable("screen.create_fire_control.connected_display.target_type."
                + suffix);
    }

    private static Component cruiseName(MianbaoCruiseMissileCompat.Type type) {
        return Component.translatable("screen.create_fire_control."
                + "connected_display.missile_type." + type.key());
    }

    private static Component ballisticName(MianbaoBallisticMissileCompat.Type type) {
        return Component.translatable("screen.create_fire_control."
                + "connected_display.missile_type." + type.key());
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the player's locale is.
     */
    private static String decimal(String format, double value) {
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Works on a copy of the matrix, so the caller's matrix stays unchanged. Dividing by
     * TEXT_SCALE undoes the scale, so for example x = 1065 becomes 710 font units, which is 1065
     * canvas units again. Text is drawn full bright, with no shadow and a zero background colour.
     */
    private void drawText(Component text, float x, float y, int color, Matrix4f matrix,
                          MultiBufferSource buffers) {
        Matrix4f textMatrix = new Matrix4f(matrix)
                .translate(0, 0, TEXT_Z)
                .scale(TEXT_SCALE, TEXT_SCALE, 1.0f);
        font.drawInBatch(
                text,
                x / TEXT_SCALE,
                y / TEXT_SCALE,
                color,
                false,
                textMatrix,
                buffers,
                Font.DisplayMode.NORMAL,
                0,
                LightTexture.FULL_BRIGHT
        );
    }

    /**
     * Centres text in a rectangle using its scaled width and line height. For a tab from 1035 to
     * 1180 with text 40 font pixels wide, the width is 60 units, so x = (2215 - 60) / 2 = 1077.5.
     */
    private void drawCenteredText(Component text, float left, float top, float right,
                                  float bottom, int color, Matrix4f matrix,
                                  MultiBufferSource buffers) {
        float textWidth = font.width(text) * TEXT_SCALE;
        float textHeight = font.lineHeight * TEXT_SCALE;
        drawText(text, (left + right - textWidth) * 0.5f,
                (top + bottom - textHeight) * 0.5f, color, matrix, buffers);
    }

    /**
     * Moves the origin to the top edge of the block face and rotates the pose so local negative z
     * points out of the face. The extra 0.002 keeps the screen just off the block surface.
     * Vertical facings leave the pose unchanged.
     */
    private static void orient(PoseStack pose, Direction facing) {
        switch (facing) {
            case NORTH -> pose.translate(0, 1, -0.002);
            case SOUTH -> {
                pose.translate(1, 1, 1.002);
                pose.mulPose(new Quaternionf().rotationY((float) Math.PI));
            }
            case EAST -> {
                pose.translate(1.002, 1, 0);
                pose.mulPose(new Quaternionf().rotationY(-(float) Math.PI / 2.0f));
            }
            case WEST -> {
                pose.translate(-0.002, 1, 1);
                pose.mulPose(new Quaternionf().rotationY((float) Math.PI / 2.0f));
            }
            default -> {
            }
        }
    }

    /**
     * Counts the start block as 1 without checking it, then steps outward while blocks are display
     * blocks with the same facing, up to 32. Three matching blocks in a row pass at offsets 1 and
     * 2 and stop at 3, giving 3.
     */
    private static int run(BlockPos start, Direction direction, Direction facing,
                           ConnectedDisplayBlockEntity entity) {
        int count = 1;
        while (count < 32) {
            BlockState state = entity.getLevel().getBlockState(start.relative(direction, count));
            if (!(state.getBlock() instanceof ConnectedDisplayBlock)
                    || state.getValue(ConnectedDisplayBlock.FACING) != facing) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Scans the wall row by row, left to right, and skips any position that is not a display
     * block. It compares squared distances from each block's projected centre to the camera. Ties
     * keep the earlier block, and if no display block is found, the top-left position is returned.
     */
    private static BlockPos nearestRenderOwner(ConnectedDisplayBlockEntity entity,
                                               BlockPos topLeft,
                                               Direction right, int width, int height,
                                               Vec3 cameraPosition) {
        BlockPos nearest = topLeft;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                BlockPos pos = topLeft.relative(right, x).below(y);
                BlockState state = entity.getLevel().getBlockState(pos);
                if (!(state.getBlock() instanceof ConnectedDisplayBlock)) {
                    continue;
                }
                Vec3 world = Sable.HELPER.projectOutOfSubLevel(entity.getLevel(),
                        Vec3.atCenterOf(pos));
                double distance = world.distanceToSqr(cameraPosition);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = pos;
                }
            }
        }
        return nearest;
    }

    /**
     * Horizontal facings map to the screen's left side. Any vertical facing falls back to WEST.
     */
    private static Direction screenLeft(Direction facing) {
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    /**
     * Emits one white, full-bright quad through the text render type for the given texture. UVs
     * run from 0 to 1, with corners in the order top-left, bottom-left, bottom-right, top-right.
     */
    private static void textured(Matrix4f matrix, MultiBufferSource buffers, float left,
                                 float top, float right, float bottom,
                                 ResourceLocation texture, float z) {
        VertexConsumer b = buffers.getBuffer(RenderType.text(texture));
        b.addVertex(matrix, left, top, z)
                .setColor(0xFFFFFFFF)
                .setUv(0, 0)
                .setLight(LightTexture.FULL_BRIGHT);
        b.addVertex(matrix, left, bottom, z)
                .setColor(0xFFFFFFFF)
                .setUv(0, 1)
                .setLight(LightTexture.FULL_BRIGHT);
        b.addVertex(matrix, right, bottom, z)
                .setColor(0xFFFFFFFF)
                .setUv(1, 1)
                .setLight(LightTexture.FULL_BRIGHT);
        b.addVertex(matrix, right, top, z)
                .setColor(0xFFFFFFFF)
                .setUv(1, 0)
                .setLight(LightTexture.FULL_BRIGHT);
    }

    /**
     * The canvas spans many blocks beyond this entity's own block, so rendering must not be culled
     * by that block's bounds.
     */
    @Override
    public boolean shouldRenderOffScreen(ConnectedDisplayBlockEntity blockEntity) {
        return true;
    }

    /**
     * Distance, in blocks, within which shouldRender accepts a display block. It is measured from
     * the block centre to the camera.
     */
    public int getViewDistance() {
        return 64;
    }

    @Override
    public boolean shouldRender(ConnectedDisplayBlockEntity blockEntity, Vec3 cameraPosition) {
        return Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(
                cameraPosition, getViewDistance());
    }

    /**
     * Collects solid-colour quads in growable arrays and emits them all at once on flush through
     * the textBackground render type. The starting capacity is 4096 vertices.
     */
    private static final class GeometryBatch {
        private float[] positions = new float[4096 * 3];
        private int[] colors = new int[4096];
        private int vertices;
        private Matrix4f matrix;
        private MultiBufferSource buffers;

        /**
         * Starts a new batch. Any vertices left unflushed from a previous batch are dropped, and
         * the matrix set here is the one flush uses.
         */
        void begin(Matrix4f matrix, MultiBufferSource buffers) {
            this.matrix = matrix;
            this.buffers = buffers;
            vertices = 0;
        }

        void fillBase(float left, float top, float right, float bottom, int color) {
            fillAt(left, top, right, bottom, color, BASE_Z);
        }

        void fillControl(float left, float top, float right, float bottom, int color) {
            fillAt(left, top, right, bottom, color, CONTROL_Z);
        }

        /**
         * Fills a rounded rectangle with a middle rectangle plus thin horizontal strips for the
         * top and bottom caps. Each strip is inset by the circle's offset at its middle height.
         * For a radius of 8 the steps are 8, and the first strip's middle is 0.5 below the top,
         * giving an inset of 8 - sqrt(64 - 56.25), about 5.22. The radius is clamped to half the
         * shorter side and at least 1.
         */
        void roundedControl(float left, float top, float right, float bottom,
                            float radius, int color) {
            float r = Math.max(1.0f, Math.min(radius,
                    Math.min((right - left) * 0.5f, (bottom - top) * 0.5f)));
            int steps = Math.max(4, (int) Math.ceil(r));
            fillAt(left, top + r, right, bottom - r, color, CONTROL_Z);
            for (int i = 0; i < steps; i++) {
                float y0 = top + r * i / (float) steps;
                float y1 = top + r * (i + 1) / (float) steps;
                float mid = (y0 + y1) * 0.5f;
                float dx = r - (float) Math.sqrt(Math.max(0.0f, r * r
                        - (mid - (top + r)) * (mid - (top + r))));
                fillAt(left + dx, y0, right - dx, y1, color, CONTROL_Z);
                y0 = bottom - r + r * i / (float) steps;
                y1 = bottom - r + r * (i + 1) / (float) steps;
                mid = (y0 + y1) * 0.5f;
                dx = r - (float) Math.sqrt(Math.max(0.0f, r * r
                        - (mid - (bottom - r)) * (mid - (bottom - r))));
                fillAt(left + dx, y0, right - dx, y1, color, CONTROL_Z);
            }
        }

        /**
         * Outline overload with a fixed radius of 6.
         */
        void roundedOutline(float left, float top, float right, float bottom, int color,
                            float thickness) {
            roundedOutline(left, top, right, bottom, 6.0f, color, thickness);
        }

        /**
         * Draws four straight edges shortened by the radius, then four corner arcs. Because canvas
         * y grows downward, angles from pi to 1.5 pi trace the top-left corner. Each arc uses at
         * least 6 segments.
         */
        void roundedOutline(float left, float top, float right, float bottom,
                            float radius, int color, float thickness) {
            float r = Math.max(1.0f, Math.min(radius,
                    Math.min((right - left) * 0.5f, (bottom - top) * 0.5f)));
            int steps = Math.max(6, (int) Math.ceil(r * 1.5f));
            line(left + r, top, right - r, top, color, thickness);
            line(right, top + r, right, bottom - r, color, thickness);
            line(right - r, bottom, left + r, bottom, color, thickness);
            line(left, bottom - r, left, top + r, color, thickness);
            roundedArc(left + r, top + r, r, (float) Math.PI,
                    (float) Math.PI * 1.5f, steps, color, thickness);
            roundedArc(right - r, top + r, r, (float) Math.PI * 1.5f,
                    (float) Math.PI * 2.0f, steps, color, thickness);
            roundedArc(right - r, bottom - r, r, 0.0f,
                    (float) Math.PI * 0.5f, steps, color, thickness);
            roundedArc(left + r, bottom - r, r, (float) Math.PI * 0.5f,
                    (float) Math.PI, steps, color, thickness);
        }

        /**
         * Approximates an arc from a0 to a1 as a chain of thick line segments, each starting where
         * the previous one ended.
         */
        private void roundedArc(float cx, float cy, float radius, float a0, float a1,
                                int steps, int color, float thickness) {
            float px = cx + (float) Math.cos(a0) * radius;
            float py = cy + (float) Math.sin(a0) * radius;
            for (int i = 1; i <= steps; i++) {
                float angle = a0 + (a1 - a0) * i / (float) steps;
                float x = cx + (float) Math.cos(angle) * radius;
                float y = cy + (float) Math.sin(angle) * radius;
                line(px, py, x, y, color, thickness);
                px = x;
                py = y;
            }
        }

        void fillAt(float left, float top, float right, float bottom, int color, float z) {
            quad(left, top, left, bottom, right, bottom, right, top, z, color);
        }

        void outline(float left, float top, float right, float bottom, int color, float width) {
            line(left, top, right, top, color, width);
            line(right, top, right, bottom, color, width);
            line(right, bottom, left, bottom, color, width);
            line(left, bottom, left, top, color, width);
        }

        /**
         * Turns a segment into a quad by offsetting both ends half the width along the
         * perpendicular. A line from (0, 0) to (10, 0) with width 4 covers y from -2 to 2.
         * Segments shorter than 0.01 are skipped. Every line goes at FOREGROUND_Z.
         */
        void line(float x0, float y0, float x1, float y1, int color, float width) {
            double dx = x1 - x0;
            double dy = y1 - y0;
            double length = Math.hypot(dx, dy);
            if (length < 0.01) {
                return;
            }
            float px = (float) (-dy / length * width / 2.0);
            float py = (float) (dx / length * width / 2.0);
            quad(x0 + px, y0 + py, x1 + px, y1 + py, x1 - px, y1 - py,
                    x0 - px, y0 - py, FOREGROUND_Z, color);
        }

        void circle(float x, float y, float radius, int color, float width) {
            ellipse(x, y, radius, radius, color, width);
        }

        /**
         * Approximates the ellipse as 96 thick line segments of equal angle.
         */
        void ellipse(float x, float y, float rx, float ry, int color, float width) {
            for (int i = 0; i < 96; i++) {
                double start = i * Math.PI * 2.0 / 96;
                double end = (i + 1) * Math.PI * 2.0 / 96;
                line(x + (float) Math.cos(start) * rx, y + (float) Math.sin(start) * ry,
                        x + (float) Math.cos(end) * rx, y + (float) Math.sin(end) * ry,
                        color, width);
            }
        }

        /**
         * Makes room first, so the four vertex writes below never overrun the arrays.
         */
        void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx,
                  float dy, float z, int color) {
            ensure(vertices + 4);
            vertex(ax, ay, z, color);
            vertex(bx, by, z, color);
            vertex(cx, cy, z, color);
            vertex(dx, dy, z, color);
        }

        void vertex(float x, float y, float z, int color) {
            int index = vertices++;
            positions[index * 3] = x;
            positions[index * 3 + 1] = y;
            positions[index * 3 + 2] = z;
            colors[index] = color;
        }

        /**
         * Grows to the larger of the required size and double the current size, copying the
         * existing positions and colours.
         */
        void ensure(int requiredVertices) {
            if (requiredVertices <= colors.length) {
                return;
            }
            int newCapacity = Math.max(requiredVertices, colors.length * 2);
            positions = Arrays.copyOf(positions, newCapacity * 3);
            colors = Arrays.copyOf(colors, newCapacity);
        }

        /**
         * Writes every collected vertex through the matrix captured at begin, with full-bright
         * light, then resets the count. An empty batch never requests a buffer.
         */
        void flush() {
            if (vertices == 0) {
                return;
            }
            VertexConsumer b = buffers.getBuffer(RenderType.textBackground());
            for (int i = 0; i < vertices; i++) {
                b.addVertex(matrix, positions[i * 3], positions[i * 3 + 1],
                                positions[i * 3 + 2])
                        .setColor(colors[i])
                        .setLight(LightTexture.FULL_BRIGHT);
            }
            vertices = 0;
        }
    }
}
