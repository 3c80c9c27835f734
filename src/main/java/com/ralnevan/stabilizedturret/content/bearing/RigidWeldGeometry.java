/*
 * Carries an anchor point and an axis from a source body to every body reachable through rigid
 * weld links, expressing them in each body's own frame. A breadth-first walk crosses links in
 * either direction, using the link's two frames to rotate values and its two anchors to shift
 * them. The first path that reaches a body fixes its geometry.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class RigidWeldGeometry {
    record Link<K>(K parent, K child, Vector3d parentAnchor, Vector3d childAnchor,
                   Quaterniond parentFrame, Quaterniond childFrame) {}

    record Geometry(Vector3d anchor, Vector3d axis) {}

    static <K> Map<K, Geometry> from(K source, Vector3d sourceAnchor, Vector3d sourceAxis,
                                     List<Link<K>> links) {
        Map<K, Geometry> geometry = new HashMap<>();
        // A null source yields an empty map.
        if (source == null) return geometry;
        geometry.put(source, new Geometry(new Vector3d(sourceAnchor), new Vector3d(sourceAxis)));
        ArrayDeque<K> pending = new ArrayDeque<>();
        pending.add(source);
        while (!pending.isEmpty()) {
            K current = pending.removeFirst();
            Geometry currentGeometry = geometry.get(current);
            // Every dequeued body scans the whole link list, matching it as child or as parent.
            for (Link<K> link : links) {
                K neighbor;
                Vector3d fromAnchor;
                Vector3d toAnchor;
                boolean outward;
                if (link.child.equals(current)) {
                    neighbor = link.parent;
                    fromAnchor = link.childAnchor;
                    toAnchor = link.parentAnchor;
                    outward = false;
                } else if (link.parent.equals(current)) {
                    neighbor = link.child;
                    fromAnchor = link.parentAnchor;
                    toAnchor = link.childAnchor;
                    outward = true;
                } else continue;
                // Bodies already placed are skipped, so a second path through a loop is never
                // compared with the first.
                if (geometry.containsKey(neighbor)) continue;

                // Parent frame times the conjugate of the child frame is the rotation used when
                // walking from child to parent; walking outward uses its conjugate instead.
                Quaterniond rotation = new Quaterniond(link.parentFrame)
                        .mul(new Quaterniond(link.childFrame).conjugate());
                if (outward) rotation.conjugate();
                // The current anchor is taken relative to this link's anchor on the current side,
                // rotated, then shifted by the anchor on the neighbour side. Example: anchor
                // (2,0,0), from-anchor (1,0,0), identity rotation, to-anchor (0,3,0) gives
                // (1,3,0).
                Vector3d position = new Vector3d(currentGeometry.anchor).sub(fromAnchor);
                rotation.transform(position);
                position.add(toAnchor);
                Vector3d axis = rotation.transform(new Vector3d(currentGeometry.axis));
                geometry.put(neighbor, new Geometry(position, axis));
                // Past 64 bodies, fall back to the source geometry alone.
                if (geometry.size() > 64) {
                    return Map.of(source, new Geometry(new Vector3d(sourceAnchor), new Vector3d(sourceAxis)));
                }
                pending.addLast(neighbor);
            }
        }
        return geometry;
    }
}
