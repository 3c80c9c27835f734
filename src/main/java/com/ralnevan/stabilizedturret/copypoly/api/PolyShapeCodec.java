/*
 * Converts PolyShape values to and from clipboard text. Full documents and vertex selections share
 * one encoding: a header line followed by the shape's packed integers, joined by commas. Pasted
 * text may also be a mesh in PolyShapeText's format or plain coordinate lines. copyVertices emits
 * either a selection or coordinate lines, and readVertices accepts both, so a copied selection can
 * be pasted back. Every text path is capped at MAX_TEXT characters.
 */
package com.ralnevan.stabilizedturret.copypoly.api;

import com.ralnevan.stabilizedturret.copypoly.geometry.PolyShapeText;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;
import com.ralnevan.stabilizedturret.copypoly.geometry.VertexEditing;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PolyShapeCodec {

    private static final String DOCUMENT = "CopyPolyGraph 1\n";
    private static final String SELECTION = "CopyPolyVertices 1\n";
    /**
     * Character limit applied to stripped input before any parsing.
     */
    public static final int MAX_TEXT = 196_608;

    /**
     * Joins with bare commas, with no spaces; packed data [3, 1, 2] becomes "3,1,2".
     */
    private static String data(PolyShape shape) {
        return String.join(",", Arrays.stream(shape.packed()).mapToObj(Integer::toString).toList());
    }

    public static String toText(PolyShape shape) {
        return DOCUMENT + data(shape);
    }

    /**
     * Callers pass text that already starts with prefix, so removing prefix.length() characters
     * leaves only the number list.
     */
    private static PolyShape packed(String text, String prefix, ShapeBounds bounds) {
        if (text.length() > MAX_TEXT) {
            throw new IllegalArgumentException("count");
        }
        // The limit of -1 keeps trailing empty fields, so "1,2," yields three parts and the empty
        // one fails parsing as "format" instead of being silently dropped.
        String[] parts = text.substring(prefix.length()).strip().split(",", -1);
        // The part count is checked against the bounds-dependent maximum before the array is
        // allocated, so oversized input is rejected without parsing.
        if (parts.length > PolyShape.maxPacked(bounds)) {
            throw new IllegalArgumentException("graph");
        }
        int[] data = new int[parts.length];
        try {
            for (int index = 0; index < parts.length; index++) {
                data[index] = Integer.parseInt(parts[index].strip());
            }
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException("format");
        }
        return PolyShape.fromPacked(data, bounds);
    }

    public static PolyShape fromText(String text) {
        return fromText(text, ShapeBounds.BLOCK);
    }

    public static PolyShape fromText(String text, ShapeBounds bounds) {
        // Converting CRLF to LF lets Windows pastes match the headers, which end in "\n".
        text = text.replace("\r\n", "\n").strip();
        if (text.startsWith(DOCUMENT)) {
            return packed(text, DOCUMENT, bounds);
        }
        if (text.startsWith("CopyPolyMesh 1\n")) {
            Polyhedron geometry = PolyShapeText.read(text, bounds, true);
            // Closed meshes are used directly; open ones are converted with editableMesh.
            return geometry.closed() ? PolyShape.fromGeometry(geometry)
                    : PolyShape.fromGeometry(geometry).editableMesh();
        }
        // Text with no recognised header goes to readVertices, which also accepts the selection
        // header.
        return readVertices(text, bounds);
    }

    public static String copyVertices(PolyShape shape, Collection<Integer> selected) {
        // A set gives fast membership tests and collapses duplicate ids; ids that are not in the
        // shape match no vertex.
        Set<Integer> wanted = new HashSet<>(selected);
        List<PolyShape.Vertex> vertices = shape.vertices().stream()
                .filter(vertex -> wanted.contains(vertex.id()))
                .toList();
        if (vertices.isEmpty()) {
            throw new IllegalArgumentException("no_selection");
        }
        boolean internalLinks = shape.connections().stream()
                .anyMatch(connection -> wanted.contains(connection.source())
                        && wanted.contains(connection.target()));
        // Plain normal vertices without links between them copy as coordinate lines.
        if (vertices.stream().allMatch(vertex -> vertex.type() == VertexType.NORMAL)
                && !internalLinks) {
            // Output follows the shape's vertex order, one "x, y, z" line per vertex.
            return String.join("\n", vertices.stream()
                    .map(vertex -> VertexEditing.format(vertex.position().x())
                            + ", " + VertexEditing.format(vertex.position().y())
                            + ", " + VertexEditing.format(vertex.position().z()))
                    .toList());
        }
        PolyShape.Builder builder = PolyShape.builder(shape.bounds());
        // With an empty face list, the copy carries only vertices and guides.
        builder.meshFaces(List.of());
        // Maps each old vertex id to the new id returned by addVertex, so connections can be
        // re-pointed.
        Map<Integer, Integer> ids = new HashMap<>();
        for (PolyShape.Vertex vertex : vertices) {
            ids.put(vertex.id(), builder.addVertex(vertex.type(), vertex.position()));
        }
        // Only links with both ends selected survive; selecting 4 and 9 keeps 4→9 but drops 9→12.
        for (PolyShape.Connection connection : shape.connections()) {
            if (ids.containsKey(connection.source()) && ids.containsKey(connection.target())) {
                builder.guide(ids.get(connection.source()), ids.get(connection.target()));
            }
        }
        return SELECTION + data(builder.build());
    }

    public static PolyShape readVertices(String text) {
        return readVertices(text, ShapeBounds.BLOCK);
    }

    public static PolyShape readVertices(String text, ShapeBounds bounds) {
        text = text.replace("\r\n", "\n").strip();
        // Checked here as well because readVertices is public and may be called directly.
        if (text.length() > MAX_TEXT) {
            throw new IllegalArgumentException("paste_limit");
        }
        if (text.startsWith(SELECTION)) {
            return packed(text, SELECTION, bounds);
        }
        // Input without a recognised header is parsed as coordinates within bounds; an empty
        // result is treated as a format error.
        List<Polyhedron.Point> points = Polyhedron.parse(text, bounds);
        if (points.isEmpty()) {
            throw new IllegalArgumentException("format");
        }
        PolyShape.Builder builder = PolyShape.builder(bounds);
        for (Polyhedron.Point point : points) {
            // Each parsed point becomes a NORMAL vertex, added in input order.
            builder.addVertex(VertexType.NORMAL, point);
        }
        return builder.build();
    }

    private PolyShapeCodec() {}
}
