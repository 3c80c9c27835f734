/*
 * Tracks a mouse drag rectangle in screen coordinates. begin records the press, and drag moves the
 * far corner and marks the marquee active once it has travelled at least the threshold from the
 * start. find projects each point and returns the indices that fall inside the rectangle and the
 * canvas. Until the drag activates, find returns an empty list, so a plain click selects nothing.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Screen-space drag selection over canvas vertices. It owns no canvas geometry. */
final class VertexMarquee {
    private boolean pending, active;
    private double startX, startY, endX, endY;

    void begin(double x, double y) {
        pending = true;
        active = false;
        startX = endX = x;
        startY = endY = y;
    }

    void drag(double x, double y, double threshold) {
        if (!pending) return;
        endX = x;
        endY = y;
        // Active latches: moving back within the threshold does not clear it.
        active |= Math.hypot(endX - startX, endY - startY) >= threshold;
    }

    boolean pending() { return pending; }
    boolean active() { return active; }
    void cancel() { pending = active = false; }
    double minX() { return Math.min(startX, endX); }
    double maxX() { return Math.max(startX, endX); }
    double minY() { return Math.min(startY, endY); }
    double maxY() { return Math.max(startY, endY); }

    List<Integer> find(List<Polyhedron.Point> points, Function<Vec3, Vec3> project, Predicate<Vec3> inCanvas) {
        List<Integer> result = new ArrayList<>();
        if (!active) return result;
        for (int i = 0; i < points.size(); i++) {
            Vec3 p = project.apply(PolyGizmo.position(points.get(i)));
            // Points the projection maps to null are skipped. The rectangle bounds are inclusive.
            if (p != null && inCanvas.test(p) && p.x >= minX() && p.x <= maxX() && p.y >= minY() && p.y <= maxY()) result.add(i);
        }
        return result;
    }
}
