/*
 * Converts shapes to and from clipboard text: write emits one "x, y, z" line per point and, for
 * freeform shapes, a header plus a Faces section of index triples. read accepts either form, and
 * header text goes through mesh building, falling back to a surface only when drafts are allowed.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.util.ArrayList;
import java.util.List;

/** Text clipboard form for freeform topology. Non-freeform shapes are written as bare vertices. */
public final class PolyShapeText {
  /**
   * Upper bound on raw input characters, checked before any normalisation.
   */
  public static final int MAX_LENGTH = 65_536;
  private static final String HEADER = "CopyPolyMesh 1\n";
  private static final String FACES = "\nFaces\n";

  public static String write(Polyhedron shape) {
    String coordinates = String.join("\n", shape.points().stream()
        .map(p -> VertexEditing.format(p.x()) + ", " + VertexEditing.format(p.y())
            + ", " + VertexEditing.format(p.z()))
        .toList());
    return shape.freeform()
        ? HEADER + coordinates + FACES + String.join("\n", shape.triangles().stream()
            .map(t -> t.a() + ", " + t.b() + ", " + t.c()).toList())
        : coordinates;
  }

  public static Polyhedron read(String text) {
    return read(text, ShapeBounds.BLOCK);
  }

  public static Polyhedron read(String text, ShapeBounds bounds) {
    return read(text, bounds, false);
  }

  public static Polyhedron read(String text, ShapeBounds bounds, boolean allowDraft) {
    if (text.length() > MAX_LENGTH) {
      throw new IllegalArgumentException("count");
    }
    // CRLF becomes LF and surrounding whitespace is stripped before the header test; the header's
    // own newline must still follow it.
    text = text.replace("\r\n", "\n").strip();
    if (!text.startsWith(HEADER)) {
      return Polyhedron.of(Polyhedron.parse(text, bounds), bounds);
    }
    // The -1 limit keeps trailing empty parts, so anything other than exactly one Faces separator
    // is a format error.
    String[] parts = text.substring(HEADER.length()).split(FACES, -1);
    if (parts.length != 2) {
      throw new IllegalArgumentException("format");
    }
    List<Polyhedron.Point> points = Polyhedron.parse(parts[0], bounds);
    List<Polyhedron.Triangle> triangles = new ArrayList<>();
    for (String line : parts[1].split("\n")) {
      // Indices may be separated by whitespace, ASCII commas or full-width commas; an empty faces
      // section splits to one empty token and fails the count check.
      String[] xyz = line.strip().split("[\\s,，]+");
      if (xyz.length != 3) {
        throw new IllegalArgumentException("format");
      }
      try {
        triangles.add(new Polyhedron.Triangle(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]),
            Integer.parseInt(xyz[2])));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("format");
      }
      // Checked after each line is added, so an oversized face list fails as soon as it passes the
      // limit.
      if (triangles.size() > bounds.maxTriangles()) {
        throw new IllegalArgumentException("mesh");
      }
    }
    try {
      return Polyhedron.mesh(points, triangles, bounds);
    } catch (IllegalArgumentException unfinished) {
      if (!allowDraft) throw unfinished;
      return Polyhedron.surface(points, triangles, bounds);
    }
  }

  private PolyShapeText() {}
}
