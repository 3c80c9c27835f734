/*
 * Tests PolyShapeCodec: a cube's shape text reads back as an equal shape, also with CRLF line
 * endings, while a trailing comma or over-long text is rejected, and pasted points may have spaces
 * inside their parentheses.
 */
package com.ralnevan.stabilizedturret.copypoly.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.List;

import org.junit.jupiter.api.Test;

class PolyShapeCodecTest {
    @Test
    void shapeTextRoundTripsAndMalformedTextIsRejected() {
        PolyShape cube = PolyShape.fromGeometry(Polyhedron.CUBE);
        String text = PolyShapeCodec.toText(cube);
        assertEquals(cube, PolyShapeCodec.fromText(text));
        // Swapping each "\n" for "\r\n" checks that Windows line endings parse to the same shape.
        assertEquals(cube, PolyShapeCodec.fromText(text.replace("\n", "\r\n")));

        IllegalArgumentException trailing = assertThrows(IllegalArgumentException.class,
                () -> PolyShapeCodec.fromText(text + ","));
        assertEquals("format", trailing.getMessage());
        // Appending MAX_TEXT characters puts the input past the limit whatever the cube text's own
        // length.
        assertThrows(IllegalArgumentException.class,
                () -> PolyShapeCodec.fromText(text + "x".repeat(PolyShapeCodec.MAX_TEXT)));
    }

    @Test
    void pastedPointsMayBePaddedInsideTheirParentheses() {
        PolyShape pasted = PolyShapeCodec.readVertices("( 0, 0, 0 )\n( 16, 8, 4 )");
        assertEquals(List.of(new Polyhedron.Point(0, 0, 0), new Polyhedron.Point(16, 8, 4)),
                pasted.vertices().stream().map(PolyShape.Vertex::position).toList());
    }
}
