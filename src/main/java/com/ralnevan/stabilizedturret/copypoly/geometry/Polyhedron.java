/*
 * Builds and caches shapes from points whose coordinates are snapped to thousandths, either as a
 * convex hull or as a triangle mesh, and turns them into faces, outline edges, collision boxes and
 * compact integer encodings. Static factories such as of, mesh, surface and uncheckedMesh check
 * counts and ranges against a ShapeBounds, look up an access-ordered cache, and otherwise run one
 * of two constructors. The hull constructor finds face planes exhaustively or through
 * IncrementalHull, while the mesh constructor takes its faces from MeshGeometry. Planes use
 * integer normals over thousandth ticks so side tests stay exact. Instances do not change apart
 * from lazily filled edge, box and collision-face lists.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

public final class Polyhedron {
  public static final int MAX_POINTS = 256;
  public static final int MAX_BOXES = 64;
  public static final int MAX_TRIANGLES = 1344;
  private static final int EXHAUSTIVE_HULL_LIMIT = 64;
  public static final int PIXEL_SCALE = 1000;
  public static final int MAX_PACKED_POINTS = 769;
  private static final int PRECISE_POINTS = -1;

  /**
   * Point in block units whose coordinates are snapped to thousandths, so equality, hashing and
   * the TreeSet ordering used by of can compare doubles exactly.
   */
  public static final class Point implements Comparable<Point> {
    private final double x;
    private final double y;
    private final double z;

    /**
     * Checks the coordinates against ShapeBounds.BLOCK; inBounds applies the same checks against
     * other bounds.
     */
    public Point(double x, double y, double z) {
      this(x, y, z, ShapeBounds.BLOCK);
    }

    static Point inBounds(double x, double y, double z, ShapeBounds bounds) {
      return new Point(x, y, z, bounds);
    }

    private Point(double x, double y, double z, ShapeBounds bounds) {
      this.x = coordinate(x, bounds.x());
      this.y = coordinate(y, bounds.y());
      this.z = coordinate(z, bounds.z());
    }

    /**
     * Accepts a value only if it is finite, between 0 and the axis extent inclusive, and within
     * 1e-7 of a whole number of thousandths, then returns it rounded to that thousandth. For
     * example 2.5 gives 2500 ticks and passes, while 0.0005 gives 0.5 ticks and throws "range".
     */
    private static double coordinate(double value, int extent) {
      double ticks = value * PIXEL_SCALE;
      if (!Double.isFinite(value)
          || value < 0.0D
          || value > extent
          || Math.abs(ticks - Math.rint(ticks)) > 1.0E-7D) {
        throw new IllegalArgumentException("range");
      }
      return Math.round(ticks) / (double) PIXEL_SCALE;
    }

    public double x() {
      return x;
    }

    public double y() {
      return y;
    }

    public double z() {
      return z;
    }

    /**
     * Integer thousandth ticks; planes, the sorting in polygon and the precise packed format all
     * work on these instead of the doubles.
     */
    public int tx() {
      return (int) Math.round(x * PIXEL_SCALE);
    }

    public int ty() {
      return (int) Math.round(y * PIXEL_SCALE);
    }

    public int tz() {
      return (int) Math.round(z * PIXEL_SCALE);
    }

    /**
     * True when every axis is at most 16 and a multiple of 0.1, meaning the tick count divides by
     * 100; that is what the tenths layout in packed can hold, since 16.0 is 160 tenths and fits 8
     * bits.
     */
    public boolean legacyPackable() {
      return x <= 16.0D && y <= 16.0D && z <= 16.0D
          && tx() % (PIXEL_SCALE / 10) == 0
          && ty() % (PIXEL_SCALE / 10) == 0
          && tz() % (PIXEL_SCALE / 10) == 0;
    }

    // Whole coordinates use 5 bits per axis; tenths set bit 24 and use 8 bits per axis.
    public int packed() {
      if (!legacyPackable())
        throw new IllegalArgumentException("range");
      // The 5-bit layout is chosen when all three axes are whole; for example (16, 0, 1) packs to
      // 16 << 10 | 1 = 16385.
      if (tx() % PIXEL_SCALE == 0
          && ty() % PIXEL_SCALE == 0
          && tz() % PIXEL_SCALE == 0) {
        return ((int) x << 10) | ((int) y << 5) | (int) z;
      }
      // Otherwise each axis is stored as tenths; for example (1.5, 0, 16) gives 15 << 16 | 0 << 8
      // | 160 with bit 24 set.
      return 0x01000000
          | ((tx() / (PIXEL_SCALE / 10)) << 16)
          | ((ty() / (PIXEL_SCALE / 10)) << 8)
          | (tz() / (PIXEL_SCALE / 10));
    }

    /**
     * Reverses packed: bit 24 picks the tenths layout, which may have no bit above 24, while the
     * whole layout must fit in 15 bits; negative input is rejected in both. The public constructor
     * then applies its range check to the decoded values.
     */
    public static Point unpack(int n) {
      if ((n & 0x01000000) != 0) {
        if (n < 0 || (n >>> 25) != 0)
          throw new IllegalArgumentException("range");
        return new Point(
            ((n >> 16) & 255) / 10.0D,
            ((n >> 8) & 255) / 10.0D,
            (n & 255) / 10.0D);
      }
      if (n < 0 || (n >>> 15) != 0)
        throw new IllegalArgumentException("range");
      return new Point(n >> 10, (n >> 5) & 31, n & 31);
    }

    /**
     * Orders by x, then y, then z; edges uses this to put the two endpoints of an edge in one
     * canonical order.
     */
    @Override
    public int compareTo(Point other) {
      int c = Double.compare(x, other.x);
      if (c == 0)
        c = Double.compare(y, other.y);
      return c == 0 ? Double.compare(z, other.z) : c;
    }

    /**
     * Exact double comparison works because every coordinate was rounded to the same thousandth
     * grid.
     */
    @Override
    public boolean equals(Object other) {
      return other instanceof Point p
          && x == p.x
          && y == p.y
          && z == p.z;
    }

    @Override
    public int hashCode() {
      int r = Double.hashCode(x);
      r = 31 * r + Double.hashCode(y);
      return 31 * r + Double.hashCode(z);
    }

    @Override
    public String toString() {
      return "Point[x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    /**
     * Axis 0 is x, 1 is y, and any other value reads z.
     */
    public double axis(int axis) {
      return axis == 0 ? x : axis == 1 ? y : z;
    }

    /**
     * Uses the block bounds whatever bounds this point was built with.
     */
    public Point withAxis(int axis, double value) {
      return ShapeBounds.BLOCK.withAxis(this, axis, value);
    }
  }

  /**
   * Plane in tick space: an integer normal (x, y, z) and an offset equal to normal · p for tick
   * points p on it. side gives the sign of normal · p − offset, and faces built here keep the
   * solid on the negative side. The offset is a BigInteger so sums too large for a long stay
   * exact.
   */
  public record Plane(long x, long y, long z, BigInteger offset) {
    public Plane(long x, long y, long z, long d) {
      this(x, y, z, BigInteger.valueOf(d));
    }

    /**
     * Throws ArithmeticException when the offset does not fit in a long.
     */
    public long d() {
      return offset.longValueExact();
    }

    public Plane reversed() {
      return new Plane(-x, -y, -z, offset.negate());
    }

    /**
     * Takes block units and scales the offset down by PIXEL_SCALE, so the result is the tick-space
     * value divided by 1000 and is not normalized to unit length. For example normal (0, 0, 1)
     * with offset 16000 gives 0 at z = 16 and -1 at z = 15.
     */
    public double distance(double a, double b, double c) {
      return x * a + y * b + z * c - offset.doubleValue() / PIXEL_SCALE;
    }

    int side(Point point) {
      // Fast path: when the offset fits in a long the long dot product is compared directly; an
      // overflow inside dot throws and falls through to the exact BigInteger path.
      if (offset.bitLength() < 64) {
        try {
          return Long.compare(
              dot(point.tx(), point.ty(), point.tz(), x, y, z),
              offset.longValue());
        } catch (ArithmeticException e) {
        }
      }
      return sideValue(point.tx(), point.ty(), point.tz()).signum();
    }

    BigInteger sideValue(long px, long py, long pz) {
      return exactDot(px, py, pz, x, y, z).subtract(offset);
    }

    /**
     * Tests whether the centroid lies strictly on the positive side without dividing, by comparing
     * normal · (sum of points) with offset × count. For an empty list both sides are zero, so the
     * answer is false.
     */
    boolean positiveAtAverage(List<Point> points) {
      long px = 0, py = 0, pz = 0;
      for (Point point : points) {
        px += point.tx();
        py += point.ty();
        pz += point.tz();
      }
      return exactDot(px, py, pz, x, y, z)
          .compareTo(offset.multiply(BigInteger.valueOf(points.size()))) > 0;
    }

    /**
     * Throws ArithmeticException on any overflow instead of wrapping, which callers use as the
     * signal to switch to BigInteger.
     */
    private static long dot(long px, long py, long pz, long x, long y, long z) {
      return Math.addExact(
          Math.addExact(
              Math.multiplyExact(px, x),
              Math.multiplyExact(py, y)),
          Math.multiplyExact(pz, z));
    }

    /**
     * Tries the long result first and rebuilds the sum with BigInteger only when it overflows, so
     * the value is exact for all long inputs.
     */
    private static BigInteger exactDot(long px, long py, long pz, long x, long y, long z) {
      try {
        return BigInteger.valueOf(dot(px, py, pz, x, y, z));
      } catch (ArithmeticException overflow) {
        return BigInteger.valueOf(px).multiply(BigInteger.valueOf(x))
            .add(BigInteger.valueOf(py).multiply(BigInteger.valueOf(y)))
            .add(BigInteger.valueOf(pz).multiply(BigInteger.valueOf(z)));
      }
    }
  }

  /**
   * A face plane with the points of its outline; for hull faces polygon orders them
   * counter-clockwise as seen from the side the normal points to.
   */
  public record Face(Plane plane, List<Point> vertices) {
  }

  /**
   * Indices into the point list; the order a, b, c sets the winding and, through trianglePlane,
   * the direction of the normal.
   */
  public record Triangle(int a, int b, int c) {
    /**
     * Swapping b and c flips the winding and so the normal.
     */
    public Triangle reversed() {
      return new Triangle(a, c, b);
    }

    public boolean uses(int i) {
      return a == i || b == i || c == i;
    }

    public int[] indices() {
      return new int[] {a, b, c};
    }
  }

  public record Edge(Point a, Point b) {
  }

  /**
   * Axis-aligned box in block units, minimum corner first.
   */
  public record Box(double x0, double y0, double z0, double x1, double y1, double z1) {
  }

  /**
   * Hull cache keyed by the sorted, duplicate-free point list that of builds. Access order plus
   * removeEldestEntry make it least-recently-used with at most 256 entries; since get also
   * reorders entries, every access holds the map's lock. It is declared before CUBE, whose
   * initializer calls of, which may read this map.
   */
  private static final Map<List<Point>, Polyhedron> CACHE =
      new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<List<Point>, Polyhedron> e) {
          return size() > 256;
        }
      };

  public static final List<Point> CUBE_POINTS =
      List.of(
          new Point(0, 0, 0),
          new Point(0, 0, 16),
          new Point(0, 16, 0),
          new Point(0, 16, 16),
          new Point(16, 0, 0),
          new Point(16, 0, 16),
          new Point(16, 16, 0),
          new Point(16, 16, 16));

  public static final Polyhedron CUBE = of(CUBE_POINTS);

  private final List<Point> points;
  private final List<Face> faces;
  /**
   * Extent of the shape: all points for a hull, only the points used by faces for a mesh, or a
   * zero box when a mesh has no faces.
   */
  private final Box bounds;

  /**
   * The bounds the shape was checked against; edits and rebuilds reuse them so a shape keeps its
   * limits.
   */
  private final ShapeBounds editBounds;
  /**
   * Null for a convex hull, otherwise the triangles of a freeform mesh; freeform() reads this.
   */
  private final List<Triangle> topology;
  /**
   * False for shapes from surface, which then contain no point and have no collision boxes.
   */
  private final boolean closed;
  /**
   * True for shapes built closed but without validation; they render both sides and are voxelized
   * from collision faces in a thickened box.
   */
  private final boolean uncheckedSurface;
  private List<Face> collisionFaces;
  /**
   * Lazily computed and published through volatile fields; two threads may each compute a list,
   * and the last write is kept.
   */
  private volatile List<Edge> edges;
  private volatile List<Box> boxes;

  public List<Point> points() {
    return points;
  }

  public ShapeBounds editBounds() {
    return editBounds;
  }

  public List<Face> faces() {
    return faces;
  }

  public boolean freeform() {
    return topology != null;
  }

  /**
   * A hull stores no triangles, so they are recomputed from its faces on every call.
   */
  public List<Triangle> triangles() {
    return topology == null ? MeshGeometry.triangulateHull(this, points) : topology;
  }

  /**
   * Flattens to a, b, c per triangle, the layout fromPacked reads back; a hull gives an empty
   * array, which fromPacked takes as a hull.
   */
  public int[] packedTriangles() {
    return topology == null
        ? new int[0]
        : topology.stream().flatMapToInt(t -> Arrays.stream(t.indices())).toArray();
  }

  /**
   * Uses the legacy one-int-per-point layout when every point fits it; otherwise the precise
   * layout below, which is refused for multi-block bounds.
   */
  public int[] packed() {
    if (points.stream().allMatch(Point::legacyPackable)) {
      return points.stream().mapToInt(Point::packed).toArray();
    }
    if (editBounds.multiBlock())
      throw new IllegalArgumentException("range");
    // Marker followed by x, y, z in thousandths for each point.
    var data = new int[1 + 3 * points.size()];
    // The legacy layout only yields non-negative values, so the marker -1 lets unpackPoints tell
    // the two apart by the first element. For example one point (0.125, 1, 2) gives {-1, 125,
    // 1000, 2000}.
    data[0] = PRECISE_POINTS;
    for (int i = 0; i < points.size(); i++) {
      var p = points.get(i);
      data[1 + 3 * i] = p.tx();
      data[2 + 3 * i] = p.ty();
      data[3 + 3 * i] = p.tz();
    }
    return data;
  }

  /**
   * The precise layout allows at most 769 ints, one marker plus 3 × 256 coordinates, and must hold
   * whole triples; the legacy layout allows at most MAX_POINTS values. An empty array takes the
   * legacy path and yields an empty list.
   */
  private static List<Point> unpackPoints(int[] data) {
    if (data.length > 0 && data[0] == PRECISE_POINTS) {
      if (data.length > MAX_PACKED_POINTS || (data.length - 1) % 3 != 0) {
        throw new IllegalArgumentException("count");
      }
      var points = new ArrayList<Point>();
      for (int i = 1; i < data.length; i += 3) {
        points.add(
            new Point(
                data[i] / (double) PIXEL_SCALE,
                data[i + 1] / (double) PIXEL_SCALE,
                data[i + 2] / (double) PIXEL_SCALE));
      }
      return points;
    }
    if (data.length > MAX_POINTS)
      throw new IllegalArgumentException("count");
    return Arrays.stream(data).mapToObj(Point::unpack).toList();
  }

  public static Polyhedron fromPacked(int[] data) {
    return of(unpackPoints(data));
  }

  /**
   * An empty triangle array means the data came from a hull. Otherwise the array must hold whole
   * triples, at most MAX_TRIANGLES of them.
   */
  public static Polyhedron fromPacked(int[] data, int[] triangles) {
    if (triangles.length == 0)
      return fromPacked(data);
    if (triangles.length > MAX_TRIANGLES * 3 || triangles.length % 3 != 0)
      throw new IllegalArgumentException("mesh");
    var faces = new ArrayList<Triangle>();
    for (int i = 0; i < triangles.length; i += 3) {
      faces.add(new Triangle(triangles[i], triangles[i + 1], triangles[i + 2]));
    }
    return mesh(unpackPoints(data), faces);
  }

  /**
   * Rejects too many points or triangles before any other work, then lets the bounds check each
   * point.
   */
  private static void checkBounds(List<Point> points, List<Triangle> triangles, ShapeBounds bounds) {
    if (points.size() > bounds.maxPoints() || triangles.size() > bounds.maxTriangles()) {
      throw new IllegalArgumentException("count");
    }
    points.forEach(bounds::require);
  }

  public static Polyhedron mesh(List<Point> points, List<Triangle> triangles) {
    return mesh(points, triangles, ShapeBounds.BLOCK);
  }

  /**
   * The key holds copies so later changes to the caller's lists cannot alter a cached entry. The
   * lock is released while building, so two threads that both miss may both build, and the later
   * put replaces the earlier entry.
   */
  public static Polyhedron mesh(List<Point> points, List<Triangle> triangles, ShapeBounds bounds) {
    checkBounds(points, triangles, bounds);
    var key = new MeshKey(List.copyOf(points), List.copyOf(triangles), bounds);
    synchronized (MESH_CACHE) {
      var known = MESH_CACHE.get(key);
      if (known != null)
        return known;
    }
    // Built closed with validation, so MeshGeometry.validate supplies the faces.
    var built = new Polyhedron(key.points, key.topology, true, bounds);
    synchronized (MESH_CACHE) {
      MESH_CACHE.put(key, built);
    }
    return built;
  }

  public static Polyhedron orientedMesh(List<Point> points, List<Triangle> triangles) {
    return orientedMesh(points, triangles, ShapeBounds.BLOCK);
  }

  public static Polyhedron orientedMesh(
      List<Point> points,
      List<Triangle> triangles,
      ShapeBounds bounds) {
    // Checks counts and ranges before orienting so MeshGeometry.orient never sees oversized input;
    // mesh checks again.
    checkBounds(points, triangles, bounds);
    return mesh(
        points,
        MeshGeometry.orient(points, triangles),
        bounds);
  }

  public static Polyhedron surface(List<Point> points, List<Triangle> triangles) {
    return surface(points, triangles, ShapeBounds.BLOCK);
  }

  public static Polyhedron surface(
      List<Point> points,
      List<Triangle> triangles,
      ShapeBounds bounds) {
    checkBounds(points, triangles, bounds);
    var drawable = new ArrayList<Triangle>();
    for (var t : triangles) {
      for (int id : t.indices()) {
        // Indices are checked first so the points.get calls below stay in range.
        if (id < 0 || id >= points.size())
          throw new IllegalArgumentException("mesh");
      }
      // A triangle with collinear or repeated corners has no plane; trianglePlane throws and the
      // triangle is dropped instead of failing the whole surface.
      try {
        trianglePlane(points.get(t.a()), points.get(t.b()), points.get(t.c()));
        drawable.add(t);
      } catch (IllegalArgumentException ignored) {
      }
    }
    // Open and unvalidated, so faces come from MeshGeometry.surfaceFaces.
    return new Polyhedron(
        List.copyOf(points),
        List.copyOf(drawable),
        false,
        bounds);
  }

  public boolean closed() {
    return closed;
  }

  /**
   * Open surfaces and unvalidated meshes have no checked outward side, so both sides are drawn.
   */
  public boolean renderBothSides() {
    return !closed || uncheckedSurface;
  }

  /**
   * Reuses surface for index checks and dropping degenerate triangles, then rebuilds the result as
   * closed without validation, which sets uncheckedSurface.
   */
  public static Polyhedron uncheckedMesh(
      List<Point> points,
      List<Triangle> triangles,
      ShapeBounds bounds) {
    var display = surface(points, triangles, bounds);
    return new Polyhedron(
        display.points,
        display.topology,
        true,
        bounds,
        false);
  }

  /**
   * Drops degenerate triangles as surface does, then builds a closed, unvalidated shape under
   * block bounds only to take its collision boxes.
   */
  public static List<Box> surfaceCollisionBoxes(
      List<Point> points,
      List<Triangle> triangles) {
    var drawable = new ArrayList<Triangle>();
    for (var t : triangles) {
      try {
        trianglePlane(points.get(t.a()), points.get(t.b()), points.get(t.c()));
        drawable.add(t);
      } catch (IllegalArgumentException ignored) {
      }
    }
    return new Polyhedron(
        List.copyOf(points),
        List.copyOf(drawable),
        true,
        ShapeBounds.BLOCK,
        false)
        .collisionBoxes();
  }

  /**
   * Presetting boxes makes collisionBoxes return the given list instead of voxelizing; the copy is
   * closed and unvalidated.
   */
  public Polyhedron withCollisionBoxes(List<Box> collision) {
    var result = new Polyhedron(points, topology, true, editBounds, false);
    result.boxes = java.util.List.copyOf(collision);
    return result;
  }

  public static List<Triangle> triangulatePolygon(
      List<Point> points,
      List<Integer> perimeter) {
    return MeshGeometry.polygon(points, perimeter);
  }

  /**
   * Takes the hull's triangles as the starting mesh and lets attachUnused add the points that are
   * not hull corners.
   */
  public static Polyhedron freeformFromHull(List<Point> points) {
    var hull = of(points);
    return mesh(points, MeshGeometry.attachUnused(points,
        MeshGeometry.triangulateHull(hull, points)));
  }

  public static Polyhedron editedMesh(List<Point> points, List<Triangle> topology) {
    return mesh(points, MeshGeometry.attachUnused(points, topology));
  }

  /**
   * A hull is simply rebuilt. A mesh keeps its triangles, so the new list may add points but not
   * drop any, since the existing indices must stay in range.
   */
  public Polyhedron editVertices(List<Point> points) {
    if (!freeform())
      return of(points, editBounds);
    if (points.size() < this.points.size())
      throw new IllegalArgumentException("mesh");
    return mesh(
        points,
        MeshGeometry.attachUnused(points, topology),
        editBounds);
  }

  /**
   * A hull drops the point and is rebuilt, and an index out of range removes nothing; a mesh
   * defers to MeshGeometry.removeVertex.
   */
  public Polyhedron removeVertex(int index) {
    return freeform()
        ? MeshGeometry.removeVertex(points, topology, index, editBounds)
        : of(
            IntStream.range(0, points.size())
                .filter(i -> i != index)
                .mapToObj(points::get)
                .toList(),
            editBounds);
  }

  public static Polyhedron removeMeshVertex(
      List<Point> points,
      List<Triangle> topology,
      int index) {
    return removeMeshVertex(points, topology, index, ShapeBounds.BLOCK);
  }

  public static Polyhedron removeMeshVertex(
      List<Point> points,
      List<Triangle> topology,
      int index,
      ShapeBounds bounds) {
    return MeshGeometry.removeVertex(points, topology, index, bounds);
  }

  /**
   * A transform such as a mirror turns a mesh inside out and makes its signed volume negative;
   * reversing every triangle then restores the winding. A hull needs no such step because of
   * derives orientation from the points.
   */
  public Polyhedron transformPoints(UnaryOperator<Point> transform) {
    var mapped = points.stream().map(transform).toList();
    if (!freeform())
      return of(mapped, editBounds);
    var faces = MeshGeometry.signedVolume(mapped, topology) < 0.0D
        ? topology.stream().map(Triangle::reversed).toList()
        : topology;
    return mesh(mapped, faces, editBounds);
  }

  public static Polyhedron of(Collection<Point> input) {
    return of(input, ShapeBounds.BLOCK);
  }

  /**
   * Every point is range-checked and the raw count, duplicates included, is limited first; the
   * TreeSet then sorts and removes duplicates, so any ordering of the same points gives the same
   * key. Fewer than four distinct points cannot enclose volume and throw "count".
   */
  public static Polyhedron of(Collection<Point> input, ShapeBounds bounds) {
    input.forEach(bounds::require);
    if (input.size() > bounds.maxPoints())
      throw new IllegalArgumentException("count");
    var key = List.copyOf(new TreeSet<>(input));
    if (key.size() < 4)
      throw new IllegalArgumentException("count");
    // Multi-block shapes skip the cache and are rebuilt on every call.
    if (bounds.multiBlock())
      return new Polyhedron(key, bounds);
    // As in mesh, the lock is not held while building.
    synchronized (CACHE) {
      var known = CACHE.get(key);
      if (known != null)
        return known;
    }
    var built = new Polyhedron(key, bounds);
    synchronized (CACHE) {
      CACHE.put(key, built);
    }
    return built;
  }

  /**
   * The exhaustive search tests every triple against every point, about n^4 work, so inputs above
   * EXHAUSTIVE_HULL_LIMIT go to IncrementalHull.
   */
  private Polyhedron(List<Point> pts, ShapeBounds editBounds) {
    this.editBounds = editBounds;
    points = pts;
    topology = null;
    closed = true;
    uncheckedSurface = false;
    var planes = pts.size() > EXHAUSTIVE_HULL_LIMIT
        ? IncrementalHull.planes(pts)
        : exhaustivePlanes(pts);

    // Each plane becomes one face whose outline is made from the input points lying on it.
    var result = new ArrayList<Face>();
    for (var plane : planes) {
      result.add(new Face(plane, polygon(pts, plane)));
    }
    faces = List.copyOf(result);
    bounds =
        new Box(
            pts.stream().mapToDouble(Point::x).min().orElseThrow(),
            pts.stream().mapToDouble(Point::y).min().orElseThrow(),
            pts.stream().mapToDouble(Point::z).min().orElseThrow(),
            pts.stream().mapToDouble(Point::x).max().orElseThrow(),
            pts.stream().mapToDouble(Point::y).max().orElseThrow(),
            pts.stream().mapToDouble(Point::z).max().orElseThrow());
  }

  // Keeps every plane through three points that has all points on one side.
  private static Set<Plane> exhaustivePlanes(List<Point> pts) {
    // volume records whether any point was ever off a tested plane; if none was, the points are
    // coplanar.
    var planes = new LinkedHashSet<Plane>();
    boolean volume = false;
    for (int i = 0; i < pts.size() - 2; i++)
      for (int j = i + 1; j < pts.size() - 1; j++)
        for (int k = j + 1; k < pts.size(); k++) {
          var a = pts.get(i);
          var b = pts.get(j);
          var c = pts.get(k);
          long ux = b.tx() - a.tx(), uy = b.ty() - a.ty(), uz = b.tz() - a.tz();
          long vx = c.tx() - a.tx(), vy = c.ty() - a.ty(), vz = c.tz() - a.tz();
          // The cross product of the two edge vectors in ticks gives the normal; dividing by the
          // gcd of its components makes the same plane from different triples compare equal, so
          // the set keeps one copy. For example any triple on the cube's top face reduces to (0,
          // 0, ±1).
          long nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
          long g = gcd(gcd(Math.abs(nx), Math.abs(ny)), Math.abs(nz));
          // Collinear triples give a zero normal and no plane.
          if (g == 0)
            continue;
          nx /= g;
          ny /= g;
          nz /= g;
          var p = new Plane(nx, ny, nz, Plane.exactDot(a.tx(), a.ty(), a.tz(), nx, ny, nz));
          boolean positive = false;
          boolean negative = false;
          for (var x : pts) {
            int side = p.side(x);
            positive |= side > 0;
            negative |= side < 0;
            if (positive && negative)
              break;
          }
          volume |= positive || negative;
          // A plane with points on both sides cuts through the shape and is not a face.
          if (positive && negative)
            continue;
          // All points lie on one side: the plane is flipped if needed so they lie on the negative
          // side and the normal points outward, which also gives both windings of a triple the
          // same entry. A plane that holds every point adds nothing.
          if (positive || negative) {
            planes.add(positive ? p.reversed() : p);
          }
        }
    // A solid needs at least four face planes, as a tetrahedron has; fewer, or no point off any
    // plane, means the input is flat.
    if (!volume || planes.size() < 4)
      throw new IllegalArgumentException("flat");
    return planes;
  }

  private Polyhedron(List<Point> pts, List<Triangle> topology, boolean closed, ShapeBounds editBounds) {
    this(pts, topology, closed, editBounds, true);
  }

  /**
   * Only a closed, validated mesh goes through MeshGeometry.validate; open or unchecked shapes
   * take surfaceFaces.
   */
  private Polyhedron(List<Point> pts, List<Triangle> topology, boolean closed, ShapeBounds editBounds, boolean validate) {
    this.editBounds = editBounds;
    this.points = pts;
    this.topology = topology;
    this.closed = closed;
    this.uncheckedSurface = closed && !validate;
    this.faces = closed && validate
        ? MeshGeometry.validate(pts, topology)
        : MeshGeometry.surfaceFaces(pts, topology);
    // Bounds cover only points some face uses, so points a mesh lists but never references do not
    // widen them.
    var used = faces.stream().flatMap(f -> f.vertices.stream()).toList();
    if (used.isEmpty()) {
      this.bounds = new Box(0, 0, 0, 0, 0, 0);
      return;
    }
    this.bounds =
        new Box(
            used.stream().mapToDouble(Point::x).min().orElseThrow(),
            used.stream().mapToDouble(Point::y).min().orElseThrow(),
            used.stream().mapToDouble(Point::z).min().orElseThrow(),
            used.stream().mapToDouble(Point::x).max().orElseThrow(),
            used.stream().mapToDouble(Point::y).max().orElseThrow(),
            used.stream().mapToDouble(Point::z).max().orElseThrow());
  }

  /**
   * The normal follows the right-hand rule for a → b → c and is reduced by its gcd; unlike in
   * exhaustivePlanes it is never flipped. Collinear or repeated corners give a zero cross product
   * and throw "mesh", which surface and surfaceCollisionBoxes use to drop triangles.
   */
  public static Plane trianglePlane(Point a, Point b, Point c) {
    long ux = b.tx() - a.tx(), uy = b.ty() - a.ty(), uz = b.tz() - a.tz();
    long vx = c.tx() - a.tx(), vy = c.ty() - a.ty(), vz = c.tz() - a.tz();
    long x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
    long g = gcd(gcd(Math.abs(x), Math.abs(y)), Math.abs(z));
    if (g == 0)
      throw new IllegalArgumentException("mesh");
    x /= g;
    y /= g;
    z /= g;
    return new Plane(x, y, z, Plane.exactDot(a.tx(), a.ty(), a.tz(), x, y, z));
  }

  /**
   * Collects every outline edge of every face with the planes of the faces that share it, keyed by
   * endpoints in compareTo order so both directions of an edge meet.
   */
  public List<Edge> edges() {
    if (edges != null)
      return edges;
    Map<Pair, List<Plane>> planes = new LinkedHashMap<>();

    for (var face : faces) {
      for (int i = 0; i < face.vertices.size(); i++) {
        var a = face.vertices.get(i);
        var b = face.vertices.get((i + 1) % face.vertices.size());
        var key = a.compareTo(b) < 0 ? new Pair(a, b) : new Pair(b, a);

        planes.computeIfAbsent(key, k -> new ArrayList<>()).add(face.plane);
      }
    }

    var result = new ArrayList<Edge>();
    for (var entry : planes.entrySet()) {
      // Boundary edges of open surfaces have a single plane and are kept.
      var adjacent = entry.getValue();
      // Edges between two coplanar faces are not drawn.
      if (adjacent.size() == 2 && adjacent.getFirst().equals(adjacent.getLast()))
        continue;
      result.add(new Edge(entry.getKey().a(), entry.getKey().b()));
    }
    return edges = List.copyOf(result);
  }

  /**
   * Euclid's algorithm; gcd(0, 0) is 0, which trianglePlane and exhaustivePlanes treat as a
   * degenerate triangle.
   */
  private static long gcd(long a, long b) {
    while (b != 0) {
      long t = a % b;
      a = b;
      b = t;
    }
    return a;
  }

  /**
   * Records compare the copied lists and bounds element by element, so equal meshes share one
   * cache entry.
   */
  private record MeshKey(
      List<Point> points,
      List<Triangle> topology,
      ShapeBounds bounds) {
  }

  /**
   * Same least-recently-used policy as CACHE, with at most 256 entries.
   */
  private static final Map<MeshKey, Polyhedron> MESH_CACHE =
      new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(
            Map.Entry<MeshKey, Polyhedron> e) {
          return size() > 256;
        }
      };

  /**
   * Returns the axis with the largest normal component, the one dropped when a face is projected
   * to 2D; ties go to y, then x. For normal (3, 3, 1) it returns 1.
   */
  public static int dominant(Plane p) {
    long x = Math.abs(p.x), y = Math.abs(p.y), z = Math.abs(p.z);
    return y >= x && y >= z ? 1 : x >= z ? 0 : 2;
  }

  /**
   * u and v are the two kept axes: dropping x gives (z, y), dropping y gives (x, z), dropping z
   * gives (x, y).
   */
  private static int u(Point p, int axis) {
    return axis == 0 ? p.tz() : p.tx();
  }

  private static int v(Point p, int axis) {
    return axis == 1 ? p.tz() : p.ty();
  }

  /**
   * Twice the signed area of triangle a, b, c in the projected plane; positive means a
   * counter-clockwise turn. Differences are widened to long before multiplying.
   */
  private static long cross(Point a, Point b, Point c, int axis) {
    return (long) (u(b, axis) - u(a, axis)) * (v(c, axis) - v(a, axis))
        - (long) (v(b, axis) - v(a, axis)) * (u(c, axis) - u(a, axis));
  }

  // Convex hull of the points on the plane, projected along its dominant axis.
  private static List<Point> polygon(List<Point> points, Plane plane) {
    // Only points exactly on the plane by the integer side test are kept, sorted by u then v for
    // the monotone chain.
    int axis = dominant(plane);
    var p =
        points.stream()
            .filter(t -> plane.side(t) == 0)
            .sorted(
                Comparator.comparingInt((Point t) -> u(t, axis))
                    .thenComparingInt(t -> v(t, axis)))
            .toList();
    var h = new ArrayList<Point>();
    for (var t : p) {
      // Lower chain: a point making a clockwise or straight turn is popped, so points lying along
      // an edge are left out of the outline.
      while (h.size() >= 2 && cross(h.get(h.size() - 2), h.getLast(), t, axis) <= 0) {
        h.removeLast();
      }
      h.add(t);
    }
    int lower = h.size();
    // The upper chain walks back from the second-last point, and lower stops it from popping
    // points of the finished lower chain.
    for (int i = p.size() - 2; i >= 0; i--) {
      var t = p.get(i);
      while (h.size() > lower && cross(h.get(h.size() - 2), h.getLast(), t, axis) <= 0) {
        h.removeLast();
      }
      h.add(t);
    }
    // The last point added repeats the first, so it is removed.
    h.removeLast();
    // The chain is counter-clockwise in (u, v), but (z, y) and (x, z) are left-handed projections
    // whose counter-clockwise order faces -x or -y, hence the negated sign for those axes;
    // reversing when the normal disagrees keeps the outline counter-clockwise seen from outside.
    long projected =
        axis == 0
            ? -plane.x
            : axis == 1
                ? -plane.y
                : plane.z;
    if (projected < 0) {
      Collections.reverse(h);
    }
    return List.copyOf(h);
  }

  /**
   * Open surfaces contain nothing. For a hull a point is inside when it is on the inner side of
   * every face plane; the 1e-8 tolerance is in unnormalized units and lets boundary points count,
   * so CUBE contains (16, 8, 8).
   */
  public boolean contains(double x, double y, double z) {
    if (!closed)
      return false;
    if (freeform())
      return MeshGeometry.contains(faces, x, y, z);
    return faces.stream().allMatch(f -> f.plane.distance(x, y, z) <= 1.0E-8);
  }

  /**
   * Tries grids of 8, 4 and 2 cells per axis (cell sizes 2, 4 and 8) and keeps the first with at
   * most MAX_BOXES boxes; if none fits, the coarsest result is kept anyway and cached.
   */
  public List<Box> collisionBoxes() {
    if (!closed)
      return List.of();
    var b = boxes;
    if (b != null)
      return b;
    for (int resolution : new int[] {8, 4, 2}) {
      b = voxelize(resolution);
      if (b.size() <= MAX_BOXES)
        break;
    }
    boxes = List.copyOf(b);
    return boxes;
  }

  private List<Box> voxelize(int n) {
    // Cells span 16 block units divided by n, whatever the shape's bounds.
    double step = 16.0D / n;
    // Unchecked meshes are voxelized from collisionFaces inside the thickened surfaceBounds box,
    // with the last flag set to true.
    if (uncheckedSurface) {
      if (faces.isEmpty())
        return List.of();
      var contact = surfaceBounds(bounds);
      return mergeCells(
          MeshGeometry.voxelOccupancy(
              collisionFaces(),
              contact,
              n,
              0.0,
              0.0,
              0.0,
              true),
          n,
          contact);
    }
    var cells = freeform()
        ? MeshGeometry.voxelOccupancy(faces, bounds, n)
        : new boolean[n][n][n];
    if (!freeform())
      for (int x = 0; x < n; x++) {
        for (int y = 0; y < n; y++) {
          for (int z = 0; z < n; z++) {
            // Each cell is clipped to the hull's bounding box; a cell left with zero thickness is
            // skipped.
            double x0 = Math.max(x * step, bounds.x0);
            double y0 = Math.max(y * step, bounds.y0);
            double z0 = Math.max(z * step, bounds.z0);
            double x1 = Math.min((x + 1) * step, bounds.x1);
            double y1 = Math.min((y + 1) * step, bounds.y1);
            double z1 = Math.min((z + 1) * step, bounds.z1);
            if (x0 >= x1 || y0 >= y1 || z0 >= z1) {
              continue;
            }
            // For each face the corner chosen by the normal's signs gives the lowest plane value
            // over the clipped cell; if even that is not below zero, the cell is outside or only
            // touches that face. A cell is marked only when it reaches inside every face plane;
            // with top normal (0, 0, 1) at z = 16, a cell from z0 = 14 gives 14 − 16 < 0 and
            // passes.
            boolean hit = true;
            for (var f : faces) {
              var p = f.plane;
              if (p.distance(p.x >= 0 ? x0 : x1, p.y >= 0 ? y0 : y1, p.z >= 0 ? z0 : z1) >= 0) {
                hit = false;
                break;
              }
            }
            cells[x][y][z] = hit;
          }
        }
      }
    return mergeCells(cells, n, bounds);
  }

  /**
   * Like collisionBoxes, but the shape is shifted by minus (x, y, z), only the part in the block
   * at the origin is voxelized, and nothing is cached. For example x bounds from 10 to 30 with x =
   * 16 give a local range of 0 to 14.
   */
  public List<Box> collisionBoxesAt(double x, double y, double z) {
    var local =
        new Box(
            Math.max(0, bounds.x0 - x),
            Math.max(0, bounds.y0 - y),
            Math.max(0, bounds.z0 - z),
            Math.min(16, bounds.x1 - x),
            Math.min(16, bounds.y1 - y),
            Math.min(16, bounds.z1 - z));
    // Strict comparisons let a zero-thickness overlap through, which surfaceBounds can thicken for
    // unchecked meshes; a shape with no faces yields no boxes.
    if (faces.isEmpty()
        || local.x0() > local.x1()
        || local.y0() > local.y1()
        || local.z0() > local.z1()) {
      return List.of();
    }
    if (uncheckedSurface) {
      local = surfaceBounds(local);
    }
    var result = List.<Box>of();
    for (int n : new int[] {8, 4, 2}) {
      result =
          mergeCells(
              MeshGeometry.voxelOccupancy(
                  uncheckedSurface ? collisionFaces() : faces,
                  local,
                  n,
                  x,
                  y,
                  z,
                  uncheckedSurface),
              n,
              local);
      if (result.size() <= MAX_BOXES)
        break;
    }
    return List.copyOf(result);
  }

  /**
   * Computed from the raw points and triangles on first use and kept.
   */
  private List<Face> collisionFaces() {
    if (collisionFaces == null) {
      collisionFaces = MeshGeometry.collisionFaces(points, topology);
    }
    return collisionFaces;
  }

  // Thickens axes thinner than a quarter pixel so flat surfaces still collide.
  private static Box surfaceBounds(Box box) {
    // For example a box flat at z = 8 becomes 7.875 to 8.125, while one flat at z = 0 is clamped
    // to 0 to 0.125 and stays thinner than 0.25.
    double[] low = {box.x0(), box.y0(), box.z0()};
    double[] high = {box.x1(), box.y1(), box.z1()};
    for (int axis = 0; axis < 3; axis++) {
      if (high[axis] - low[axis] < 0.25D) {
        double center = (low[axis] + high[axis]) / 2.0D;
        low[axis] = Math.max(0, center - 0.125D);
        high[axis] = Math.min(16, center + 0.125D);
      }
    }
    return new Box(low[0], low[1], low[2], high[0], high[1], high[2]);
  }

  // Greedily grows each filled cell along x, then y, then z into one box.
  private static List<Box> mergeCells(
      boolean[][][] cells,
      int n,
      Box bounds) {
    // Cells are cleared once absorbed so no cell lands in two boxes, and each box is clipped to
    // bounds so it never extends past the shape. For example a 2 × 1 × 1 run of filled cells
    // yields one box.
    double step = 16.0D / n;
    var result = new ArrayList<Box>();
    for (int x = 0; x < n; x++) {
      for (int y = 0; y < n; y++) {
        for (int z = 0; z < n; z++) {
          if (!cells[x][y][z])
            continue;
          int xe = x + 1;
          int ye = y + 1;
          int ze = z + 1;
          while (xe < n && cells[xe][y][z]) {
            xe++;
          }
          // y only grows while the whole x run at the next y is filled, and z only while the whole
          // x-by-y slab is filled, so each box is a solid block of cells.
          expand:
          while (ye < n) {
            for (int a = x; a < xe; a++) {
              if (!cells[a][ye][z])
                break expand;
            }
            ye++;
          }
          forward:
          while (ze < n) {
            for (int a = x; a < xe; a++) {
              for (int b = y; b < ye; b++) {
                if (!cells[a][b][ze])
                  break forward;
              }
            }
            ze++;
          }
          for (int a = x; a < xe; a++) {
            for (int b = y; b < ye; b++) {
              for (int c = z; c < ze; c++) {
                cells[a][b][c] = false;
              }
            }
          }
          result.add(
              new Box(
                  Math.max(x * step, bounds.x0),
                  Math.max(y * step, bounds.y0),
                  Math.max(z * step, bounds.z0),
                  Math.min(xe * step, bounds.x1),
                  Math.min(ye * step, bounds.y1),
                  Math.min(ze * step, bounds.z1)));
        }
      }
    }
    return result;
  }

  public static List<Point> parse(String text) {
    return parse(text, ShapeBounds.BLOCK);
  }

  /**
   * Points are separated by line breaks or semicolons; within one, parentheses are removed and
   * values split on whitespace, commas or full-width commas. For example "(1, 2.5, 3); 4 5 6"
   * gives two points. The count limit is checked after each point, so oversized input stops early.
   */
  public static List<Point> parse(String text, ShapeBounds bounds) {
    var result = new ArrayList<Point>();
    for (var line : text.strip().split("\\R|;")) {
      if (line.isBlank())
        continue;
      var xyz = line.replace("(", "").replace(")", "").strip().split("[\\s,，]+");
      if (xyz.length != 3)
        throw new IllegalArgumentException("format");
      try {
        result.add(
            bounds.point(
                Double.parseDouble(xyz[0]),
                Double.parseDouble(xyz[1]),
                Double.parseDouble(xyz[2])));
      } catch (NumberFormatException e) {
        // Non-numeric text is reported as "format", like a wrong number of values.
        throw new IllegalArgumentException("format");
      }
      if (result.size() > bounds.maxPoints())
        throw new IllegalArgumentException("count");
    }
    return result;
  }
}
