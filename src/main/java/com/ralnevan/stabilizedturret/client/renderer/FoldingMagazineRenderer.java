/*
 * Draws the folding magazine block entity and its item from generated geometry rather than a baked
 * model. render gathers the part, fold progress, optional camouflage block and, inside a Sable
 * sub-level, a FoldingMagazineLighting, then hands them to draw. draw takes a mesh from the shared
 * cache, building it by cutting every geometry face into pieces that each fit one 16-unit texture
 * tile, and emits each piece through the animated transform and the orientation. Per-side sprites
 * and tints come from the camouflage block's baked quads, otherwise the mod's own sprite. The item
 * path calls the same draw with no level, state or lighting.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineBlock;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineBlockEntity;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineGeometry;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineGeometry.Face;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineGeometry.Part;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineGeometry.Transform;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineGeometry.Vertex;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineOrientation;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FoldingMagazineRenderer implements BlockEntityRenderer<FoldingMagazineBlockEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "block/folding_magazine");
    private static final FoldingMagazineGeometry.Dimensions INVENTORY_DIMENSIONS =
            new FoldingMagazineGeometry.Dimensions(16, 16);
    // Bounded access-ordered cache of built meshes
    private static final Map<MeshKey, List<RenderFace>> MESHES =
            new LinkedHashMap<>(128, 0.75F, true) {
                // With access order on, this evicts the least recently drawn mesh once more than
                // 256 keys are held.
                @Override
                protected boolean removeEldestEntry(Map.Entry<MeshKey, List<RenderFace>> eldest) {
                    return size() > 256;
                }
            };

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.FOLDING_MAGAZINE.get(), FoldingMagazineRenderer::new);
    }

    @SubscribeEvent
    public static void registerItem(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    Minecraft mc = Minecraft.getInstance();
                    renderer = new BlockEntityWithoutLevelRenderer(
                            mc.getBlockEntityRenderDispatcher(),
                            mc.getEntityModels()) {
                        @Override
                        public void renderByItem(ItemStack item, ItemDisplayContext context, PoseStack pose,
                                                 MultiBufferSource buffers, int light, int overlay) {
                            pose.pushPose();
                            boolean inventory = context == ItemDisplayContext.GUI;
                            // GUI icons draw the middle part at 16×16 raised by 7.5/16 of a block;
                            // other contexts draw the single part at default size, shifted 0.75
                            // along x and 0.5 up.
                            if (inventory) pose.translate(0.0, 0.46875, 0.0);
                            else pose.translate(0.75, 0.5, 0.0);
                            Part part = inventory ? Part.MIDDLE : Part.SINGLE;
                            FoldingMagazineGeometry.Dimensions dimensions = inventory
                                    ? INVENTORY_DIMENSIONS
                                    : FoldingMagazineGeometry.DEFAULT_DIMENSIONS;
                            // Progress 0 is the rest pose, and the null state, level, position and
                            // lighting select the mod sprite, white colour and the vanilla entity
                            // layers.
                            draw(part, dimensions, FoldingMagazineOrientation.FLOOR_NORTH, 0.0,
                                    pose, buffers, light, overlay, null, null, null, 0, null);
                            pose.popPose();
                        }
                    };
                }
                return renderer;
            }
        }, ModItems.FOLDING_MAGAZINE.get());
    }

    public FoldingMagazineRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(FoldingMagazineBlockEntity entity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = entity.getLevel();
        if (level == null) return;
        BlockPos pos = entity.getBlockPos();
        BlockState state = entity.getBlockState();
        FoldingMagazineOrientation orientation = FoldingMagazineOrientation.of(state);
        Part part = FoldingMagazineBlock.part(level, pos, orientation);
        // frame yields the animation time for the current open state at this partial tick;
        // dividing by DURATION scales it into the progress value Transform takes.
        double progress = entity.frame(level.getGameTime(), partialTick,
                state.getValue(FoldingMagazineBlock.OPEN)) / FoldingMagazineGeometry.DURATION;
        // A null material means the default sprite and also leaves orientation out of the mesh key
        // in draw.
        BlockState material = entity.hasCustomMaterial() ? entity.getMaterial() : null;
        draw(part, entity.dimensions(), orientation, progress, pose, buffers, light, overlay,
                material, level, pos, entity.textureRotation(),
                FoldingMagazineLighting.forBlock(level, pos, partialTick, material));
    }

    @Override
    public AABB getRenderBoundingBox(FoldingMagazineBlockEntity entity) {
        // Culling uses the block's box grown by 3 on every side, a 7×7×7-block region.
        return new AABB(entity.getBlockPos()).inflate(3.0);
    }

    private static void draw(Part part, FoldingMagazineGeometry.Dimensions dimensions,
                             FoldingMagazineOrientation orientation, double progress,
                             PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                             BlockState state, Level level, BlockPos pos, int textureRotation,
                             FoldingMagazineLighting lighting) {
        Minecraft client = Minecraft.getInstance();
        TextureAtlasSprite base = client.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(TEXTURE);
        // Only a camouflage block whose chunk layer is translucent switches to a translucent
        // layer; the item and plain blocks draw as cutout.
        boolean translucent = state != null && ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent();
        RenderType layer = lighting != null
                ? FoldingMagazineLighting.layer(translucent)
                : translucent
                ? RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)
                : RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer buffer = buffers.getBuffer(layer);
        EnumMap<Direction, Material> materials = new EnumMap<>(Direction.class);
        Transform transform = new Transform(part, dimensions, progress);
        // Orientation joins the key only for camouflaged meshes, since only those are projected
        // per orientation in buildMesh; default-textured meshes are shared by all orientations.
        MeshKey key = new MeshKey(part, dimensions, state == null ? null : orientation);
        for (RenderFace face : MESHES.computeIfAbsent(key, FoldingMagazineRenderer::buildMesh)) {
            Vec3 restNormal = orientation.vector(face.normal);
            // The side comes from the rest-pose normal, not the animated one, so a face keeps one
            // camouflage texture throughout the fold; materials holds one lookup per side for this
            // call.
            Direction direction = Direction.getNearest(restNormal.x, restNormal.y, restNormal.z);
            Material material = materials.computeIfAbsent(direction,
                    side -> material(client, state, level, pos, side, base));
            Vec3 normal = orientation.vector(transform.normal(face.bone, face.normal));
            List<Vertex> vertices = face.vertices;
            // The midpoint of vertex 0 and the vertex halfway round the list: for a quad the
            // centre of its diagonal, for a triangle the middle of its first edge. It feeds light
            // sampling only.
            Vec3 center = vertexPosition(orientation, transform, face.bone,
                    vertices.getFirst().position().lerp(vertices.get(vertices.size() / 2).position(), 0.5));
            // Without sub-level lighting the material colour is passed through unshaded.
            int color = lighting == null
                    ? material.color
                    : lighting.shade(material.color, normal, material.shaded);
            if (vertices.size() == 4) {
                for (Vertex vertex : vertices) {
                    emit(buffer, pose.last(), material, textureRotation, color, vertex, face.bone,
                            normal, center, transform, orientation, light, overlay, lighting);
                }
                continue;
            }
            // Other polygons are fanned into degenerate quads by repeating the last vertex
            for (int i = 1; i + 1 < vertices.size(); i++) {
                for (Vertex vertex : List.of(vertices.getFirst(), vertices.get(i),
                        vertices.get(i + 1), vertices.get(i + 1))) {
                    emit(buffer, pose.last(), material, textureRotation, color, vertex, face.bone,
                            normal, center, transform, orientation, light, overlay, lighting);
                }
            }
        }
    }

    private static Material material(Minecraft client, BlockState state, Level level, BlockPos pos,
                                     Direction side, TextureAtlasSprite base) {
        // Used for the item and for blocks with no custom material: the mod sprite, opaque white,
        // shaded.
        if (state == null) {
            return new Material(base, 0xffffffff, true, FoldingMagazineTexture.Tile.DEFAULT);
        }
        BakedModel model = client.getBlockRenderer().getBlockModel(state);
        // The random is seeded from the state at this position, so models with random variants
        // return the same quads each frame.
        List<BakedQuad> quads = model.getQuads(state, side, RandomSource.create(state.getSeed(pos)), ModelData.EMPTY, null);
        BakedQuad quad = quads.isEmpty() ? null : quads.getFirst();
        if (quad == null) {
            // When no culled quad exists for the side, an unculled quad whose own direction
            // matches it is used instead.
            quad = model.getQuads(state, null, RandomSource.create(state.getSeed(pos)), ModelData.EMPTY, null).stream()
                    .filter(candidate -> candidate.getDirection() == side)
                    .findFirst().orElse(null);
        }
        if (quad == null) {
            // Models with no quad for this side fall back to their particle sprite, untinted.
            return new Material(model.getParticleIcon(ModelData.EMPTY), 0xffffffff, true, FoldingMagazineTexture.Tile.DEFAULT);
        }
        int tint = quad.isTinted()
                ? client.getBlockColors().getColor(state, level, pos, quad.getTintIndex())
                : -1;
        // Untinted quads use -1 (white); OR-ing 0xff000000 forces full alpha, as block colour
        // providers may return bare RGB.
        return new Material(quad.getSprite(), 0xff000000 | tint, quad.isShade(),
                FoldingMagazineTexture.Tile.fromQuad(side, quad));
    }

    private static Vec3 vertexPosition(FoldingMagazineOrientation orientation, Transform transform,
                                       int bone, Vec3 point) {
        return orientation.point(transform.point(bone, point));
    }

    private static void emit(VertexConsumer buffer, PoseStack.Pose pose, Material material,
                             int textureRotation, int color, Vertex vertex, int bone, Vec3 normal,
                             Vec3 center, Transform transform, FoldingMagazineOrientation orientation,
                             int light, int overlay, FoldingMagazineLighting lighting) {
        Vec3 p = vertexPosition(orientation, transform, bone, vertex.position());
        // tile.map turns the piece's 0–16 tile coordinates into sprite coordinates with the
        // block's texture rotation, and dividing by 16 gives the fraction of the sprite that getU
        // and getV take.
        FoldingMagazineTexture.Uv uv = material.tile.map(vertex.u(), vertex.v(), textureRotation);
        // Inside a sub-level each vertex samples light from its own block; otherwise the block
        // entity's packed light is used for every vertex.
        int packedLight = lighting == null ? light : lighting.sample(p, center, normal);
        buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(color)
                .setUv(material.sprite.getU(uv.u() / 16.0F), material.sprite.getV(uv.v() / 16.0F))
                .setOverlay(overlay)
                .setLight(packedLight)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    // Splits each face along 16-unit texture tile boundaries so every piece maps into a single tile
    private static List<RenderFace> buildMesh(MeshKey key) {
        ArrayList<RenderFace> faces = new ArrayList<>();
        for (Face face : FoldingMagazineGeometry.faces(key.part, key.dimensions)) {
            // Camouflaged faces get their UVs from FoldingMagazineTexture.project for this
            // orientation before tiling.
            List<Vertex> vertices = key.camouflageOrientation == null
                    ? face.vertices()
                    : FoldingMagazineTexture.project(face, key.camouflageOrientation);
            // A face with u from 0 to 24 gives minU 0 and maxU 1, so pieces [0,16] and [16,24] are
            // cut, the second shifted to u 0–8 below.
            int minU = minTile(vertices, true);
            int maxU = maxTile(vertices, true, minU);
            int minV = minTile(vertices, false);
            int maxV = maxTile(vertices, false, minV);
            for (int u = minU; u <= maxU; u++) {
                for (int v = minV; v <= maxV; v++) {
                    List<Vertex> tile = clip(vertices, true, u * 16.0, true);
                    tile = clip(tile, true, (u + 1) * 16.0, false);
                    tile = clip(tile, false, v * 16.0, true);
                    tile = clip(tile, false, (v + 1) * 16.0, false);
                    // Pieces clipped down to fewer than three vertices cover no area and are
                    // dropped.
                    if (tile.size() < 3) continue;
                    double offsetU = u * 16.0;
                    double offsetV = v * 16.0;
                    // Subtracting the tile origin maps each piece into 0–16, and clamping absorbs
                    // rounding from clip's interpolation.
                    faces.add(new RenderFace(face.bone(), face.normal(), tile.stream()
                            .map(vertex -> new Vertex(vertex.position(),
                                    Math.clamp(vertex.u() - offsetU, 0.0, 16.0),
                                    Math.clamp(vertex.v() - offsetV, 0.0, 16.0)))
                            .toList()));
                }
            }
        }
        // The cached list is immutable, so draws sharing a mesh cannot alter it.
        return List.copyOf(faces);
    }

    private static int minTile(List<Vertex> vertices, boolean u) {
        // The 1e-8 nudge keeps a minimum sitting a hair below a boundary, such as -1e-9, in tile 0
        // rather than tile -1.
        return (int) Math.floor((vertices.stream().mapToDouble(vertex -> uv(vertex, u)).min().orElseThrow() + 1.0e-8) / 16.0);
    }

    private static int maxTile(List<Vertex> vertices, boolean u, int min) {
        // Subtracting 1e-8 stops a face ending exactly on a boundary from opening an empty extra
        // tile: u up to 16 gives tile 0, not 1. The max with min keeps one tile for a zero-width
        // range.
        return Math.max(min, (int) Math.floor((vertices.stream().mapToDouble(vertex -> uv(vertex, u)).max().orElseThrow() - 1.0e-8) / 16.0));
    }

    // Clips the polygon against one texture-space edge, keeping the side above or below it
    private static List<Vertex> clip(List<Vertex> polygon, boolean u, double edge, boolean keepAbove) {
        if (polygon.isEmpty()) return polygon;
        // Clipping a convex polygon against one line adds at most one vertex, hence the capacity.
        ArrayList<Vertex> result = new ArrayList<>(polygon.size() + 1);
        Vertex last = polygon.getLast();
        for (Vertex next : polygon) {
            double a = uv(last, u);
            double b = uv(next, u);
            // Points lying on the edge count as kept, so they are added once and never also
            // produce an intersection.
            boolean before = keepAbove ? a >= edge : a <= edge;
            boolean after = keepAbove ? b >= edge : b <= edge;
            // Only strict crossings add an intersection, which also guarantees a ≠ b; t = (edge -
            // a) / (b - a), so a = 12, b = 20, edge 16 gives t = 0.5.
            if (before != after && a != edge && b != edge) {
                result.add(last.interpolate(next, (edge - a) / (b - a)));
            }
            if (after) result.add(next);
            last = next;
        }
        return result;
    }

    private static double uv(Vertex vertex, boolean u) {
        return u ? vertex.u() : vertex.v();
    }

    private record MeshKey(Part part,
                           FoldingMagazineGeometry.Dimensions dimensions,
                           FoldingMagazineOrientation camouflageOrientation) {
    }

    private record RenderFace(int bone,
                              Vec3 normal,
                              List<Vertex> vertices) {
    }

    /**
     * color is opaque ARGB, shaded comes from the quad and decides whether FoldingMagazineLighting
     * darkens the face, and tile maps piece UVs into the sprite.
     */
    private record Material(TextureAtlasSprite sprite,
                            int color,
                            boolean shaded,
                            FoldingMagazineTexture.Tile tile) {
    }

}
