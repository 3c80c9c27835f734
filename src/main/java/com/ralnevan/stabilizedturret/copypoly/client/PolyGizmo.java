/*
 * Keeps the editor's vertex selection and drives axis-handle drags on it. The selection holds list
 * indices in insertion order, with selected as the primary one. clickAxes starts a drag from the
 * centroid of the selected points and snapshots those points together with the starting axis
 * parameter. dragSelection then moves that snapshot by the change in parameter until release.
 * Every select, remove or clear call releases a running drag first.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;
import com.ralnevan.stabilizedturret.copypoly.geometry.VertexEditing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

final class PolyGizmo {
    /**
     * Primary selected index, or -1; drag reports this index's moved point.
     */
    int selected = -1;
    private final Set<Integer> selection = new LinkedHashSet<>();
    private int dragAxis = -1;
    /**
     * Points as they were when the drag began; each drag step moves these rather than the live
     * points, so offsets don't accumulate.
     */
    private Map<Integer, Polyhedron.Point> startPoints = Map.of();
    private Vec3 startOrigin;
    /**
     * Axis parameter at the click; drags move by the difference from it.
     */
    private double startParameter;
    private AxisCoordinate coordinate;
    private final ShapeBounds bounds;

    PolyGizmo() { this(ShapeBounds.BLOCK); }
    PolyGizmo(ShapeBounds bounds) { this.bounds = bounds; }
    /**
     * Divides each coordinate by 16 to get the Vec3 used for projection and drawing.
     */
    static Vec3 position(Polyhedron.Point p) { return new Vec3(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0); }
    static Vec3 axis(int axis) {
        // 0 gives x, 1 gives y, and any other value z.
        return axis == 0 ? new Vec3(1, 0, 0) : axis == 1 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
    }
    boolean dragging() { return dragAxis >= 0; }
    void release() { dragAxis = -1; coordinate = null; startPoints = Map.of(); }
    void clearSelection() { selection.clear(); selected = -1; release(); }
    boolean isSelected(int index) { return selection.contains(index); }
    int selectedCount() { return selection.size(); }
    /**
     * Sorted ascending, whereas selectionOrder keeps insertion order.
     */
    List<Integer> selectedIndices() { return selection.stream().sorted().toList(); }
    /** Selected indices in the order they were added. */
    List<Integer> selectionOrder() { return List.copyOf(selection); }

    static int pickVertex(double x, double y, List<Polyhedron.Point> points, Function<Vec3, Vec3> project, int exclude) {
        return pickVertex(x, y, points, project, exclude, 8);
    }

    static int pickVertex(double x, double y, List<Polyhedron.Point> points, Function<Vec3, Vec3> project,
            int exclude, double radius) {
        return pickVertex(x, y, points, project, exclude, radius, p -> true);
    }

    static int pickVertex(double x, double y, List<Polyhedron.Point> points, Function<Vec3, Vec3> project,
            int exclude, double radius, Predicate<Vec3> visible) {
        // Distances stay squared, so best starts at radius squared and a point exactly on the
        // radius still counts.
        int closest = -1; double best = radius * radius, depth = Double.POSITIVE_INFINITY;
        for (int i = 0; i < points.size(); i++) {
            if (i == exclude) continue;
            Vec3 p = project.apply(position(points.get(i))); if (p == null) continue;
            double d = square(p.x - x) + square(p.y - y);
            // Squared distances within 1 of the best are ties won by the smaller projected z;
            // visible is tested last, only for points that would win.
            if (d <= radius * radius && (d < best - 1 || d <= best + 1 && p.z < depth)
                    && visible.test(p)) { closest = i; best = d; depth = p.z; }
        }
        return closest;
    }

    void replaceSelection(Collection<Integer> indices) {
        clearSelection();
        // The last index given becomes the primary; an empty collection leaves -1.
        for (int index : indices) { selection.add(index); selected = index; }
    }
    void select(int index, boolean multiple) {
        release();
        // With multiple set, clicking a selected index toggles it off, and if it was the primary,
        // the earliest remaining index takes over.
        if (multiple && selection.contains(index)) {
            selection.remove(index);
            if (selected == index) selected = selection.isEmpty() ? -1 : selection.iterator().next();
        } else {
            if (!multiple) selection.clear();
            selection.add(index); selected = index;
        }
    }
    void removePoint(int index) {
        release(); Set<Integer> shifted = new LinkedHashSet<>();
        // Indices above the removed one shift down to match the shorter list: removing 5 from {2,
        // 5, 7} leaves {2, 6}, and a primary of 7 becomes 6.
        for (int value : selection) if (value != index) shifted.add(value > index ? value - 1 : value);
        selection.clear(); selection.addAll(shifted);
        selected = selected == index ? -1 : selected > index ? selected - 1 : selected;
        if (selected < 0 && !selection.isEmpty()) selected = selection.iterator().next();
    }
    private Vec3 origin(List<Polyhedron.Point> points) {
        Vec3 center = Vec3.ZERO; int count = 0;
        // Out-of-range indices are ignored, and an empty or stale selection yields null, so no
        // handles are drawn or clicked.
        for (int index : selection) if (index >= 0 && index < points.size()) { center = center.add(position(points.get(index))); count++; }
        return count == 0 ? null : center.scale(1.0 / count);
    }
    boolean clickAxes(double x, double y, List<Polyhedron.Point> points, Function<Vec3, EditorAxisHandles> layout,
            AxisCoordinate mapper) {
        Vec3 origin = origin(points); if (origin == null) return false;
        EditorAxisHandles handles = layout.apply(origin);
        int hit = handles == null ? -1 : handles.pick(x, y); if (hit < 0) return false;
        // A non-finite parameter aborts before any drag state changes.
        double parameter = mapper.at(x, y, origin, hit); if (!Double.isFinite(parameter)) return false;
        dragAxis = hit; startOrigin = origin; coordinate = mapper; startParameter = parameter;
        Map<Integer, Polyhedron.Point> snapshot = new LinkedHashMap<>();
        // Only in-range selected points are captured, so only they move during the drag.
        for (int index : selection) if (index >= 0 && index < points.size()) snapshot.put(index, points.get(index));
        startPoints = snapshot;
        return true;
    }
    Polyhedron.Point drag(double x, double y, boolean fine) {
        // Null when no drag is running or the primary index was not captured.
        return dragSelection(x, y, fine).get(selected);
    }

    /** Moves all points captured for the current gizmo drag. */
    Map<Integer, Polyhedron.Point> dragSelection(double x, double y, boolean fine) {
        if (!dragging()) return Map.of();
        // Measured against startOrigin, not the current centroid, so the axis frame stays fixed
        // while points move.
        double parameter = coordinate.at(x, y, startOrigin, dragAxis);
        if (!Double.isFinite(parameter)) return Map.of();
        // The captured points go to VertexEditing.translate as one list, along with the parameter
        // change, fine and bounds; results are matched back by position, so the returned list must
        // keep the input order.
        List<Polyhedron.Point> moved = VertexEditing.translate(List.copyOf(startPoints.values()), dragAxis,
                parameter - startParameter, fine, bounds);
        Map<Integer, Polyhedron.Point> result = new LinkedHashMap<>(); int i = 0;
        for (int index : startPoints.keySet()) result.put(index, moved.get(i++));
        return result;
    }
    void drawAxes(GuiGraphics graphics, Font font, List<Polyhedron.Point> points,
            Function<Vec3, EditorAxisHandles> layout) {
        Vec3 origin = origin(points); if (origin == null) return;
        EditorAxisHandles handles = layout.apply(origin);
        if (handles != null) handles.draw(graphics, font, dragAxis);
    }
    static void line(GuiGraphics g, Vec3 a, Vec3 b, int color, int thickness) {
        // Thickness is scaled by three overlay pixels.
        SmoothOverlay.line(g, a, b, color, 3 * thickness * SmoothOverlay.pixel());
    }
    private static double square(double n) { return n * n; }
    @FunctionalInterface interface AxisCoordinate { double at(double x, double y, Vec3 origin, int axis); }
}
