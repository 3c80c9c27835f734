/*
 * Turns an imported triangle list into a closed, oriented surface over the same point list,
 * returning index triangles only. repair welds equal points to their first index, drops degenerate
 * and duplicate facets, and hands the rest to repairSurface. When that fails, it removes
 * duplicated facets of opposite winding that ray casting finds buried inside the mesh, then tries
 * once more. repairSurface runs closeSurface, which splits edges at T-junctions, inserts stray
 * vertices into the faces that contain them, then orients and validates; on failure it first
 * merges overlapping coplanar triangles with planarUnion. Failures travel as
 * IllegalArgumentException throughout.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Conservative cleanup of imported triangle meshes. */
public final class MeshRepair {
  private MeshRepair() {}

  /**
   * Floating-point 3D vector used by the point-in-triangle and ray tests; each operation returns a
   * new value.
   */
  private record V(double x, double y, double z) {
    V add(V p) {
      return new V(x + p.x, y + p.y, z + p.z);
    }

    V sub(V p) {
      return new V(x - p.x, y - p.y, z - p.z);
    }

    V mul(double n) {
      return new V(x * n, y * n, z * n);
    }

    double dot(V p) {
      return x * p.x + y * p.y + z * p.z;
    }

    V cross(V p) {
      return new V(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
    }
  }

  private static V v(Polyhedron.Point p) {
    return new V(p.x(), p.y(), p.z());
  }

  /**
   * Sorted corner indices, so the same three points give one key whatever the winding; for example
   * (3,1,2) and (2,1,3) both map to [1,2,3].
   */
  private static List<Integer> key(Polyhedron.Triangle t) {
    return Arrays.stream(t.indices()).sorted().boxed().toList();
  }

  /**
   * Canonical plane of a triangle: the plane is reversed unless its first nonzero of x, y, z is
   * positive, so both windings and all coplanar triangles give an equal key. drawable treats an
   * IllegalArgumentException from here as a triangle with no usable plane.
   */
  private static Polyhedron.Plane plane(
      List<Polyhedron.Point> points, Polyhedron.Triangle t) {
    Polyhedron.Plane p = Polyhedron.trianglePlane(
        points.get(t.a()), points.get(t.b()), points.get(t.c()));
    return p.x() >= 0 && (p.x() != 0 || p.y() >= 0)
            && (p.x() != 0 || p.y() != 0 || p.z() >= 0)
        ? p
        : p.reversed();
  }

  /**
   * False for a triangle with a repeated index after welding, or for one whose plane cannot be
   * built.
   */
  private static boolean drawable(
      List<Polyhedron.Point> points, Polyhedron.Triangle t) {
    if (t.a() == t.b() || t.b() == t.c() || t.a() == t.c()) {
      return false;
    }
    try {
      plane(points, t);
      return true;
    } catch (IllegalArgumentException collapsed) {
      return false;
    }
  }

  /** Weld duplicate points, drop duplicate facets and remove exact opposite internal shells. */
  public static List<Polyhedron.Triangle> repair(
      List<Polyhedron.Point> points, List<Polyhedron.Triangle> source) {
    // Maps each distinct point, by equals, to the first index that holds it, so weld[i] is the
    // surviving index for point i; for example points [P, Q, P] give weld [0, 1, 0].
    LinkedHashMap<Polyhedron.Point, Integer> ids = new LinkedHashMap<>();
    int[] weld = new int[points.size()];
    for (int i = 0; i < points.size(); i++) {
      final int first = i;
      weld[i] = ids.computeIfAbsent(points.get(i), p -> first);
    }

    // Groups remapped facets by their unordered corner set in first-seen order; each group keeps
    // every copy so the fallback can compare windings.
    LinkedHashMap<List<Integer>, List<Polyhedron.Triangle>> groups = new LinkedHashMap<>();
    for (Polyhedron.Triangle t : source) {
      Polyhedron.Triangle next = new Polyhedron.Triangle(
          weld[t.a()], weld[t.b()], weld[t.c()]);
      if (drawable(points, next)) {
        groups.computeIfAbsent(key(next), k -> new ArrayList<>()).add(next);
      }
    }

    // The first copy of each group stands for it; later duplicates are dropped.
    List<Polyhedron.Triangle> unique =
        groups.values().stream().map(List::getFirst).toList();
    try {
      return repairSurface(points, unique);
    } catch (IllegalArgumentException e) {
      // Drops a facet only if some copy of it has the reverse winding and its centroid is enclosed
      // on both sides, which marks an internal double wall.
      ArrayList<Polyhedron.Triangle> cleaned = new ArrayList<>();
      for (List<Polyhedron.Triangle> group : groups.values()) {
        Polyhedron.Triangle t = group.getFirst();
        // The group contains t itself, which always matches, so this is true only when another
        // copy runs the opposite way.
        boolean opposite = group.stream().anyMatch(other -> !sameDirection(t, other));
        if (opposite && internal(points, unique, t)) {
          continue;
        }
        cleaned.add(t);
      }
      // Nothing was removed, so a retry would fail the same way.
      if (cleaned.size() == unique.size()) {
        throw new IllegalArgumentException("mesh");
      }
      return repairSurface(points, cleaned);
    }
  }

  private static List<Polyhedron.Triangle> repairSurface(
      List<Polyhedron.Point> points, List<Polyhedron.Triangle> source) {
    // Sorted set of every vertex any facet touches; closeSurface scans it for T-junctions and
    // stray vertices, and it is built once so merged faces are checked against the same vertices.
    TreeSet<Integer> used = new TreeSet<>();
    for (Polyhedron.Triangle face : source) {
      for (int id : face.indices()) {
        used.add(id);
      }
    }
    try {
      return closeSurface(points, source, used);
    } catch (IllegalArgumentException unfinished) {
      // Retries after merging overlapping coplanar triangles; if merging changed nothing, the
      // original failure is rethrown.
      ArrayList<Polyhedron.Triangle> merged = planarUnion(points, source);
      if (merged.equals(source)) {
        throw unfinished;
      }
      return closeSurface(points, merged, used);
    }
  }

  private static List<Polyhedron.Triangle> closeSurface(
      List<Polyhedron.Point> points, List<Polyhedron.Triangle> source, Set<Integer> used) {
    // Keyed by unordered corners so that a sub-triangle produced from two source facets is kept
    // only once.
    LinkedHashMap<List<Integer>, Polyhedron.Triangle> split = new LinkedHashMap<>();
    for (Polyhedron.Triangle t : source) {
      ArrayList<Integer> ring = new ArrayList<>();
      int[] corners = t.indices();
      // Builds t's boundary polygon: for each edge a to b, a is followed by every used vertex
      // strictly between a and b, nearest first; b enters as the start of the next edge.
      for (int edge = 0; edge < 3; edge++) {
        int a = corners[edge];
        int b = corners[(edge + 1) % 3];
        // Keys are the values from along, which grow with distance from a, so the TreeMap yields
        // vertices in edge order; key 0 holds the edge start.
        TreeMap<Long, Integer> along = new TreeMap<>();
        along.put(0L, a);
        for (int id : used) {
          long distance = along(points.get(a), points.get(b), points.get(id));
          if (id != a && id != b && distance > 0) {
            along.put(distance, id);
          }
        }
        ring.addAll(along.values());
      }
      // Three ring entries mean no edge carried an extra vertex, so the facet is kept as is;
      // otherwise the ring is retriangulated with the split points as corners.
      List<Polyhedron.Triangle> faces = ring.size() == 3
          ? List.of(t)
          : Polyhedron.triangulatePolygon(points, ring);
      for (Polyhedron.Triangle face : faces) {
        split.putIfAbsent(key(face), face);
      }
    }
    ArrayList<Polyhedron.Triangle> result = new ArrayList<>(split.values());
    HashSet<Integer> active = new HashSet<>();
    for (Polyhedron.Triangle t : result) {
      for (int id : t.indices()) {
        active.add(id);
      }
    }
    // A used vertex that no face touches after splitting is placed in the first coplanar face
    // strictly containing it, which is split into three triangles fanned around it with the
    // original winding.
    for (int id : used) {
      if (active.contains(id)) {
        continue;
      }
      for (int i = 0; i < result.size(); i++) {
        Polyhedron.Triangle t = result.get(i);
        if (strictlyInside(points, t, points.get(id))) {
          result.set(i, new Polyhedron.Triangle(t.a(), t.b(), id));
          result.add(new Polyhedron.Triangle(t.b(), t.c(), id));
          result.add(new Polyhedron.Triangle(t.c(), t.a(), id));
          active.add(id);
          break;
        }
      }
    }

    // Any IllegalArgumentException from triangulation, orient or validate reaches the catch in
    // repairSurface.
    List<Polyhedron.Triangle> oriented = MeshGeometry.orient(points, result);
    MeshGeometry.validate(points, oriented);
    return oriented;
  }

  /**
   * Integer 2D point: a Point's tx/ty/tz with one axis removed.
   */
  private record UV(long u, long v) {}

  /**
   * Drops axis drop (0 is x, 1 is y, anything else z) and keeps the other two integer coordinates
   * in order.
   */
  private static UV project(Polyhedron.Point p, int drop) {
    return drop == 0
        ? new UV(p.ty(), p.tz())
        : drop == 1 ? new UV(p.tx(), p.tz()) : new UV(p.tx(), p.ty());
  }

  /**
   * Replaces each set of overlapping coplanar triangles with a triangulation of their union, and
   * keeps the triangles unchanged wherever the union cannot be rebuilt exactly from existing
   * vertices.
   */
  private static ArrayList<Polyhedron.Triangle> planarUnion(
      List<Polyhedron.Point> points, List<Polyhedron.Triangle> source) {
    LinkedHashMap<Polyhedron.Plane, List<Polyhedron.Triangle>> patches =
        new LinkedHashMap<>();
    for (Polyhedron.Triangle t : source) {
      // plane() canonicalises the sign, so triangles of both windings on one plane share a patch.
      patches.computeIfAbsent(plane(points, t), p -> new ArrayList<>()).add(t);
    }
    ArrayList<Polyhedron.Triangle> output = new ArrayList<>();
    for (Map.Entry<Polyhedron.Plane, List<Polyhedron.Triangle>> entry :
        patches.entrySet()) {
      List<Polyhedron.Triangle> patch = entry.getValue();
      if (patch.size() == 1) {
        output.addAll(patch);
        continue;
      }
      // Projects the patch to 2D by dropping the axis Polyhedron.dominant gives for the plane; ids
      // records which vertex index sits at each projected spot, and the first one seen wins.
      int drop = Polyhedron.dominant(entry.getKey());
      HashMap<UV, Integer> ids = new HashMap<>();
      Area area = new Area();
      boolean overlap = false;
      for (Polyhedron.Triangle t : patch) {
        for (int id : t.indices()) {
          ids.putIfAbsent(project(points.get(id), drop), id);
        }
        Area triangleArea = triangleArea(points, t, drop);
        // Overlap means the new triangle shares interior area with the union so far; triangles
        // that only touch along an edge or at a corner give an empty intersection.
        if (!overlap) {
          Area intersection = new Area(triangleArea);
          intersection.intersect(area);
          overlap = !intersection.isEmpty();
        }
        area.add(triangleArea);
      }
      // Patches without overlapping triangles are kept unchanged.
      if (!overlap) {
        output.addAll(patch);
        continue;
      }
      // Walks the union outline; every corner must name an existing vertex index, otherwise the
      // patch is left as it was.
      ArrayList<List<Integer>> loops = new ArrayList<>();
      ArrayList<Integer> ring = new ArrayList<>();
      boolean exact = true;
      double[] coordinates = new double[6];
      PathIterator iterator = area.getPathIterator(null);
      while (!iterator.isDone()) {
        int kind = iterator.currentSegment(coordinates);
        if (kind == PathIterator.SEG_CLOSE) {
          if (ring.size() >= 3) {
            loops.add(List.copyOf(ring));
          }
          ring.clear();
          iterator.next();
          continue;
        }
        if (kind != PathIterator.SEG_MOVETO && kind != PathIterator.SEG_LINETO) {
          exact = false;
          break;
        }
        // For example (3.00000002, 5) rounds to (3, 5) and passes, while (3.5, 5) fails the 1e-7
        // test.
        long u = Math.round(coordinates[0]);
        long v = Math.round(coordinates[1]);
        Integer id = ids.get(new UV(u, v));
        if (id == null || Math.abs(coordinates[0] - u) > 1e-7
            || Math.abs(coordinates[1] - v) > 1e-7) {
          exact = false;
          break;
        }
        if (kind == PathIterator.SEG_MOVETO) {
          ring.clear();
        }
        // Consecutive repeats of one index are collapsed, so a loop has no zero-length edge.
        if (ring.isEmpty() || ring.getLast() != id) {
          ring.add(id);
        }
        iterator.next();
      }
      // Rings shorter than three indices are dropped at SEG_CLOSE, so loops may be empty.
      if (!exact || loops.isEmpty()) {
        output.addAll(patch);
        continue;
      }
      List<Polyhedron.Triangle> faces = MeshOpenings.triangulateLoops(points, loops);
      Area check = new Area();
      for (Polyhedron.Triangle t : faces) {
        check.add(triangleArea(points, t, drop));
      }
      // The new faces are accepted only if they cover exactly the union, which holds when the XOR
      // of the two regions is empty.
      check.exclusiveOr(area);
      if (check.isEmpty()) {
        output.addAll(faces);
      } else {
        output.addAll(patch);
      }
    }
    return output;
  }

  private static Area triangleArea(
      List<Polyhedron.Point> points, Polyhedron.Triangle triangle, int drop) {
    UV a = project(points.get(triangle.a()), drop);
    UV b = project(points.get(triangle.b()), drop);
    UV c = project(points.get(triangle.c()), drop);
    Path2D.Double path = new Path2D.Double();
    path.moveTo(a.u, a.v);
    path.lineTo(b.u, b.v);
    path.lineTo(c.u, c.v);
    path.closePath();
    return new Area(path);
  }

  /**
   * True only for a point on t's plane that lies strictly on the inner side of all three edges; a
   * point on an edge or corner fails the 1e-12 margin.
   */
  private static boolean strictlyInside(
      List<Polyhedron.Point> points, Polyhedron.Triangle t, Polyhedron.Point point) {
    if (plane(points, t).side(point) != 0) {
      return false;
    }
    V a = v(points.get(t.a()));
    V b = v(points.get(t.b()));
    V c = v(points.get(t.c()));
    V p = v(point);
    V n = b.sub(a).cross(c.sub(a));
    return b.sub(a).cross(p.sub(a)).dot(n) > 1e-12
        && c.sub(b).cross(p.sub(b)).dot(n) > 1e-12
        && a.sub(c).cross(p.sub(c)).dot(n) > 1e-12;
  }

  /**
   * Tests for the same cyclic order by finding a's first corner in b and checking that b's next
   * corner is a's second. For example (1,2,3) vs (2,3,1) is true and (1,2,3) vs (1,3,2) is false.
   */
  private static boolean sameDirection(Polyhedron.Triangle a, Polyhedron.Triangle b) {
    int[] x = a.indices();
    int[] y = b.indices();
    for (int i = 0; i < 3; i++) {
      if (y[i] == x[0]) {
        return y[(i + 1) % 3] == x[1];
      }
    }
    return false;
  }

  /**
   * Returns the dot product of p-a with b-a when p is exactly collinear in integer coordinates and
   * strictly between a and b, else -1. For example a=(0,0,0), b=(4,0,0), p=(1,0,0) gives 4, while
   * p=b gives 16, not below the squared length 16, so it returns -1.
   */
  private static long along(
      Polyhedron.Point a, Polyhedron.Point b, Polyhedron.Point p) {
    long x = b.tx() - a.tx();
    long y = b.ty() - a.ty();
    long z = b.tz() - a.tz();
    long u = p.tx() - a.tx();
    long v = p.ty() - a.ty();
    long w = p.tz() - a.tz();
    if (y * w - z * v != 0 || z * u - x * w != 0 || x * v - y * u != 0) {
      return -1;
    }
    long dot = x * u + y * v + z * w;
    long length = x * x + y * y + z * z;
    return dot > 0 && dot < length ? dot : -1;
  }

  private static boolean internal(
      List<Polyhedron.Point> points,
      List<Polyhedron.Triangle> faces,
      Polyhedron.Triangle triangle) {
    V a = v(points.get(triangle.a()));
    V b = v(points.get(triangle.b()));
    V c = v(points.get(triangle.c()));
    V n = b.sub(a).cross(c.sub(a));
    // Scales the normal to length 1e-4 so the probes sit just off the face.
    n = n.mul(1e-4 / Math.sqrt(n.dot(n)));
    // Offset the centroid to both sides of the face; it is internal only if
    // both offset points lie inside the mesh.
    V center = a.add(b).add(c).mul(1.0 / 3.0);
    // Faces on this triangle's plane are skipped by the rays, so the triangle, its duplicates and
    // its coplanar neighbours never count as crossings for probes this close.
    Polyhedron.Plane ignored = plane(points, triangle);
    return inside(points, faces, center.add(n), ignored)
        && inside(points, faces, center.sub(n), ignored);
  }

  /**
   * Parity test along three fixed skew directions: a ray votes inside when it crosses an odd
   * number of distinct faces ahead of origin, and two votes of three decide, so one stray ray
   * cannot flip the result.
   */
  private static boolean inside(
      List<Polyhedron.Point> points,
      List<Polyhedron.Triangle> faces,
      V origin,
      Polyhedron.Plane ignored) {
    int votes = 0;
    for (V direction : List.of(
        new V(1.00, 0.371, 0.529), new V(0.233, 1.00, 0.617), new V(0.417, 0.329, 1.00))) {
      TreeSet<Double> hits = new TreeSet<>();
      for (Polyhedron.Triangle face : faces) {
        if (plane(points, face).equals(ignored)) {
          continue;
        }
        V a = v(points.get(face.a()));
        V e1 = v(points.get(face.b())).sub(a);
        V e2 = v(points.get(face.c())).sub(a);
        // Möller–Trumbore test: det near zero means the ray is parallel to the face, u and w are
        // barycentric coordinates with 1e-9 slack so hits on shared edges still count, and
        // distance is the ray parameter.
        V p = direction.cross(e2);
        double det = e1.dot(p);
        if (Math.abs(det) < 1e-12) {
          continue;
        }
        V from = origin.sub(a);
        double u = from.dot(p) / det;
        if (u < -1e-9 || u > 1 + 1e-9) {
          continue;
        }
        V q = from.cross(e1);
        double w = direction.dot(q) / det;
        if (w < -1e-9 || u + w > 1 + 1e-9) {
          continue;
        }
        double distance = e2.dot(q) / det;
        // Only hits ahead of the origin count; a hit within 1e-8 of one already recorded, such as
        // one crossing seen through two faces sharing an edge, is counted once.
        if (distance > 1e-8) {
          Double near = hits.floor(distance + 1e-8);
          if (near == null || Math.abs(near - distance) > 1e-8) {
            hits.add(distance);
          }
        }
      }
      if (hits.size() % 2 == 1) {
        votes++;
      }
    }
    return votes >= 2;
  }
}
