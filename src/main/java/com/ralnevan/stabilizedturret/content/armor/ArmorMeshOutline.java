/*
 * Turns an ArmorMesh's face edges into outline lines. Each edge is keyed by the infinite line it
 * lies on, as quantized slopes and intercepts along its dominant axis, so collinear edges from
 * different faces share a bucket. Each bucket is swept along that axis while counting how many
 * edges and which face normals cover each stretch. Stretches covered once, or by faces with
 * differing normals, are joined into lines.
 */
package com.ralnevan.stabilizedturret.content.armor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Builds outline segments from mesh edges: collinear edges are merged, and a span
 * is kept where only one edge covers it or where faces with different normals meet.
 */
public final class ArmorMeshOutline {
    /**
     * Both the grouping tolerance for sweep events and the quantize step.
     */
    private static final double EPS = 1.0e-8;

    public record Line(Vec3 a, Vec3 b) {}

    /**
     * Face normal rounded to multiples of EPS, so nearly equal normals count as one.
     */
    private record Normal(long x, long y, long z) {
        Normal(Vec3 n) { this(quantize(n.x), quantize(n.y), quantize(n.z)); }
    }
    private record Key(int axis, long slopeA, long slopeB, long interceptA, long interceptB) {}
    private record Event(double at, Vec3 point, Normal normal, int change) {}

    public static List<Line> build(ArmorMesh mesh) {
        LinkedHashMap<Key, List<Event>> projected = new LinkedHashMap<>();
        for (ArmorMesh.Face face : mesh.faces()) {
            Normal normal = new Normal(face.normal());
            for (int i = 0; i < face.vertices().size(); i++) {
                Vec3 a = face.vertices().get(i), b = face.vertices().get((i + 1) % face.vertices().size()), d = b.subtract(a);
                double length = Math.max(Math.abs(d.x), Math.max(Math.abs(d.y), Math.abs(d.z)));
                // Picks the first axis within 1e-8 (relative) of the largest component, so a tie
                // such as (1, 1, 0) chooses X, and d and -d pick the same axis.
                int axis = Math.abs(d.x) >= length * 0.99999999 ? 0 : Math.abs(d.y) >= length * 0.99999999 ? 1 : 2;
                double ad = coord(d, axis);
                if (Math.abs(ad) < EPS) continue;
                int u = (axis + 1) % 3, v = (axis + 2) % 3;
                // The line becomes u = slopeU * t + interceptU with t along axis; an edge from
                // (0,0,0) to (1,0.5,0) gets axis X, slopeU 0.5 for Y and intercepts 0.
                double slopeU = coord(d, u) / ad, slopeV = coord(d, v) / ad;
                Key key = new Key(axis, quantize(slopeU), quantize(slopeV),
                    quantize(coord(a, u) - slopeU * coord(a, axis)), quantize(coord(a, v) - slopeV * coord(a, axis)));
                List<Event> events = projected.computeIfAbsent(key, ignored -> new ArrayList<>());
                // Edges are turned toward increasing axis coordinate, so a shared edge listed in
                // opposite directions by its two faces yields matching events.
                if (ad < 0) { Vec3 swap = a; a = b; b = swap; }
                events.add(new Event(coord(a, axis), a, normal, 1));
                events.add(new Event(coord(b, axis), b, normal, -1));
            }
        }
        ArrayList<Line> result = new ArrayList<>();
        for (List<Event> events : projected.values()) {
            events.sort(Comparator.comparingDouble(Event::at));
            HashMap<Normal, Integer> active = new HashMap<>();
            int coverage = 0;
            Vec3 start = null, end = null;
            for (int i = 0; i < events.size(); ) {
                Event event = events.get(i);
                // Events within EPS of the group's first are applied together; active counts edges
                // per normal and drops a normal whose count returns to zero.
                do {
                    Event next = events.get(i++);
                    coverage += next.change;
                    active.compute(next.normal, (ignored, old) -> {
                        int value = (old == null ? 0 : old) + next.change;
                        return value == 0 ? null : value;
                    });
                } while (i < events.size() && events.get(i).at - event.at < EPS);
                // A cube edge has two normals and is kept; the diagonal shared by two coplanar
                // triangles has coverage 2 with one normal and is dropped. After the last group
                // there is no next event, so any open line is closed.
                boolean silhouette = i < events.size() && (coverage == 1 || active.size() > 1);
                if (silhouette) {
                    if (start == null) start = event.point;
                    // Adjacent kept stretches extend the same line, so collinear edges merge into
                    // one segment.
                    end = events.get(i).point;
                } else if (start != null) {
                    result.add(new Line(start, end));
                    start = null;
                }
            }
        }
        return List.copyOf(result);
    }

    private static long quantize(double value) { return Math.round(value / EPS); }
    private static double coord(Vec3 vec, int axis) { return axis == 0 ? vec.x : axis == 1 ? vec.y : vec.z; }
    private ArmorMeshOutline() {}
}
