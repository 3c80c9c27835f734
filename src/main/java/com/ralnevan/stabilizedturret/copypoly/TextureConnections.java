/*
 * Decides how connected textures join across neighbouring blocks. Each block is reduced to a Cell:
 * a TextureSurface built from poly geometry, a damaged armor mesh or a single in-block box, plus
 * the material to copy and whether it takes part. For one patch of the origin's surface,
 * Neighborhood lazily reads the surrounding cells, keeps side neighbours that share an edge and
 * diagonals both edges reach, and packs this into Context bitmasks, for the whole patch or per
 * band region. view then shows a renderer the world with connected neighbours replaced by their
 * materials, and built surfaces are cached in maps shared across threads.
 */
package com.ralnevan.stabilizedturret.copypoly;

import com.ralnevan.stabilizedturret.content.armor.ArmorDamage;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.TextureSurface;
import com.simibubi.create.content.decoration.copycat.FilteredBlockAndTintGetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class TextureConnections {
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Keyed by the Polyhedron's own equality, held weakly, and guarded by locking on the map
     * because WeakHashMap is not synchronized.
     */
    private static final Map<Polyhedron, TextureSurface> HULLS = new WeakHashMap<>();
    /**
     * Keyed by mesh identity, not equality; guarded by locking on the map.
     */
    private static final Map<ArmorMesh, TextureSurface> DAMAGE = new IdentityHashMap<>();
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used box when a 65th is added,
     * keeping at most 64.
     */
    private static final Map<AABB, TextureSurface> BOXES = Collections.synchronizedMap(
            new LinkedHashMap<AABB, TextureSurface>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<AABB, TextureSurface> entry) {
                    return size() > 64;
                }
            });
    /**
     * Shared answer for anything that does not take part: empty surface, no material, disabled.
     */
    private static final Cell NO_SURFACE = new Cell(TextureSurface.EMPTY, null, false);

    public record Cell(TextureSurface surface, BlockState material, boolean enabled) {}

    /**
     * Both fields are bitmasks over the 3x3x3 offsets from bit: neighbors marks connected cells,
     * front marks cells in front of the patch that count as occluders.
     */
    public record Context(int neighbors, int front) {
        public static final Context ISOLATED = new Context(0, 0);

        public boolean connects(BlockPos offset) {
            return (neighbors & bit(offset)) != 0;
        }

        /**
         * An offset is visible when it is connected or occluding; view uses this to pick which
         * positions pass its filter.
         */
        private boolean visible(BlockPos offset) {
            return ((neighbors | front) & bit(offset)) != 0;
        }
    }

    public record Region(Context context, TextureSurface.Range u, TextureSurface.Range v) {
        public static final Region ISOLATED = new Region(Context.ISOLATED, TextureSurface.Range.UNIT,
                TextureSurface.Range.UNIT);
    }

    private TextureConnections() {}

    /**
     * A dominant result of 0 picks x, 1 picks y and anything else z, and that component's sign
     * picks the side: dominant 1 with negative y gives DOWN.
     */
    public static Direction direction(Polyhedron.Plane plane) {
        return switch (Polyhedron.dominant(plane)) {
            case 0 -> plane.x() > 0 ? Direction.EAST : Direction.WEST;
            case 1 -> plane.y() > 0 ? Direction.UP : Direction.DOWN;
            default -> plane.z() > 0 ? Direction.SOUTH : Direction.NORTH;
        };
    }

    /**
     * Each cache is read under its lock, the surface is built outside it, and computeIfAbsent
     * keeps only the first stored value, so concurrent builders all return one instance. A
     * non-null damage mesh replaces the hull entirely.
     */
    public static TextureSurface surface(Polyhedron poly, ArmorMesh damage) {
        if (damage != null) {
            synchronized (DAMAGE) {
                TextureSurface cached = DAMAGE.get(damage);
                if (cached != null) return cached;
            }
            TextureSurface built = new TextureSurface(damage.faces().stream()
                    .map(face -> new TextureSurface.Face(
                            damageDirection(face.normal()), face.normal(), face.vertices()))
                    .toList());
            synchronized (DAMAGE) {
                // Clearing before the insert keeps the map at no more than 64 meshes.
                if (DAMAGE.size() >= 64) DAMAGE.clear();
                return DAMAGE.computeIfAbsent(damage, ignored -> built);
            }
        }
        synchronized (HULLS) {
            TextureSurface cached = HULLS.get(poly);
            if (cached != null) return cached;
        }

        TextureSurface built = new TextureSurface(poly.faces().stream().map(face -> {
            Polyhedron.Plane plane = face.plane();
            Vec3 normal = new Vec3(plane.x(), plane.y(), plane.z()).normalize();
            List<Vec3> vertices = face.vertices().stream()
                    .map(p -> new Vec3(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0))
                    .toList();
            return new TextureSurface.Face(direction(plane), normal, vertices);
        }).toList(), poly.renderBothSides());
        synchronized (HULLS) {
            return HULLS.computeIfAbsent(poly, ignored -> built);
        }
    }

    /**
     * Picks the largest absolute component, preferring y and then x on ties within 1e-8: (0.7071,
     * 0.7071, 0) gives UP and (0.6, 0, 0.6) gives EAST.
     */
    private static Direction damageDirection(Vec3 normal) {
        double x = Math.abs(normal.x);
        double y = Math.abs(normal.y);
        double z = Math.abs(normal.z);
        double eps = 1.0e-8;
        if (y >= x - eps && y >= z - eps) {
            return normal.y > 0.0 ? Direction.UP : Direction.DOWN;
        }
        if (x >= z - eps) {
            return normal.x > 0.0 ? Direction.EAST : Direction.WEST;
        }
        return normal.z > 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    public static Cell polyCell(ModelData data) {
        Polyhedron poly = data.get(PolyBlockEntity.GEOMETRY);
        PolyBlockEntity.TextureSettings settings = data.get(PolyBlockEntity.TEXTURE_SETTINGS);
        // Texturing is off unless geometry and enabled settings are both present; a null armor
        // mesh falls through to the plain hull.
        if (poly == null || settings == null || !settings.enabled()) return NO_SURFACE;
        TextureSurface geometry = surface(poly, data.get(PolyArmorAccess.MESH));
        return new Cell(geometry, settings.material(), true);
    }

    private static Cell read(BlockAndTintGetter world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.getBlock() instanceof PolyBlock) {
            ModelData data = world.getModelData(pos);
            // Model data carrying texture settings wins; otherwise the block entity is asked,
            // using its damaged render mesh when the armor reports damage.
            if (data.has(PolyBlockEntity.TEXTURE_SETTINGS))
                return polyCell(data);
            if (world.getBlockEntity(pos) instanceof PolyBlockEntity entity
                    && entity.connectedTextures()) {
                Polyhedron poly = entity.visualGeometry();
                ArmorDamage damage = entity instanceof PolyArmorAccess armor ? armor.fireControl$armorDamage() : null;
                ArmorMesh mesh = damage != null && damage.damaged() ? damage.renderMesh(poly) : null;
                return new Cell(surface(poly, mesh), entity.getMaterial(), true);
            }
            return NO_SURFACE;
        }
        // Other blocks take part only when their shape is exactly one box inside the unit cube;
        // such cells carry no material, so view shows them as the world has them.
        if (state.isAir()) return NO_SURFACE;
        VoxelShape shape = state.getShape(world, pos);
        if (shape.isEmpty()) return NO_SURFACE;
        List<AABB> boxes = shape.toAabbs();
        if (boxes.size() != 1) return NO_SURFACE;
        AABB box = boxes.getFirst();
        if (box.minX < 0.0 || box.minY < 0.0 || box.minZ < 0.0
                || box.maxX > 1.0 || box.maxY > 1.0 || box.maxZ > 1.0) return NO_SURFACE;
        return new Cell(BOXES.computeIfAbsent(box, TextureSurface::box), null, true);
    }

    public static boolean connects(BlockAndTintGetter world, BlockPos from, BlockPos to, Direction face) {
        return connectedCell(world, from, to, face).enabled();
    }

    static Cell connectedCell(BlockAndTintGetter world, BlockPos from, BlockPos to, Direction face) {
        // The offset must lie in the 3x3x3 cube and, when a face is given, in that face's plane:
        // with face UP, (1, 0, 0) passes and (1, 1, 0) is rejected.
        if (from == null || to == null) return NO_SURFACE;
        BlockPos offset = to.subtract(from);
        if (bit(offset) == 0 || (face != null && offset.get(face.getAxis()) != 0)) return NO_SURFACE;
        Cell source = read(world, from);
        if (!source.enabled()) return NO_SURFACE;
        // A zero offset asks whether the block itself has a patch facing that way, or any patch
        // when face is null.
        if (from.equals(to)) {
            boolean hasFace = source.surface().patches().stream()
                    .anyMatch(candidate -> face == null || candidate.direction() == face);
            return hasFace ? source : NO_SURFACE;
        }
        Neighborhood vicinity = new Neighborhood(world, from, source, Map.of());
        boolean matched = false;
        // With a face, every patch facing it must connect and at least one must exist; without a
        // face, the first connecting patch in any direction is enough.
        for (TextureSurface.Patch patch : source.surface().patches()) {
            if (face != null && patch.direction() != face) continue;
            boolean connected = vicinity.context(patch).connects(offset);
            if (face == null && connected) return vicinity.cell(offset);
            if (face != null && !connected) return NO_SURFACE;
            matched |= connected;
        }
        return matched ? vicinity.cell(offset) : NO_SURFACE;
    }

    /**
     * Cells are read lazily and cached by offset from pos; overrides, keyed by absolute position,
     * take the place of what the world holds.
     */
    public static final class Neighborhood {
        private final BlockAndTintGetter world;
        private final BlockPos pos;
        private final Cell origin;
        private final Map<BlockPos, Cell> overrides;

        private record Edge(Direction side, BlockPos offset, Cell cell, TextureSurface.Join join) {}
        private record Corner(int edges, int neighbor, int front) {}
        private record Neighbors(Direction projection, int front, List<Edge> edges, List<Corner> corners) {
            /**
             * With allowPartial false only complete joins count, giving one answer for the whole
             * patch; with true the join is tested at the sample point. along is the coordinate
             * running along the edge, v for an edge on the u axis.
             */
            Context at(double u, double v, boolean allowPartial) {
                int connected = 0;
                int occluders = front;
                for (Edge edge : edges) {
                    double along = edge.side().getAxis() == TextureSurface.uAxis(projection) ? v : u;
                    if (allowPartial ? !edge.join().connectsAt(along) : !edge.join().complete()) continue;
                    connected |= bit(edge.offset());
                    // For an outer patch, a neighbour whose join is outer here also marks the cell
                    // in front of that neighbour as an occluder.
                    if (front != 0 && edge.join().outerAt(along))
                        occluders |= bit(edge.offset().relative(projection));
                }
                // A diagonal counts only once both of its side edges are connected, so this pass
                // must follow the edge pass.
                for (Corner corner : corners) {
                    if ((connected & corner.edges()) != corner.edges()) continue;
                    connected |= corner.neighbor();
                    occluders |= corner.front();
                }
                return new Context(connected, occluders);
            }
        }

        private final Map<BlockPos, Cell> cells = new HashMap<>();

        public Neighborhood(BlockAndTintGetter world, BlockPos pos, Cell origin, Map<BlockPos, Cell> overrides) {
            this.world = world;
            this.pos = pos.immutable();
            this.origin = origin;
            this.overrides = overrides;
            // Seeding offset zero means cell never reads the origin from the world or from
            // overrides.
            cells.put(BlockPos.ZERO, origin);
        }

        private Cell cell(BlockPos offset) {
            return cells.computeIfAbsent(offset, key -> {
                BlockPos target = pos.offset(key);
                Cell changed = overrides.get(target);
                return changed != null ? changed : read(world, target);
            });
        }

        public Context context(TextureSurface.Patch patch) {
            // Samples the patch centre with complete joins only.
            if (!origin.enabled()) return Context.ISOLATED;
            return neighbors(patch).at(0.5, 0.5, false);
        }

        public List<Region> regions(TextureSurface.Patch patch) {
            if (!origin.enabled()) return List.of(Region.ISOLATED);
            Neighbors neighbors = neighbors(patch);
            // u bands come from edges on the v axis, whose coverage runs along u, and v bands the
            // other way round.
            List<TextureSurface.Range> u = bands(neighbors.edges(), TextureSurface.vAxis(patch.direction()));
            List<TextureSurface.Range> v = bands(neighbors.edges(), TextureSurface.uAxis(patch.direction()));
            // Every u band is paired with every v band and sampled at its midpoint, so three u
            // bands and one v band give three regions.
            ArrayList<Region> result = new ArrayList<>(u.size() * v.size());
            for (TextureSurface.Range column : u) {
                for (TextureSurface.Range row : v) {
                    Context context = neighbors.at(column.midpoint(), row.midpoint(), true);
                    result.add(new Region(context, column, row));
                }
            }
            return result;
        }

        private static List<TextureSurface.Range> bands(List<Edge> edges, Direction.Axis edgeAxis) {
            TreeSet<Double> cuts = new TreeSet<>();
            for (Edge edge : edges) {
                // Only partial joins cut the patch; coverage ends strictly inside 0 to 1 become
                // cuts, sorted and deduplicated by the TreeSet. Coverage [0.25, 0.75] gives bands
                // [0, 0.25], [0.25, 0.75] and [0.75, 1].
                if (edge.side().getAxis() != edgeAxis || edge.join().complete()) continue;
                for (TextureSurface.Range range : edge.join().coverage()) {
                    if (range.start() > 0.0) cuts.add(range.start());
                    if (range.end() < 1.0) cuts.add(range.end());
                }
            }
            if (cuts.isEmpty()) return List.of(TextureSurface.Range.UNIT);
            ArrayList<TextureSurface.Range> bands = new ArrayList<>(cuts.size() + 1);
            double start = 0.0;
            for (double cut : cuts) {
                bands.add(new TextureSurface.Range(start, cut));
                start = cut;
            }
            bands.add(new TextureSurface.Range(start, 1.0));
            return bands;
        }

        private Neighbors neighbors(TextureSurface.Patch patch) {
            Direction face = patch.direction();
            ArrayList<Edge> edges = new ArrayList<>(4);
            int front = patch.outerFace() ? bit(BlockPos.ZERO.relative(face)) : 0;
            for (Direction side : DIRECTIONS) {
                // Only sides perpendicular to the face that the patch touches can hold edge
                // neighbours; disabled cells and joins without coverage are dropped.
                if (side.getAxis() == face.getAxis() || !patch.touches(side)) continue;
                BlockPos offset = BlockPos.ZERO.relative(side);
                Cell cell = cell(offset);
                if (!cell.enabled()) continue;
                TextureSurface.Join join = origin.surface().join(patch, side, face, cell.surface());
                if (join.coverage().isEmpty()) continue;
                edges.add(new Edge(side, offset, cell, join));
            }

            ArrayList<Corner> corners = new ArrayList<>(4);
            // Every pair of edges is tried; corner rejects parallel pairs such as EAST with WEST.
            for (int i = 0; i < edges.size(); i++) {
                Edge first = edges.get(i);
                for (int j = i + 1; j < edges.size(); j++) {
                    Edge second = edges.get(j);
                    Corner corner = corner(first, second, face, patch.outerFace());
                    if (corner != null) corners.add(corner);
                }
            }
            return new Neighbors(face, front, edges, corners);
        }

        /**
         * Both neighbours must reach a patch at the shared corner, and joining each onward into
         * the diagonal cell must land on the same patch instance. For face UP with edges EAST and
         * SOUTH, the diagonal is (1, 0, 1) and its front cell (1, 1, 1).
         */
        private Corner corner(Edge first, Edge second, Direction face, boolean outer) {
            Direction a = first.side();
            Direction b = second.side();
            if (a.getAxis() == b.getAxis()) return null;
            TextureSurface.Patch firstPatch = first.join().atCorner(b);
            TextureSurface.Patch secondPatch = second.join().atCorner(a);
            if (firstPatch == null || secondPatch == null) return null;

            BlockPos offset = first.offset().offset(second.offset());
            Cell diagonal = cell(offset);
            if (!diagonal.enabled()) return null;
            TextureSurface.Patch across = first.cell().surface()
                    .join(firstPatch, b, face, diagonal.surface())
                    .atCorner(a.getOpposite());
            if (across == null
                    || second.cell().surface().join(
                            secondPatch, a, face, diagonal.surface()).atCorner(b.getOpposite()) != across)
                return null;

            // The diagonal occludes only when both the origin patch and the diagonal patch are
            // outer faces.
            int front = outer && across.outerFace() ? bit(offset.relative(face)) : 0;
            return new Corner(bit(first.offset()) | bit(second.offset()), bit(offset), front);
        }

        /**
         * The origin answers with the given material and connected neighbours with their cell
         * materials; a substituted state comes with no block entity and empty model data, so it is
         * never paired with the real block's data. Positions without a substitute, including
         * connected cells with no material, fall through to the world.
         */
        public BlockAndTintGetter view(Context context, BlockState material) {
            return new FilteredBlockAndTintGetter(world,
                    p -> p.equals(pos) || context.visible(p.subtract(pos))) {
                private BlockState copiedState(BlockPos target) {
                    if (target.equals(Neighborhood.this.pos)) return material;
                    BlockPos offset = target.subtract(Neighborhood.this.pos);
                    return context.connects(offset) ? Neighborhood.this.cell(offset).material() : null;
                }

                @Override
                public BlockState getBlockState(BlockPos target) {
                    BlockState copied = copiedState(target);
                    return copied != null ? copied : super.getBlockState(target);
                }

                @Override
                public BlockEntity getBlockEntity(BlockPos target) {
                    return copiedState(target) != null ? null : super.getBlockEntity(target);
                }

                @Override
                public ModelData getModelData(BlockPos target) {
                    return copiedState(target) != null ? ModelData.EMPTY : super.getModelData(target);
                }
            };
        }
    }

    // One bit per offset in the surrounding 3x3x3 cube; 0 for offsets outside it.
    private static int bit(BlockPos offset) {
        // The index is (y+1)*9 + (z+1)*3 + (x+1), from 0 to 26, so the origin is bit 13 and (1, 0,
        // -1) is bit 11.
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        if (Math.abs(x) > 1 || Math.abs(y) > 1 || Math.abs(z) > 1) return 0;
        return 1 << (((y + 1) * 9) + ((z + 1) * 3) + x + 1);
    }
}
