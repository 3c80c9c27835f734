/*
 * Front end for the armor editor's 3D view, owning a free camera, the latest world-to-GUI
 * projection and a depth-aware overlay. Each frame, capture must run first; it rebuilds the
 * projection with the block's current transform and snapshots scene depth. Before any capture,
 * project, ray and axis return null or NaN, and visible, occludeMesh and beginOverlay return false
 * or do nothing. The static drawing helpers bypass the overlay and draw through SmoothOverlay
 * directly.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;

public final class ArmorEditorView {
    private final WorldEditorCamera camera = new WorldEditorCamera();
    private final BlockPos pos;
    private EditorWorldProjection view;
    private final ArmorEditorOverlay overlay = new ArmorEditorOverlay();

    public ArmorEditorView(BlockPos pos) { this.pos = pos; }
    /**
     * focus does nothing unless the camera is active, so it has to follow camera.start.
     */
    public void start() { camera.start(); focus(); }
    /**
     * Also frees the overlay's depth buffer; the next capture reallocates it.
     */
    public void stop() { camera.stop(); overlay.close(); }
    public boolean active() { return camera.active(); }
    public Entity cameraEntity() { return camera.entity(); }
    public void tick(boolean enabled) { camera.tick(enabled); }
    public void clear() { camera.clear(); }
    public void reset() { camera.resetView(); focus(); }
    /**
     * Aims the camera at the block's centre, (0.5, 0.5, 0.5) in block space, after applying the
     * block transform at partial tick 1.
     */
    private void focus() { if (!camera.active()) return; Minecraft mc = Minecraft.getInstance(); Vector3d p = EditorBlockTransform.capture(mc.level, pos, 1).transformPosition(new Vector3d(0.5, 0.5, 0.5)); camera.focus(new Vec3(p.x, p.y, p.z)); }
    public boolean key(int key, int scan, boolean down) { return camera.key(key, scan, down); }
    public void pan(double x, double y) { camera.pan(x, y); }
    public void look(double x, double y) { camera.look(x, y); }
    public void dolly(double amount) { camera.dolly(amount); }
    public void movement(Input input) { WorldEditorCamera.suppressPlayerInput(input); }
    /**
     * The block transform is sampled at the render partial tick, so the projection matches the
     * frame being drawn.
     */
    public void capture(Matrix4f modelView, Matrix4f projection, Vec3 cameraPosition, float partial, int width, int height) { view = new EditorWorldProjection(modelView, projection, cameraPosition, width, height, EditorBlockTransform.capture(Minecraft.getInstance().level, pos, partial)); overlay.capture(width, height); }
    public Vec3 project(Vec3 point) { return view == null ? null : view.project(point); }
    /**
     * Returns a two-element array: the ray's origin, then its direction.
     */
    public Vec3[] ray(double x, double y) { if (view == null) return null; EditorWorldProjection.Ray ray = view.ray(x, y); return new Vec3[] { ray.origin(), ray.direction() }; }
    public double axis(double x, double y, Vec3 origin, int axis) { return view == null ? Double.NaN : view.axisCoordinate(x, y, origin, axis); }
    public boolean visible(Vec3 projected) { return overlay.visible(projected); }
    public void occludeMesh(GuiGraphics graphics, List<Vec3[]> projectedTriangles) { overlay.occlude(graphics, projectedTriangles); }
    public boolean beginOverlay(GuiGraphics graphics, boolean xray) { return overlay.begin(graphics, xray); }
    public void overlayLine(GuiGraphics graphics, Vec3 a, Vec3 b, int color, boolean selected) { overlay.line(graphics, a, b, color, selected); }
    public void overlayPoint(GuiGraphics graphics, Vec3 p, int color, boolean selected, boolean primary, boolean pending) { overlay.point(graphics, p, color, selected, primary, pending); }
    public void overlayFace(GuiGraphics graphics, Vec3 a, Vec3 b, Vec3 c, int color) { overlay.face(graphics, a, b, c, color); }
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        ArmorEditorOverlay.register(event);
    }
    /**
     * Draws without the depth overlay, using the same 3 or 6 pixel-unit base width as the overlay
     * line.
     */
    public static void line(GuiGraphics graphics, Vec3 a, Vec3 b, int color, boolean selected) { SmoothOverlay.line(graphics, a, b, color, (selected ? 6 : 3) * SmoothOverlay.pixel()); }
    public static void point(GuiGraphics graphics, Vec3 point, int color, boolean selected, boolean primary, boolean pending, int index) {
        if (point == null) return;
        double unit = SmoothOverlay.pixel() * 1.5, r = (selected ? 8 : 6) * unit;
        SmoothOverlay.circle(graphics, point.x, point.y, r + 2 * unit, color);
        SmoothOverlay.circle(graphics, point.x, point.y, r + unit, 0xff17212a);
        SmoothOverlay.circle(graphics, point.x, point.y, r, selected ? (primary ? 0xffffffff : 0xff86e7ff) : pending ? 0xff263240 : color);
        // Labels selected points with a one-based index, placed right of and above the centre.
        if (selected) graphics.drawString(Minecraft.getInstance().font, Integer.toString(index + 1), (int) (point.x + 7), (int) (point.y - 5), 0xffffffff, false);
    }
    public static double pixel() { return SmoothOverlay.pixel(); }
    public static void arrow(GuiGraphics graphics, Vec3 start, Vec3 end, int color) {
        if (start == null || end == null) return;
        SmoothOverlay.arrow(graphics, start, end, color);
    }

    public void drawAxes(GuiGraphics graphics, Vec3 origin, int dragAxis) {
        // Handles are rebuilt from the current projection on every call and may be null, including
        // before any capture.
        EditorAxisHandles handles = view == null ? null : view.axisHandles(origin, pixel());
        if (handles != null) handles.draw(graphics, Minecraft.getInstance().font, dragAxis);
    }

    public int pickAxis(double x, double y, Vec3 origin) {
        EditorAxisHandles handles = view == null ? null : view.axisHandles(origin, pixel());
        // Returns the picked axis index, or -1 when no handle is near the cursor or no handles
        // exist.
        return handles == null ? -1 : handles.pick(x, y);
    }
}
