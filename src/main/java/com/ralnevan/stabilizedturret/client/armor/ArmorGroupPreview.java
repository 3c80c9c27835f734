/*
 * Builds the group armour preview by cutting one draft polyhedron into per-member unit cells,
 * baking each cell's quads with that member's own material, and drawing them in the world. Both
 * table and renderWorld call update first, which rebuilds the cached tiles and material table only
 * when the draft instance or any member's material, model or connection flag has changed. update
 * works in two passes: every member's clipped surface is collected into one map before any cell is
 * baked, because each neighbourhood reads the other cells for connected textures.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.ArmorGroupMenu;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.TextureConnections;
import com.ralnevan.stabilizedturret.copypoly.client.PolyModel;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.TextureSurface;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

/**
 * Edit-time preview for a block group sharing one armor skin.
 * The draft mesh is clipped against every member cell and painted with
 * each member's own material. The material table and the world-space pass
 * consume the same cached per-cell quads.
 */
final class ArmorGroupPreview {

    private final ArmorGroupMenu menu;
    /**
     * Member offsets from the menu origin; inCell uses them to tell whether a face on a cell
     * boundary has a member behind it.
     */
    private final Set<BlockPos> cells;

    /**
     * Compared by reference in update, so an unchanged reference counts as an unchanged draft.
     */
    private Polyhedron cachedDraft;
    private List<Source> cachedSources = List.of();
    private List<Tile> tiles = List.of();
    private List<PolyScreen.MaterialPreview> table = List.of();

    ArmorGroupPreview(final ArmorGroupMenu menu) {
        this.menu = menu;
        this.cells = menu.members().stream()
                .map(m -> m.pos().subtract(menu.origin()))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Returns the per-member quad lists for the screen's material table, rebuilding them first if
     * the draft or any member changed.
     */
    List<PolyScreen.MaterialPreview> table(final Minecraft minecraft, final Polyhedron draft) {
        this.update(minecraft, draft);

        return this.table;
    }

    private void update(final Minecraft minecraft, final Polyhedron draft) {
        final ClientLevel level = minecraft.level;

        // Without a level no block entities can be read, so the previous caches stay as they are.
        if (level == null) return;

        final var sources = new ArrayList<Source>(this.cells.size());

        for (final var member : this.menu.members()) {
            final var pos = member.pos();
            final var polyBlockEntity = level.getBlockEntity(pos) instanceof PolyBlockEntity be ? be : null;
            // A member without a poly block entity is previewed with the copycat base default
            // state and counts as connected.
            final var material = polyBlockEntity == null
                    ? AllBlocks.COPYCAT_BASE.getDefaultState()
                    : polyBlockEntity.getMaterial();

            sources.add(new Source(
                    pos, pos.subtract(this.menu.origin()),
                    material, minecraft.getBlockRenderer().getBlockModel(material),
                    polyBlockEntity == null || polyBlockEntity.connectedTextures()
            ));
        }

        // Sources are rebuilt on every call, so a material swap in the world invalidates the cache
        // even when the draft is the same object.
        if (draft == this.cachedDraft && sources.equals(this.cachedSources)) return;

        // Face conversion does not depend on the cell, so it is done once and shared by all
        // members.
        final var meshFaces = draft.faces().stream().map(ArmorGroupPreview::surface).toList();
        final var draftCells = new HashMap<BlockPos, TextureConnections.Cell>();

        // Every cell must be in draftCells before the baking loop, since each Neighborhood looks
        // up the other members' surfaces.
        for (final var source : sources) {
            final var surface = new TextureSurface(
                    this.inCell(meshFaces, source.offset), draft.renderBothSides()
            );

            draftCells.put(source.pos, new TextureConnections.Cell(surface, source.material, source.connected));
        }

        final var baked = new ArrayList<Tile>(sources.size());
        final var preview = new ArrayList<PolyScreen.MaterialPreview>(sources.size());

        for (final var source : sources) {
            final var cell = draftCells.get(source.pos);
            final var neighborhood = new TextureConnections.Neighborhood(level, source.pos, cell, draftCells);
            final var layers = PolyModel.previewLayers(
                    cell, source.model, source.pos, neighborhood, draft.renderBothSides()
            );

            baked.add(new Tile(source, layers));

            // The table gets all layers flattened together; only the world pass separates them by
            // render type.
            final var quads = layers.values().stream().flatMap(List::stream).toList();

            preview.add(new PolyScreen.MaterialPreview(
                    source.pos, source.material, Vec3.atLowerCornerOf(source.offset), quads
            ));
        }

        // Caches are replaced only after every member has baked, so an exception part way leaves
        // the previous state intact.
        this.cachedDraft = draft;
        this.cachedSources = List.copyOf(sources);
        this.tiles = List.copyOf(baked);
        this.table = List.copyOf(preview);
    }

    void renderWorld(
            final Minecraft minecraft, final Polyhedron draft, final Matrix4f view,
            final Matrix4d localToWorld, final Vec3 camera
    ) {
        if (minecraft.level == null) return;

        this.update(minecraft, draft);

        // Subtracting the camera before the cast to float keeps coordinates small; e.g. a
        // translation of 1000000.25 with the camera at 1000000.0 becomes 0.25, which a float holds
        // exactly.
        final var relative = new Matrix4d(localToWorld).setTranslation(
                localToWorld.m30() - camera.x, localToWorld.m31() - camera.y, localToWorld.m32() - camera.z
        );
        final var pose = new PoseStack();

        pose.mulPose(view);
        pose.mulPose(new Matrix4f(relative));

        final var buffers = minecraft.renderBuffers().bufferSource();
        final boolean open = draft.renderBothSides();

        // The pose already contains the view matrix, so the model-view stack is set to identity to
        // avoid applying it twice; the finally block restores it even if drawing throws.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            // Passes run in enum order, so translucent quads are drawn and flushed after solid and
            // cutout ones.
            for (final var layer : Pass.values()) {
                final var renderType = worldType(layer, open);

                for (final var tile : this.tiles) {
                    final var source = tile.source;

                    pose.pushPose();
                    // Baked quads are in cell-local coordinates, so each tile is shifted by its
                    // offset from the origin.
                    pose.translate(source.offset.getX(), source.offset.getY(), source.offset.getZ());

                    for (final var entry : tile.layers.entrySet()) {
                        // Several block render types can fall into one pass, so each tile's layers
                        // are filtered to the current one.
                        if (pass(entry.getKey()) != layer || entry.getValue().isEmpty()) continue;

                        final var vertices = buffers.getBuffer(renderType);
                        // Light is sampled at the member's world position, not where the draft is
                        // displayed.
                        final int light = LevelRenderer.getLightColor(minecraft.level, source.material, source.pos);

                        for (final var quad : entry.getValue()) {
                            // Untinted quads use white; e.g. a block colour of 0x80FF40 gives r =
                            // 128/255 ≈ 0.50, g = 1.0, b = 64/255 ≈ 0.25.
                            final int tint = quad.isTinted()
                                    ? minecraft.getBlockColors()
                                    .getColor(source.material, minecraft.level, source.pos, quad.getTintIndex())
                                    : 0xFFFFFF;

                            vertices.putBulkData(
                                    pose.last(), quad,
                                    ((tint >> 16) & 0xFF) / 255f,
                                    ((tint >> 8) & 0xFF) / 255f,
                                    (tint & 0xFF) / 255f,
                                    1f, light, OverlayTexture.NO_OVERLAY
                            );
                        }
                    }

                    pose.popPose();
                }

                // Flushing after each pass keeps the order between passes; when open maps solid
                // and cutout to the same type, the second flush draws only what the cutout pass
                // added.
                buffers.endBatch(renderType);
            }
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Translucent, translucent moving block and tripwire layers go to the translucent pass, solid
     * to solid, and every other type to cutout.
     */
    private static Pass pass(final RenderType renderType) {
        if (renderType == RenderType.translucent() || renderType == RenderType.translucentMovingBlock()
                || renderType == RenderType.tripwire()) return Pass.TRANSLUCENT;

        return renderType == RenderType.solid() ? Pass.SOLID : Pass.CUTOUT;
    }

    /**
     * When the draft renders both sides, no-cull types are used so back faces show; otherwise
     * culling types are chosen per pass.
     */
    private static RenderType worldType(final Pass layer, final boolean open) {
        final ResourceLocation atlas = TextureAtlas.LOCATION_BLOCKS;

        return switch (layer) {
            case SOLID -> open ? RenderType.entityCutoutNoCull(atlas) : RenderType.entitySolid(atlas);
            case CUTOUT -> open ? RenderType.entityCutoutNoCull(atlas) : RenderType.entityCutout(atlas);
            case TRANSLUCENT -> open ? RenderType.entityTranslucent(atlas) : RenderType.entityTranslucentCull(atlas);
        };
    }

    /**
     * Converts a face from sixteenth units to block units, e.g. vertex (8, 16, 4) becomes (0.5,
     * 1.0, 0.25), and records its bounding box for the cell tests in inCell.
     */
    private static Surface surface(final Polyhedron.Face source) {
        final var points = source.vertices().stream()
                .map(vertex -> new Vec3(vertex.x() / 16.0, vertex.y() / 16.0, vertex.z() / 16.0))
                .toList();

        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

        for (final var p : points) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }

        return new Surface(PolyModel.direction(source.plane()), new ArmorMesh.Face(points),
                new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Returns the parts of the draft faces inside the unit cell at offset, in coordinates relative
     * to that cell's lower corner.
     */
    private List<TextureSurface.Face> inCell(final List<Surface> surfaces, final BlockPos offset) {
        final var result = new ArrayList<TextureSurface.Face>();
        final var origin = Vec3.atLowerCornerOf(offset);

        for (final var surface : surfaces) {
            final var b = surface.bounds;

            // Faces whose box misses the cell are rejected before clipping; the test is inclusive,
            // so a box only touching a cell side still passes.
            if (b.maxX < origin.x || b.minX > origin.x + 1 || b.maxY < origin.y || b.minY > origin.y + 1
                    || b.maxZ < origin.z || b.minZ > origin.z + 1) continue;

            final var axis = surface.side.getAxis();
            // A face pointing in a negative direction is tested against the cell's upper plane,
            // otherwise the lower one; with the check below, a face between two members is dropped
            // from the cell it points into and kept by the member behind it, so it is emitted
            // once, e.g. an UP face at y=1 is kept in cell y=0 and skipped in cell y=1.
            final double boundary = origin.get(axis)
                    + (surface.side.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? 1 : 0);

            // Faces lying on a shared boundary with another member cell are internal and skipped.
            if (b.min(axis) == boundary && b.max(axis) == boundary
                    && this.cells.contains(offset.relative(surface.side.getOpposite()))) continue;

            var polygon = surface.face.vertices();

            // Clips against the lower then upper plane of each axis, keeping the polygon within
            // origin to origin+1 on x, y and z; below three vertices no area is left, so the
            // remaining axes are skipped.
            for (final var dimension : Direction.Axis.values()) {
                final double min = origin.get(dimension);

                polygon = clip(
                        clip(polygon, dimension, min, true), dimension, min + 1, false
                );

                if (polygon.size() < 3) break;
            }

            if (polygon.size() >= 3) {
                // Cell-local coordinates are what renderWorld expects, since it translates each
                // tile back by its offset.
                final var local = polygon.stream().map(p -> p.subtract(origin)).toList();

                result.add(new TextureSurface.Face(surface.side, surface.face.normal(), local));
            }
        }

        return result;
    }

    /**
     * Keeps the part of the polygon on one side of a plane across axis: lower keeps coordinates at
     * or above limit, otherwise at or below; starting from the last vertex makes the closing edge
     * part of the loop.
     */
    private static List<Vec3> clip(
            final List<Vec3> polygon, final Direction.Axis axis, final double limit, final boolean lower
    ) {
        if (polygon.isEmpty()) return polygon;

        final var result = new ArrayList<Vec3>(polygon.size() + 1);
        var prev = polygon.getLast();
        var prevDistance = prev.get(axis) - limit;

        for (final var p : polygon) {
            final var distance = p.get(axis) - limit;
            final var had = lower ? prevDistance >= 0 : prevDistance <= 0;
            final var has = lower ? distance >= 0 : distance <= 0;

            // An intersection is added only on a real crossing; a vertex exactly on the plane
            // counts as inside and is kept once. E.g. prev x=-0.5, p x=0.5, limit 0: t = -0.5 /
            // (-0.5 - 0.5) = 0.5, the midpoint.
            if (has != had && prevDistance != 0 && distance != 0) {
                result.add(prev.lerp(p, prevDistance / (prevDistance - distance)));
            }

            if (has) result.add(p);

            prev = p;
            prevDistance = distance;
        }

        return result;
    }

    private record Surface(Direction side, ArmorMesh.Face face, AABB bounds) {}

    /**
     * Record equality over these fields is what update uses to detect a changed member.
     */
    private record Source(
            BlockPos pos, BlockPos offset, BlockState material, BakedModel model, boolean connected
    ) {}

    private record Tile(Source source, Map<RenderType, List<BakedQuad>> layers) {}

    /**
     * Declaration order is the draw order in renderWorld.
     */
    private enum Pass { SOLID, CUTOUT, TRANSLUCENT }
}
