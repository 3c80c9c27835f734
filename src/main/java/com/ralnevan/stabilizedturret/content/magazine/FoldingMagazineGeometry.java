/*
 * Loads each part's mesh and two-hinge motion from JSON resources when the class initialises,
 * rescales them to requested dimensions, and animates them by rotating bones about the hinge
 * pivots. The fixed and moving sides of the hinge are stretched separately, and texture
 * coordinates are refitted so texels keep their size. The posed pieces yield three things: a
 * bitmask of block cells swept over the whole motion, per-tick poses with block-local voxel
 * collision shapes, and a selection shape that ray-traces and outlines the exact mesh. Results are
 * kept in synchronized static caches, each keyed by part and dimensions and each capped at 128
 * entries.
 */
package com.ralnevan.stabilizedturret.content.magazine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.ArmorMeshOutline;

import it.unimi.dsi.fastutil.doubles.DoubleAVLTreeSet;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Mesh, motion and collision geometry of the folding magazine. */
public final class FoldingMagazineGeometry {
    /**
     * Widths are in sixteenths of a block, so the default of 40 spans 2.5 blocks.
     */
    public static final int DEFAULT_WIDTH = 40, MIN_WIDTH = 16, MAX_WIDTH = 48;
    /**
     * These bounds define the cell grid used by sweep: 6 columns, 2 heights and 3 fronts give 36
     * cells, which fits the bits of one long.
     */
    public static final int MIN_COLUMN = -3, MAX_COLUMN = 2, MAX_HEIGHT = 1;
    /**
     * The fixed side is at least 1 unit wide and the moving side at least 4 units wide.
     */
    private static final int DEFAULT_FIXED_WIDTH = 4, MIN_MOVING_WIDTH = 4, MIN_FIXED_WIDTH = 1;
    public static final Dimensions DEFAULT_DIMENSIONS = new Dimensions(DEFAULT_WIDTH, DEFAULT_FIXED_WIDTH * 10);

    public enum Part {
        SINGLE, FRONT, MIDDLE, BACK
    }

    /**
     * Width is in sixteenths of a block, and fixedTenths is the fixed side's width in tenths of a
     * sixteenth. The compact constructor clamps width to 16..48 and fixedTenths to
     * 10..(width-4)*10. For example, width 20 caps fixedTenths at 160.
     */
    public record Dimensions(int width, int fixedTenths) {
        public Dimensions {
            width = Math.clamp(width, MIN_WIDTH, MAX_WIDTH);
            fixedTenths = Math.clamp(fixedTenths, MIN_FIXED_WIDTH * 10, (width - MIN_MOVING_WIDTH) * 10);
        }

        /**
         * Keeps the default 4:40 fixed share, truncated. For example, width 24 gives 24*4*10/40 =
         * 24 tenths.
         */
        static Dimensions uniform(int width) {
            return new Dimensions(width, width * DEFAULT_FIXED_WIDTH * 10 / DEFAULT_WIDTH);
        }

        Dimensions resizeTotal(int amount) {
            // The floor is the rounded-up fixed width plus 4 moving units. For example,
            // fixedTenths 45 gives 5 + 4 = 9, which is raised to 16. Because width stays at or
            // above this floor, the constructor's clamp never lowers fixedTenths.
            int minimum = Math.max(MIN_WIDTH, (fixedTenths + 9) / 10 + MIN_MOVING_WIDTH);
            return new Dimensions(Math.max(minimum, width + amount), fixedTenths);
        }

        Dimensions resizeFixed(int amount) {
            Dimensions candidate = new Dimensions(width, fixedTenths + amount * 10);
            // A step applies in full or not at all. For example, with width 16 and fixedTenths
            // 115, amount +1 asks for 125, which clamps to 120, so this is returned unchanged.
            return candidate.fixedTenths - fixedTenths == amount * 10 ? candidate : this;
        }
    }

    /** A mesh point with its texture coordinates. */
    public record Vertex(Vec3 position, double u, double v) {
        /**
         * Linearly blends position and both texture coordinates with the same factor.
         */
        public Vertex interpolate(Vertex other, double factor) {
            return new Vertex(position.lerp(other.position, factor),
                    u + (other.u - u) * factor,
                    v + (other.v - v) * factor);
        }
    }

    /**
     * Bone 0 never moves, bone 1 turns about the outer hinge, and bone 2 turns about the inner
     * hinge and then the outer one (see Transform).
     */
    public record Face(int bone, List<Vertex> vertices, Vec3 normal) {}

    /**
     * Each piece is a list of faces whose normals point away from the piece's centroid.
     */
    private record Model(Motion motion, List<List<Face>> pieces) {}

    /** A convex part of the mesh; a non-zero clipNormalX adds a clipping plane at the hinge. */
    private record Piece(List<Face> faces, int clipNormalX) {}

    /**
     * The pivot is in block space, and the angle is in radians for full progress.
     */
    private record Hinge(Vec3 pivot, double angle) {}

    /**
     * Duration is in ticks.
     */
    private record Motion(int duration, Hinge outer, Hinge inner) {}

    private record Size(Part part, Dimensions dimensions) {}

    private record Frame(Size size, int tick) {}

    private record Cell(BlockPos position, FoldingMagazineOrientation orientation) {}

    /** A magazine pose placed at an anchor with an orientation. */
    record Target(BlockPos anchor, FoldingMagazineOrientation orientation, Pose pose) {}

    /**
     * Filled once in the static initialiser and only read afterwards.
     */
    private static final Map<Part, Model> MODELS = new EnumMap<>(Part.class);

    /**
     * Taken from the SINGLE part and used for every part, both to sample the sweep and to turn a
     * pose phase into progress.
     */
    public static final int DURATION;

    /**
     * Collision voxels per block side.
     */
    private static final int VOXELS = 32;
    /**
     * FIXED_EDGE_X is the block-local x of the fixed outer edge. HINGE_X is the hinge line of the
     * unresized model, which lies 4/16 inside that edge.
     */
    private static final double FIXED_EDGE_X = 1.0, HINGE_X = 0.75;
    private static final double EPS = 1.0e-7;
    /**
     * Coordinates of a single cell covering the whole block.
     */
    private static final DoubleList UNIT = DoubleList.of(0.0, 1.0);
    /**
     * 33 evenly spaced planes from 0 to 1 bound the 32 voxels per axis.
     */
    private static final DoubleList GRID = DoubleLists.unmodifiable(DoubleList.of(
            IntStream.rangeClosed(0, VOXELS).mapToDouble(i -> (double) i / VOXELS).toArray()));

    /**
     * These maps run in access order, so pollFirstEntry after an insert drops the least recently
     * used entry once more than 128 are held.
     */
    private static final LinkedHashMap<Size, List<Piece>> SCALED = new LinkedHashMap<>(128, .75f, true);
    private static final LinkedHashMap<Size, Long> SWEEP = new LinkedHashMap<>(128, .75f, true);
    private static final LinkedHashMap<Frame, Pose> POSES = new LinkedHashMap<>(128, .75f, true);
    private static final LinkedHashMap<List<VoxelShape>, VoxelShape> COLLISION_UNIONS =
            new LinkedHashMap<>(128, .75f, true);

    private FoldingMagazineGeometry() {}

    static {
        // MODELS must be complete before DURATION reads the SINGLE motion.
        for (Part part : Part.values()) MODELS.put(part, load(part));
        DURATION = MODELS.get(Part.SINGLE).motion.duration;
    }

    /**
     * The document is [motion, pieces]. Motion is [duration, outer hinge, inner hinge], each piece
     * is [bone, faces], and each vertex is [x, y, z, u, v] in model units.
     */
    private static Model load(Part part) {
        String path = "/assets/create_fire_control/folding_magazine/"
                + part.name().toLowerCase(Locale.ROOT) + ".json";
        try (InputStreamReader reader = new InputStreamReader(
                Objects.requireNonNull(FoldingMagazineGeometry.class.getResourceAsStream(path), path),
                StandardCharsets.UTF_8)) {
            JsonArray document = JsonParser.parseReader(reader).getAsJsonArray();
            JsonArray motion = document.get(0).getAsJsonArray();
            List<List<Face>> pieces = new ArrayList<>();
            for (JsonElement pieceJson : document.get(1).getAsJsonArray()) {
                JsonArray piece = pieceJson.getAsJsonArray();
                int bone = piece.get(0).getAsInt();
                List<Face> faces = new ArrayList<>();
                Vec3 centroid = Vec3.ZERO;
                int vertices = 0;
                for (JsonElement faceJson : piece.get(1).getAsJsonArray()) {
                    List<Vertex> polygon = new ArrayList<>();
                    for (JsonElement vertexJson : faceJson.getAsJsonArray()) {
                        JsonArray vertex = vertexJson.getAsJsonArray();
                        Vec3 point = world(vector(vertex));
                        polygon.add(new Vertex(point, vertex.get(3).getAsDouble(),
                                vertex.get(4).getAsDouble()));
                        // Vertices shared by several faces are counted once per face, which still
                        // gives a point inside a convex piece.
                        centroid = centroid.add(point);
                        vertices++;
                    }
                    faces.add(face(bone, polygon));
                }
                centroid = centroid.scale(1.0 / vertices);
                List<Face> oriented = new ArrayList<>();
                for (Face generated : faces) {
                    Face face = generated;
                    // Flips any face whose normal points toward the centroid. Solid's half-space
                    // test needs every normal to face outward.
                    if (face.normal.dot(face.vertices.getFirst().position.subtract(centroid)) < 0.0)
                        face = face(bone, face.vertices.reversed());
                    oriented.add(face);
                }
                pieces.add(List.copyOf(oriented));
            }
            return new Model(new Motion(motion.get(0).getAsInt(), hinge(motion.get(1)),
                    hinge(motion.get(2))), List.copyOf(pieces));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read folding magazine geometry " + path, exception);
        }
    }

    private static Hinge hinge(JsonElement element) {
        JsonArray row = element.getAsJsonArray();
        // world flips the y axis, which reverses the sense of rotations in the x-y plane, so the
        // stored degrees are negated.
        return new Hinge(world(vector(row.get(0).getAsJsonArray())),
                Math.toRadians(-row.get(1).getAsDouble()));
    }

    private static Vec3 vector(JsonArray row) {
        return new Vec3(row.get(0).getAsDouble(), row.get(1).getAsDouble(), row.get(2).getAsDouble());
    }

    /**
     * Maps sixteenth-block model coordinates into block space: x is shifted by 8, y is mirrored
     * about 1, and z is shifted by -8. For example, (8, 1, -8) becomes (0, 0, 0).
     */
    private static Vec3 world(Vec3 source) {
        return new Vec3((source.x - 8.0) / 16.0, (1.0 - source.y) / 16.0, (source.z + 8.0) / 16.0);
    }

    private static Face face(int bone, List<Vertex> vertices) {
        Vec3 a = vertices.get(0).position, b = vertices.get(1).position, c = vertices.get(2).position;
        // The normal comes from the right-handed cross product of the first three vertices, so
        // those three must not be collinear.
        return new Face(bone, List.copyOf(vertices), b.subtract(a).cross(c.subtract(a)).normalize());
    }

    /**
     * Maps unresized model x values to the requested dimensions by scaling their offset from the
     * hinge and moving the hinge line. y and z are left alone.
     */
    private record Resize(Dimensions dimensions) {
        private double hingeX() {
            // With the default 40 tenths this gives 1.0 - 0.25 = 0.75, which equals HINGE_X, so
            // default dimensions move nothing.
            return FIXED_EDGE_X - dimensions.fixedTenths / 160.0;
        }

        private boolean uniform() {
            // True when the fixed share equals the default 4/40. For example, (20, 20) qualifies,
            // and both scales are then 0.5.
            return dimensions.width * DEFAULT_FIXED_WIDTH * 10
                    == dimensions.fixedTenths * DEFAULT_WIDTH;
        }

        private double scale(boolean fixed) {
            double fixedTotal = dimensions.fixedTenths / 10.0;
            // The fixed side scales by fixed/4 and the moving side by (width - fixed)/36. For
            // example, (40, 80) gives a fixed scale of 2.0 and a moving scale of 32/36.
            return fixed ? fixedTotal / DEFAULT_FIXED_WIDTH
                    : (dimensions.width - fixedTotal)
                    / (DEFAULT_WIDTH - DEFAULT_FIXED_WIDTH);
        }

        private Vec3 point(Vec3 point, double scale) {
            return new Vec3(hingeX() + (point.x - HINGE_X) * scale, point.y, point.z);
        }

        private Vec3 point(Vec3 point) {
            // Points exactly on the hinge count as fixed, but they land on the new hinge under
            // either scale.
            return point(point, scale(point.x >= HINGE_X));
        }
    }

    /**
     * Slices produced by a hinge split appear as separate faces.
     */
    public static List<Face> faces(Part part, Dimensions dimensions) {
        return pieces(part, dimensions).stream().flatMap(piece -> piece.faces.stream()).toList();
    }

    private static synchronized List<Piece> pieces(Part part, Dimensions dimensions) {
        // resizePieces never touches SCALED, so computing the value inside computeIfAbsent is
        // sound here.
        List<Piece> result = SCALED.computeIfAbsent(new Size(part, dimensions),
                FoldingMagazineGeometry::resizePieces);
        if (SCALED.size() > 128) SCALED.pollFirstEntry();
        return result;
    }

    private static List<Piece> resizePieces(Size size) {
        Model model = MODELS.get(size.part);
        // Default dimensions reuse the loaded faces with no clip plane.
        if (size.dimensions.equals(DEFAULT_DIMENSIONS))
            return model.pieces.stream().map(faces -> new Piece(faces, 0)).toList();
        Resize resize = new Resize(size.dimensions);
        List<Piece> result = new ArrayList<>();
        for (List<Face> piece : model.pieces) {
            // One scale fits both sides here, so no piece needs splitting at the hinge.
            if (resize.uniform()) {
                result.add(new Piece(piece.stream()
                        .map(face -> widenFace(face, face.vertices, resize, resize.scale(true)))
                        .toList(), 0));
                continue;
            }
            // A piece whose vertices lie only on or left of the hinge counts as moving. One
            // crossing the hinge becomes two slices, each scaled by its own side.
            boolean fixed = piece.stream().flatMap(face -> face.vertices.stream())
                    .anyMatch(vertex -> vertex.position.x > HINGE_X);
            boolean moving = piece.stream().flatMap(face -> face.vertices.stream())
                    .anyMatch(vertex -> vertex.position.x < HINGE_X);
            if (fixed && moving) {
                result.add(resizeSlice(piece, resize, true));
                result.add(resizeSlice(piece, resize, false));
            } else {
                double scale = resize.scale(fixed);
                result.add(new Piece(piece.stream()
                        .map(face -> widenFace(face, face.vertices, resize, scale)).toList(), 0));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Clips each face polygon against the plane x = HINGE_X, keeping the fixed side (x >= hinge)
     * or the moving side (x <= hinge).
     */
    private static Piece resizeSlice(List<Face> piece, Resize resize, boolean fixed) {
        List<Face> faces = new ArrayList<>();
        double scale = resize.scale(fixed);
        for (Face face : piece) {
            List<Vertex> clipped = new ArrayList<>();
            Vertex previous = face.vertices.getLast();
            double previousDistance = previous.position.x - HINGE_X;
            for (Vertex current : face.vertices) {
                double currentDistance = current.position.x - HINGE_X;
                // Adds the crossing point only when an edge strictly changes side. For example,
                // distances -0.1 then 0.3 give a factor of 0.1/0.4 = 0.25.
                if (previousDistance * currentDistance < 0.0)
                    clipped.add(previous.interpolate(current,
                            previousDistance / (previousDistance - currentDistance)));
                if (fixed ? currentDistance >= 0.0 : currentDistance <= 0.0) clipped.add(current);
                previous = current;
                previousDistance = currentDistance;
            }
            // Faces reduced below a triangle are dropped. The open side at the hinge is then
            // closed by the clip plane that Solid adds, not by a face.
            if (clipped.size() >= 3) faces.add(widenFace(face, clipped, resize, scale));
        }
        // The sign makes the clip plane's half-space test keep only this slice's side: -x for
        // fixed, +x for moving.
        return new Piece(List.copyOf(faces), fixed ? -1 : 1);
    }

    /**
     * Scales the face, then refits texture coordinates so distances along the resized surface
     * match distances on the original face. Texels keep their size instead of stretching.
     */
    private static Face widenFace(Face face, List<Vertex> vertices, Resize resize, double scale) {
        Vertex first = face.vertices.getFirst(), second = face.vertices.get(1), third = face.vertices.get(2);
        // Scaling x by s turns a normal (nx, ny, nz) into one proportional to (nx/s, ny, nz).
        Vec3 normal = new Vec3(face.normal.x / scale, face.normal.y, face.normal.z).normalize();
        Vec3 widthDirection = new Vec3(1.0, 0.0, 0.0).cross(face.normal).normalize();
        // A face facing along x keeps its in-plane size under x scaling, so its texture
        // coordinates are kept as they are.
        if (widthDirection.lengthSqr() == 0.0)
            return new Face(face.bone, vertices.stream()
                    .map(v -> new Vertex(resize.point(v.position, scale), v.u, v.v)).toList(), normal);
        // widthDirection has no x part, so scaling leaves it unchanged. positionBasis is the
        // in-plane direction across it, and its x component, nx² - 1, is non-zero here, which
        // keeps the division below finite.
        Vec3 positionBasis = widthDirection.cross(face.normal);
        Vec3 normalBasis = widthDirection.cross(normal);
        // The texture stays anchored on the original face where it crosses fittedX: the outer
        // fixed edge for uniform resizes, the hinge otherwise.
        double fittedX = resize.uniform() ? FIXED_EDGE_X : HINGE_X;
        Vec3 originalReference = first.position.add(positionBasis.scale(
                (fittedX - first.position.x) / positionBasis.x));
        Vec3 originalEdge1 = second.position.subtract(first.position),
                originalEdge2 = third.position.subtract(first.position);
        Vec3 resizedReference = resize.point(originalReference, scale);
        double edge11 = originalEdge1.dot(originalEdge1), edge22 = originalEdge2.dot(originalEdge2),
                edge12 = originalEdge1.dot(originalEdge2);
        // Gram determinant of the first two edges, used to express each point in edge coordinates
        // by least squares.
        double determinant = edge11 * edge22 - edge12 * edge12;
        List<Vertex> resized = new ArrayList<>(vertices.size());
        for (Vertex vertex : vertices) {
            Vec3 position = resize.point(vertex.position, scale);
            Vec3 relative = position.subtract(resizedReference);
            // Rebuilds the point on the original face that lies the same in-plane distances from
            // the anchor as the resized vertex lies from the resized anchor.
            Vec3 original = originalReference.subtract(first.position)
                    .add(positionBasis.scale(relative.dot(normalBasis)))
                    .add(widthDirection.scale(relative.dot(widthDirection)));
            double edge1 = (original.dot(originalEdge1) * edge22 - original.dot(originalEdge2) * edge12) / determinant;
            double edge2 = (original.dot(originalEdge2) * edge11 - original.dot(originalEdge1) * edge12) / determinant;
            resized.add(new Vertex(position,
                    first.u + edge1 * (second.u - first.u) + edge2 * (third.u - first.u),
                    first.v + edge1 * (second.v - first.v) + edge2 * (third.v - first.v)));
        }
        return new Face(face.bone, List.copyOf(resized), normal);
    }

    /**
     * Rotates posed geometry about the z axis for a progress of 0 to 1 through the motion, using
     * pivots moved to the resized hinge.
     */
    public static final class Transform {
        private final Vec3 outer, inner;
        private final double outerCos, outerSin, innerCos, innerSin;

        public Transform(Part part, Dimensions dimensions, double progress) {
            Motion motion = MODELS.get(part).motion;
            Resize resize = new Resize(dimensions);
            outer = resize.point(motion.outer.pivot);
            inner = resize.point(motion.inner.pivot);
            outerCos = Math.cos(motion.outer.angle * progress);
            outerSin = Math.sin(motion.outer.angle * progress);
            innerCos = Math.cos(motion.inner.angle * progress);
            innerSin = Math.sin(motion.inner.angle * progress);
        }

        public Vec3 point(int bone, Vec3 point) {
            // The inner rotation uses the unrotated inner pivot, and the outer rotation then
            // carries the result along, which chains the two hinges.
            if (bone == 2) point = rotate(point, inner, innerCos, innerSin);
            return bone == 0 ? point : rotate(point, outer, outerCos, outerSin);
        }

        public Vec3 normal(int bone, Vec3 normal) {
            if (bone == 2) normal = rotate(normal, Vec3.ZERO, innerCos, innerSin);
            return bone == 0 ? normal : rotate(normal, Vec3.ZERO, outerCos, outerSin);
        }

        /**
         * Rotates in the x-y plane about pivot and keeps z. For example, cos 0 and sin 1 send
         * pivot+(1,0) to pivot+(0,1).
         */
        private static Vec3 rotate(Vec3 point, Vec3 pivot, double cos, double sin) {
            double dx = point.x - pivot.x;
            double dy = point.y - pivot.y;
            return new Vec3(pivot.x + dx * cos - dy * sin, pivot.y + dx * sin + dy * cos, point.z);
        }
    }

    static synchronized long sweep(Part part, Dimensions dimensions) {
        long result = SWEEP.computeIfAbsent(new Size(part, dimensions),
                FoldingMagazineGeometry::buildSweep);
        if (SWEEP.size() > 128) SWEEP.pollFirstEntry();
        return result;
    }

    /**
     * Bit index is ((front+1)*2 + height)*6 + column + 3. Column -3, height 0, front -1 gives bit
     * 0, and column 2, height 1, front 1 gives bit 35.
     */
    static long cellBit(int column, int height, int front) {
        int depth = MAX_COLUMN - MIN_COLUMN + 1;
        return 1L << ((((front + 1) * (MAX_HEIGHT + 1)) + height) * depth + column - MIN_COLUMN);
    }

    /**
     * Marks every cell overlapped, at any sampled progress, by the box around a piece's
     * transformed vertices. The box over-covers the piece.
     */
    private static long buildSweep(Size size) {
        List<Piece> model = pieces(size.part, size.dimensions);
        List<List<Vec3>> pieceVertices = model.stream()
                .map(piece -> piece.faces.stream().flatMap(face -> face.vertices.stream())
                        .map(Vertex::position).distinct().toList()).toList();
        long occupied = 0L;
        // Samples DURATION*4 + 1 progress values, including 0 and 1.
        int samples = DURATION * 4;
        for (int sample = 0; sample <= samples; sample++) {
            Transform transform = new Transform(size.part, size.dimensions, (double) sample / samples);
            for (int index = 0; index < pieceVertices.size(); index++) {
                int bone = model.get(index).faces.getFirst().bone;
                List<Vec3> vertices = pieceVertices.get(index);
                Vec3 first = transform.point(bone, vertices.getFirst());
                AABB bounds = new AABB(first, first);
                for (Vec3 vertex : vertices) {
                    Vec3 point = transform.point(bone, vertex);
                    bounds = bounds.minmax(new AABB(point, point));
                }
                for (int front = -1; front <= 1; front++)
                    for (int height = 0; height <= MAX_HEIGHT; height++)
                        for (int column = MIN_COLUMN; column <= MAX_COLUMN; column++)
                            if (bounds.intersects(column + EPS, height + EPS, front + EPS,
                                    column + 1 - EPS, height + 1 - EPS, front + 1 - EPS))
                                occupied |= cellBit(column, height, front);
            }
        }
        return occupied;
    }

    /**
     * phase is a tick from 0 to DURATION and is turned into progress as phase/DURATION.
     */
    static synchronized Pose pose(Part part, Dimensions dimensions, int phase) {
        Frame frame = new Frame(new Size(part, dimensions), phase);
        Pose result = POSES.get(frame);
        if (result == null) {
            result = new Pose(part, dimensions, phase);
            POSES.put(frame, result);
            if (POSES.size() > 128) POSES.pollFirstEntry();
        }
        return result;
    }

    /** A pose at one animation tick; collision cells and the hover outline are cached lazily. */
    static final class Pose {
        /**
         * One convex volume per piece, used only for voxelising.
         */
        private final List<Solid> solids;
        private final ArmorMesh mesh;
        /**
         * Filled on demand under this pose's lock, keyed by block and orientation.
         */
        private final Map<Cell, VoxelShape> collisions = new HashMap<>();
        private List<ArmorMeshOutline.Line> outline;

        /**
         * Applies the transform once to every vertex and normal. The mesh and the solids share
         * these posed positions.
         */
        Pose(Part part, Dimensions dimensions, int phase) {
            Transform transform = new Transform(part, dimensions, (double) phase / DURATION);
            List<ArmorMesh.Face> surfaces = new ArrayList<>();
            List<Solid> volumes = new ArrayList<>();
            for (Piece piece : pieces(part, dimensions)) {
                List<ArmorMesh.Face> faces = piece.faces.stream().map(face -> new ArmorMesh.Face(
                        face.vertices.stream().map(v -> transform.point(face.bone, v.position)).toList(),
                        transform.normal(face.bone, face.normal))).toList();
                surfaces.addAll(faces);
                volumes.add(new Solid(faces, piece.clipNormalX, piece.faces.getFirst().bone, transform));
            }
            solids = List.copyOf(volumes);
            mesh = new ArmorMesh(surfaces);
        }

        synchronized List<ArmorMeshOutline.Line> outline() {
            if (outline == null) outline = ArmorMeshOutline.build(mesh);
            return outline;
        }

        synchronized VoxelShape collision(BlockPos position, FoldingMagazineOrientation orientation) {
            return collisions.computeIfAbsent(new Cell(position, orientation),
                    cell -> voxelize(cell.position, cell.orientation));
        }

        /**
         * position is a block in the pose's own frame. Voxel (u, v, w) of that block is written to
         * the grid with u along right, v along mount and w against forward.
         */
        private VoxelShape voxelize(BlockPos position, FoldingMagazineOrientation orientation) {
            BitSetDiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(VOXELS, VOXELS, VOXELS);
            Direction columns = orientation.right(), rows = orientation.mount();
            Direction layers = orientation.forward().getOpposite();
            // When the axes mapped onto world X sum to a negative step, indexing starts at 31 so
            // that u from 0 to 31 fills 31 down to 0 and stays inside the grid.
            int x0 = columns.getStepX() + rows.getStepX() + layers.getStepX() < 0 ? VOXELS - 1 : 0;
            int y0 = columns.getStepY() + rows.getStepY() + layers.getStepY() < 0 ? VOXELS - 1 : 0;
            int z0 = columns.getStepZ() + rows.getStepZ() + layers.getStepZ() < 0 ? VOXELS - 1 : 0;
            Vec3 origin = Vec3.atLowerCornerOf(position);
            for (Solid solid : solids) {
                AABB bounds = solid.bounds.move(origin.reverse());
                // Only voxels within the solid's bounds are tested, and each is sampled at its
                // centre.
                for (int u = low(bounds.minX); u < high(bounds.maxX); u++)
                    for (int v = low(bounds.minY); v < high(bounds.maxY); v++)
                        for (int w = low(bounds.minZ); w < high(bounds.maxZ); w++) {
                            double x = origin.x + (u + .5) / VOXELS;
                            double y = origin.y + (v + .5) / VOXELS;
                            double z = origin.z + (w + .5) / VOXELS;
                            if (solid.contains(x, y, z))
                                shape.fill(x0 + u * columns.getStepX() + v * rows.getStepX()
                                                + w * layers.getStepX(),
                                        y0 + u * columns.getStepY() + v * rows.getStepY()
                                                + w * layers.getStepY(),
                                        z0 + u * columns.getStepZ() + v * rows.getStepZ()
                                                + w * layers.getStepZ());
                        }
            }
            // Empty grids become the shared empty shape. Others are compacted to fewer cells.
            return shape.isEmpty() ? Shapes.empty() : compact(new GridShape(shape, GRID, GRID, GRID));
        }
    }

    /** Caches the compacted union of the given shapes. */
    static synchronized VoxelShape collisionUnion(List<VoxelShape> shapes) {
        VoxelShape result = COLLISION_UNIONS.computeIfAbsent(shapes, cached -> {
            VoxelShape union = cached.getFirst();
            for (int index = 1; index < cached.size(); index++)
                union = Shapes.joinUnoptimized(union, cached.get(index), BooleanOp.OR);
            return union.isEmpty() ? Shapes.empty() : compact(union);
        });
        if (COLLISION_UNIONS.size() > 128) COLLISION_UNIONS.pollFirstEntry();
        return result;
    }

    /** Rebuilds a shape on a grid made only of its boxes' own edges. */
    private static VoxelShape compact(VoxelShape source) {
        List<AABB> boxes = source.toAabbs();
        DoubleAVLTreeSet xPlanes = new DoubleAVLTreeSet(), yPlanes = new DoubleAVLTreeSet(),
                zPlanes = new DoubleAVLTreeSet();
        for (AABB box : boxes) {
            xPlanes.add(box.minX);
            xPlanes.add(box.maxX);
            yPlanes.add(box.minY);
            yPlanes.add(box.maxY);
            zPlanes.add(box.minZ);
            zPlanes.add(box.maxZ);
        }
        DoubleList xCoords = DoubleList.of(xPlanes.toDoubleArray());
        DoubleList yCoords = DoubleList.of(yPlanes.toDoubleArray());
        DoubleList zCoords = DoubleList.of(zPlanes.toDoubleArray());
        BitSetDiscreteVoxelShape filled = new BitSetDiscreteVoxelShape(
                xCoords.size() - 1, yCoords.size() - 1, zCoords.size() - 1);
        for (AABB box : boxes) {
            // indexOf finds exact matches because each edge value was itself added to the plane
            // set.
            int maxX = xCoords.indexOf(box.maxX), maxY = yCoords.indexOf(box.maxY),
                    maxZ = zCoords.indexOf(box.maxZ);
            for (int x = xCoords.indexOf(box.minX); x < maxX; x++)
                for (int y = yCoords.indexOf(box.minY); y < maxY; y++)
                    for (int z = zCoords.indexOf(box.minZ); z < maxZ; z++) filled.fill(x, y, z);
        }
        return new GridShape(filled, xCoords, yCoords, zCoords);
    }

    /**
     * Index of the first voxel a coordinate reaches, clamped to 0..32. EPS keeps a bound lying
     * exactly on a voxel plane from pulling in the voxel it only touches.
     */
    private static int low(double coordinate) {
        return Math.clamp((int) Math.floor(coordinate * VOXELS + EPS), 0, VOXELS);
    }

    /**
     * Exclusive end index. For example, 0.5 gives 16 both here and in low, which is an empty
     * range.
     */
    private static int high(double coordinate) {
        return Math.clamp((int) Math.ceil(coordinate * VOXELS - EPS), 0, VOXELS);
    }

    /** A convex volume bounded by its face planes and, for hinge slices, one clipping plane. */
    private static final class Solid {
        private final AABB bounds;
        /**
         * Four numbers per plane: the normal and its offset. A point is inside when normal·point
         * <= offset holds for every plane.
         */
        private final double[] planes;

        Solid(List<ArmorMesh.Face> faces, int clipNormalX, int bone, Transform transform) {
            Vec3 first = faces.getFirst().vertices().getFirst();
            AABB box = new AABB(first, first);
            planes = new double[(faces.size() + (clipNormalX == 0 ? 0 : 1)) * 4];
            int index = 0;
            for (ArmorMesh.Face face : faces) {
                for (Vec3 vertex : face.vertices()) box = box.minmax(new AABB(vertex, vertex));
                Vec3 normal = face.normal();
                planes[index++] = normal.x;
                planes[index++] = normal.y;
                planes[index++] = normal.z;
                // EPS makes points lying on a face count as inside.
                planes[index++] = normal.dot(face.vertices().getFirst()) + EPS;
            }
            if (clipNormalX != 0) {
                Vec3 normal = transform.normal(bone, new Vec3(clipNormalX, 0.0, 0.0));
                planes[index++] = normal.x;
                planes[index++] = normal.y;
                planes[index++] = normal.z;
                // The clip plane's normal is rotated by this bone, and the plane passes through
                // the outer pivot as moved by the same transform.
                planes[index] = normal.dot(transform.point(bone, transform.outer)) + EPS;
            }
            bounds = box;
        }

        boolean contains(double x, double y, double z) {
            for (int index = 0; index < planes.length; index += 4)
                if (planes[index] * x + planes[index + 1] * y + planes[index + 2] * z > planes[index + 3])
                    return false;
            return true;
        }
    }

    /** A raw voxel occupancy grid with exact block-local coordinates. */
    private static final class GridShape extends VoxelShape {
        private final DoubleList x, y, z;

        /**
         * Each coordinate list must have one more entry than the grid has cells on that axis.
         */
        GridShape(BitSetDiscreteVoxelShape shape, DoubleList x, DoubleList y, DoubleList z) {
            super(shape);
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override public DoubleList getCoords(Direction.Axis axis) {
            return switch (axis) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }

    /** Outline and ray-trace shape made from the poses of the given targets. */
    static final class Selection extends VoxelShape {
        private final BlockPos cell;
        private final List<Target> targets;

        Selection(BlockPos cell, List<Target> targets) {
            super(BitSetDiscreteVoxelShape.withFilledBounds(1, 1, 1, 0, 0, 0, 1, 1, 1));
            this.cell = cell.immutable();
            this.targets = targets;
        }

        @Override
        public DoubleList getCoords(Direction.Axis axis) {
            return UNIT;
        }

        @Override
        public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos position) {
            // The hit names its target's anchor, so it is re-addressed to the queried block.
            BlockHitResult hit = trace(from, to);
            return hit == null ? null : hit.withPosition(position);
        }

        /** Traces the pose meshes rather than their voxelized collision. */
        BlockHitResult trace(Vec3 from, Vec3 to) {
            AABB bounds = new AABB(cell).inflate(EPS);
            BlockHitResult best = null;
            double bestFraction = Double.POSITIVE_INFINITY;
            for (Target target : targets) {
                Vec3 anchor = Vec3.atLowerCornerOf(target.anchor);
                // The ray is moved into each target's local frame, and the hit fraction is reused
                // on the world segment.
                ArmorMesh.Hit hit = target.pose.mesh.clip(
                        target.orientation.localPoint(from.subtract(anchor)),
                        target.orientation.localPoint(to.subtract(anchor)));
                if (hit == null || hit.fraction() >= bestFraction) continue;
                Vec3 point = from.lerp(to, hit.fraction());
                // Hits outside this cell (widened by EPS) are left to the block they fall in.
                if (!bounds.contains(point)) continue;
                Vec3 normal = target.orientation.vector(hit.normal());
                // The side is the world axis nearest to the mesh normal after mapping it back
                // through the orientation.
                best = new BlockHitResult(point, Direction.getNearest(normal.x, normal.y, normal.z),
                        target.anchor, false);
                bestFraction = hit.fraction();
            }
            return best;
        }

        @Override
        public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
            for (Target target : targets) {
                // Offset of the target's anchor from this cell, so that edges are given relative
                // to the cell's corner.
                Vec3 local = Vec3.atLowerCornerOf(target.anchor.subtract(cell));
                for (ArmorMeshOutline.Line line : target.pose.outline()) {
                    Vec3 a = target.orientation.point(line.a()).add(local);
                    Vec3 b = target.orientation.point(line.b()).add(local);
                    consumer.consume(a.x, a.y, a.z, b.x, b.y, b.z);
                }
            }
        }
    }
}
