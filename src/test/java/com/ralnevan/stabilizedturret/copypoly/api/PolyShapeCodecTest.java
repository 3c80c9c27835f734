package com.ralnevan.stabilizedturret.copypoly.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import org.junit.jupiter.api.Test;

class PolyShapeCodecTest {
    @Test
    void shapeTextRoundTripsAndMalformedTextIsRejected() {
        PolyShape cube = PolyShape.fromGeometry(Polyhedron.CUBE);
        String text = PolyShapeCodec.toText(cube);
        assertEquals(cube, PolyShapeCodec.fromText(text));
        assertEquals(cube, PolyShapeCodec.fromText(text.replace("\n", "\r\n")));

        IllegalArgumentException trailing = assertThrows(IllegalArgumentException.class,
                () -> PolyShapeCodec.fromText(text + ","));
        assertEquals("format", trailing.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> PolyShapeCodec.fromText(text + "x".repeat(PolyShapeCodec.MAX_TEXT)));
    }
}
