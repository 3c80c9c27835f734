/*
 * Keeps GPU meshes of captured structure sections and of preview contraptions, and draws them into
 * a rectangle of a GUI screen with per-body and per-entity transparency, ray picking and outlined
 * boxes. Sections arrive through publish or publishSection, which upload four layer lists per
 * section: blocks with and without block entities, each split into opaque and context blocks. tick
 * re-uploads the block-entity lists of one section at a time, so animated blocks stay current.
 * draw, pickTarget and expandBounds all place a section with the caller's per-body matrix plus the
 * offset of the section origin from its sub-level's plot centre block. Transparency choices live
 * in a map keyed by target key; they survive close, and only dispose clears them.
 */
package com.ralnevan.stabilizedturret.client.preview;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.compat.YuushyaCannonComponentRenderer;
import com.ralnevan.stabilizedturret.client.preview.StructureHullCache.ModelBlock;
import com.ralnevan.stabilizedturret.client.preview.StructureHullCache.Section;
import com.ralnevan.stabilizedturret.client.preview.StructureHullCache.SectionKey;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Intersectionf;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class StructurePreviewRenderer implements AutoCloseable {
    /**
     * GPU layers of one section. Any list is null when upload ran without a loaded level, and
     * every consumer here treats null as empty. source is kept so publishSection can skip a
     * Section object it already holds and tick can re-upload from it.
     */
    private record Mesh(Section source, List<PreviewModelBuffers.Layer> opaque,
                        List<PreviewModelBuffers.Layer> context,
                        List<PreviewModelBuffers.Layer> movingOpaque,
                        List<PreviewModelBuffers.Layer> movingContext) implements AutoCloseable {
        @Override
        public void close() {
            release(opaque);
            release(context);
            release(movingOpaque);
            release(movingContext);
        }

        /**
         * Sums the vertex counts of the four lists, counting a null list as zero.
         */
        int vertices() {
            return count(opaque) + count(context) + count(movingOpaque) + count(movingContext);
        }
    }

    /**
     * One section queued for a frame. model is camera times body matrix times the section offset,
     * and depth is the z of the section centre (8, 8, 8) after that transform, used to order the
     * ghost pass.
     */
    private record DrawMesh(Mesh mesh, Matrix4f model, float depth) {}

    /**
     * Insertion-ordered, and replacing an existing key keeps its place, so the solid pass draws
     * sections in the order they were first published.
     */
    private final Map<SectionKey, Mesh> meshes = new LinkedHashMap<>();
    /**
     * Keys of sections holding at least one block with a block entity, cycled by tick. A key is
     * added only after a successful put and is removed alongside its mesh, so every key here has
     * an entry in meshes.
     */
    private final List<SectionKey> movingSections = new ArrayList<>();
    private final PreviewContraptions contraptions = new PreviewContraptions();
    /**
     * Bodies drawn fully opaque by default; replaced as a whole by updateEntities.
     */
    private Set<UUID> opaqueBodies = Set.of();
    /**
     * User overrides keyed by Target.key; an absent key means the target's default.
     */
    private final Map<String, Boolean> transparency = new HashMap<>();

    /**
     * Something the user can toggle. key is "body:" or "entity:" plus a UUID, so a body and an
     * entity never share an override.
     */
    public record Target(String key, UUID body, UUID entity, boolean defaultTransparent) {}

    /**
     * Bodies not listed as opaque default to transparent.
     */
    public Target bodyTarget(UUID body) {
        return new Target("body:" + body, body, null, !opaqueBodies.contains(body));
    }

    public boolean transparent(Target target) {
        return transparency.getOrDefault(target.key(), target.defaultTransparent());
    }

    public int entityCount() { return contraptions.entries().size(); }

    /**
     * Stores the negation of the effective value, so the first toggle of a default-transparent
     * body stores false. The entry stays even if a later opaqueBodies change makes it equal to the
     * default.
     */
    public void toggleTransparency(Target target) {
        transparency.put(target.key(), !transparent(target));
    }

    /**
     * Copies the opaque set, then ticks the contraptions inside a capture scope. The previous
     * scope value is restored in finally, so nesting or an exception leaves the marker as it was.
     */
    public void updateEntities(Set<UUID> bodies, Set<UUID> opaque) {
        opaqueBodies = Set.copyOf(opaque);
        Thread previous = PreviewCaptureScope.enter();
        try {
            contraptions.tick(bodies);
        } finally {
            PreviewCaptureScope.exit(previous);
        }
    }

    /**
     * An explicit body choice wins over the entity's own default. Otherwise the entity is ghosted
     * unless it is a cannon or its body is opaque; for example, a non-cannon entity on an
     * untouched default-transparent body is transparent.
     */
    private Target entityTarget(PreviewContraptions.Entry entry) {
        Boolean forced = forcedBody(entry.body());
        return new Target("entity:" + entry.entity().getUUID(), entry.body(), entry.entity().getUUID(),
                forced != null ? forced : !entry.cannon() && !opaqueBodies.contains(entry.body()));
    }

    /**
     * Null for the default look, false when fully opaque, true when fully ghosted.
     */
    private Boolean forcedBody(UUID body) {
        // Worked cases: an untouched default-transparent body gives null. A body in opaqueBodies
        // left alone gives false, and the same body toggled gives true. A default-transparent body
        // toggled once gives false.
        Target target = bodyTarget(body);
        boolean value = transparent(target);
        if (value && target.defaultTransparent()) return null;
        return value;
    }
    /**
     * Description ids of blocks whose capture threw, so each is logged once until dispose.
     */
    private final Set<String> failedModels = new HashSet<>();
    /**
     * Tick counter and round-robin cursor for tick's refresh of block-entity layers.
     */
    private int refreshTicks;
    private int refreshIndex;
    /**
     * Created on first use and reused by drawBoxes for each frame's outline quads.
     */
    private VertexBuffer outline;

    /**
     * Lets rendering code elsewhere tell that it is running inside a preview capture started by
     * upload or updateEntities.
     */
    public static boolean capturingModels() {
        return PreviewCaptureScope.active();
    }

    private static void release(List<PreviewModelBuffers.Layer> layers) {
        if (layers != null) layers.forEach(PreviewModelBuffers.Layer::close);
    }

    private static int count(List<PreviewModelBuffers.Layer> layers) {
        return layers == null ? 0 : layers.stream().mapToInt(PreviewModelBuffers.Layer::vertices).sum();
    }

    /**
     * The twelve edges of a unit cube whose corner index holds x in bit 0, y in bit 1 and z in bit
     * 2, matching how the corner loops in drawBoxes and pickDepth build them.
     */
    private static final int[][] EDGES = {{0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 5},
            {2, 3}, {2, 6}, {3, 7}, {4, 5}, {4, 6}, {5, 7}, {6, 7}};
    /**
     * Two triangles for each of the six faces of that same cube, used by pickDepth.
     */
    public static final int[][] TRIANGLES = {{0, 1, 3}, {0, 3, 2}, {4, 6, 7}, {4, 7, 5}, {0, 4, 5},
            {0, 5, 1}, {2, 3, 7}, {2, 7, 6}, {0, 2, 6}, {0, 6, 4}, {1, 5, 7}, {1, 7, 3}};

    /**
     * Drops meshes whose keys are absent from sections before publishing each one. When every
     * upload succeeds, the held meshes match the given collection.
     */
    public void publish(Collection<Section> sections) {
        retainSections(sections.stream().map(Section::key).toList());
        for (Section section : sections) publishSection(section);
    }

    /**
     * Closes and removes every mesh whose key is not kept, and prunes the moving list to match; an
     * empty collection frees all sections.
     */
    public void retainSections(Collection<SectionKey> keys) {
        Set<SectionKey> keep = new HashSet<>(keys);
        Iterator<Map.Entry<SectionKey, Mesh>> stale = meshes.entrySet().iterator();
        while (stale.hasNext()) {
            Map.Entry<SectionKey, Mesh> entry = stale.next();
            if (keep.contains(entry.getKey())) continue;
            entry.getValue().close();
            stale.remove();
        }
        movingSections.removeIf(key -> !keep.contains(key));
    }

    public void publishSection(Section section) {
        Mesh old = meshes.get(section.key());
        // Identity comparison: republishing the same Section object does no GPU work, while an
        // equal but new object is uploaded again.
        if (old != null && old.source == section) return;
        List<PreviewModelBuffers.Layer> opaque = null;
        List<PreviewModelBuffers.Layer> context = null;
        List<PreviewModelBuffers.Layer> movingOpaque = null;
        List<PreviewModelBuffers.Layer> movingContext = null;
        // All four lists are uploaded before the map changes. If any upload throws, the lists
        // already made are released and the previous mesh stays in place.
        try {
            opaque = upload(section, true, false);
            context = upload(section, false, false);
            movingOpaque = upload(section, true, true);
            movingContext = upload(section, false, true);
            meshes.put(section.key(), new Mesh(section, opaque, context, movingOpaque, movingContext));
        } catch (RuntimeException failure) {
            release(opaque);
            release(context);
            release(movingOpaque);
            release(movingContext);
            throw failure;
        }
        // The old mesh is closed only after its replacement is stored, so the map never points at
        // freed buffers.
        if (old != null) old.close();
        // A section counts as moving when any of its blocks has a block entity, which puts it in
        // tick's refresh rotation.
        boolean moving = section.blocks().stream().anyMatch(b -> b.state().hasBlockEntity());
        if (moving && !movingSections.contains(section.key())) {
            movingSections.add(section.key());
        } else if (!moving) movingSections.remove(section.key());
    }

    /**
     * Captures one of a section's four layer lists. opaque selects blocks by their opaque flag and
     * moving selects those with block entities, so each block lands in exactly one list. Vertices
     * are written relative to the section origin, and the result is null without a level.
     */
    private List<PreviewModelBuffers.Layer> upload(Section section, boolean opaque, boolean moving) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        BlockAndTintGetter view = section.view(mc.level, opaque);
        BlockPos origin = section.key().origin();
        RandomSource random = RandomSource.create();
        // The capture scope marks this thread while models and block entity renderers write into
        // the preview buffers.
        Thread previous = PreviewCaptureScope.enter();
        try (PreviewExternalModels external = new PreviewExternalModels();
             PreviewModelBuffers buffers = new PreviewModelBuffers()) {
            for (ModelBlock block : section.blocks()) {
                if (block.opaque() != opaque || moving != block.state().hasBlockEntity()) continue;
                // Moving blocks use the live block entity and its current state; a block whose
                // entity is gone is skipped.
                BlockEntity be = block.state().hasBlockEntity()
                        ? mc.level.getBlockEntity(block.pos()) : null;
                if (moving && be == null) continue;
                BlockState state = moving ? be.getBlockState() : block.state();
                // Each block gets its own pose, translated by its offset from the section origin.
                // For example, block (35, 70, -3) in a section at (32, 64, -16) sits at (3, 6,
                // 13).
                PoseStack poses = new PoseStack();
                poses.translate(block.pos().getX() - origin.getX(),
                        block.pos().getY() - origin.getY(), block.pos().getZ() - origin.getZ());
                try {
                    // When the bridge reports that it drew the block, the baked model and the
                    // block-entity renderer are skipped.
                    if (moving && LittleTilesPreviewBridge.render(be, poses, buffers)) continue;
                    // Item and show block entities are drawn only by their own renderer below,
                    // never as a baked model.
                    boolean modeled = be instanceof ItemBlockEntity
                            || be instanceof ShowBlockEntity;
                    if (state.getRenderShape() == RenderShape.MODEL && !modeled) {
                        BakedModel model = dispatcher.getBlockModel(state);
                        ModelData data = model.getModelData(view, block.pos(), state,
                                be == null ? ModelData.EMPTY : be.getModelData());
                        // Seeding from the position picks the same model variant on every capture,
                        // so re-uploads do not switch variants.
                        random.setSeed(state.getSeed(block.pos()));
                        for (RenderType type : model.getRenderTypes(state, random, data)) {
                            poses.pushPose();
                            dispatcher.renderBatched(state, block.pos(), view, poses,
                                    buffers.getBuffer(type), true, random, data, type);
                            poses.popPose();
                        }
                    }
                    // Block-entity renderers get partial tick 1 and full-bright light, so the
                    // captured output does not depend on frame timing or world lighting.
                    if (moving) {
                        if (be instanceof ItemBlockEntity item) {
                            YuushyaCannonComponentRenderer.render(item, 1.0f, poses, buffers,
                                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                         } else if (be instanceof ShowBlockEntity show) {
                             YuushyaCannonComponentRenderer.render(show, 1.0f, poses, buffers,
                                     LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                        } else {
                            BlockEntityRenderer<BlockEntity> renderer =
                                    mc.getBlockEntityRenderDispatcher().getRenderer(be);
                            if (renderer != null) renderer.render(be, 1.0f, poses, buffers,
                                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                        }
                    }
                } catch (RuntimeException failure) {
                    // A failing block is dropped from this capture only, and the rest of the
                    // section still renders. The warning is logged once per block description id.
                    String id = block.state().getBlock().getDescriptionId();
                    if (failedModels.add(id)) {
                        StabilizedTurret.LOGGER.warn("Cannot capture structure preview model {}", id, failure);
                    }
                }
            }
            // Runs inside the capture scope; the try then closes the buffers and external models.
            return buffers.upload();
        } finally {
            PreviewCaptureScope.exit(previous);
        }
    }

    /**
     * Does nothing until ten calls have passed. It then refreshes one moving section per call
     * until refreshIndex reaches a multiple of the list size, which restarts the ten-call wait.
     * With three moving sections, calls one to nine skip, calls ten to twelve refresh sections 0,
     * 1 and 2, and the counter then resets.
     */
    public void tick() {
        if (movingSections.isEmpty() || ++refreshTicks < 10) return;
        // floorMod keeps the index in range even after refreshIndex wraps negative on overflow.
        SectionKey key = movingSections.get(Math.floorMod(refreshIndex++, movingSections.size()));
        Mesh mesh = meshes.get(key);
        // Only the block-entity lists are re-uploaded; the static layers are reused in the new
        // Mesh record.
        List<PreviewModelBuffers.Layer> opaque = upload(mesh.source, true, true);
        List<PreviewModelBuffers.Layer> context;
        try {
            context = upload(mesh.source, false, true);
        } catch (RuntimeException failure) {
            release(opaque);
            throw failure;
        }
        // The previous moving layers are released only once both replacements exist.
        release(mesh.movingOpaque);
        release(mesh.movingContext);
        meshes.put(key, new Mesh(mesh.source, mesh.opaque, mesh.context, opaque, context));
        if (refreshIndex % movingSections.size() == 0) refreshTicks = 0;
    }

    /**
     * Builds the affine matrix that takes offsets from the body's plot centre block to offsets
     * from the reference's plot centre block. It pushes the centre and the three unit steps from
     * it through the body's pose into world space, then back through the inverse reference pose.
     * The three differences become basis columns and the centre's position becomes the
     * translation. Client sub-levels use the interpolated render pose; a null body maps world
     * coordinates instead.
     */
    public static Matrix4f bodyMatrix(SubLevel body, SubLevel reference, float partialTick) {
        Pose3dc referencePose = reference instanceof ClientSubLevel clientReference
                ? clientReference.renderPose(partialTick) : reference.logicalPose();
        BlockPos origin = body == null ? BlockPos.ZERO : body.getPlot().getCenterBlock();
        Vec3[] points = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            Vec3 p = new Vec3(origin.getX() + (i == 1 ? 1 : 0),
                    origin.getY() + (i == 2 ? 1 : 0), origin.getZ() + (i == 3 ? 1 : 0));
            if (body != null) p = (body instanceof ClientSubLevel clientBody
                    ? clientBody.renderPose(partialTick) : body.logicalPose()).transformPosition(p);
            points[i] = referencePose.transformPositionInverse(p);
        }
        BlockPos center = reference.getPlot().getCenterBlock();
        Vec3 p = points[0].subtract(center.getX(), center.getY(), center.getZ());
        Vec3 x = points[1].subtract(points[0]);
        Vec3 y = points[2].subtract(points[0]);
        Vec3 z = points[3].subtract(points[0]);
        return new Matrix4f()
                .setColumn(0, new Vector4f((float) x.x, (float) x.y, (float) x.z, 0.0F))
                .setColumn(1, new Vector4f((float) y.x, (float) y.y, (float) y.z, 0.0F))
                .setColumn(2, new Vector4f((float) z.x, (float) z.y, (float) z.z, 0.0F))
                .setColumn(3, new Vector4f((float) p.x, (float) p.y, (float) p.z, 1.0F));
    }

    /**
     * An outline box. model maps the unit cube into the space the camera matrix takes, and only
     * the low 24 bits of color are used.
     */
    public record Box(Matrix4f model, int color) {}

    /**
     * Draws into the GUI rectangle (x, y, width, height) in order: solid layers with depth writes,
     * ghost layers at 0.45 alpha without them, then the outline boxes over everything. GL state it
     * touches is read first and restored in finally. Depth is cleared on entry and on exit, so the
     * preview neither sees nor leaves depth for the rest of the GUI.
     */
    public void draw(GuiGraphics graphics, int x, int y, int width, int height,
                     Matrix4f camera, Matrix4f projection, Map<UUID, Matrix4f> bodies, List<Box> boxes) {
        // Pending GUI draws are flushed so they land before the viewport and scissor change.
        graphics.flush();
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        graphics.enableScissor(x, y, x + width, y + height);
        // GUI units become framebuffer pixels, and y is flipped to GL's bottom-left origin. With
        // scale 2, y 10, height 100 and a 1080-pixel window, the viewport bottom is 1080 - 220 =
        // 860. Width and height never drop below one pixel.
        RenderSystem.viewport((int) (x * scale), mc.getWindow().getHeight()
                        - (int) ((y + height) * scale),
                Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
        // The state captured here is put back in finally, even if drawing throws.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int texture = RenderSystem.getShaderTexture(0);
        ShaderInstance shader = RenderSystem.getShader();
        try {
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            List<DrawMesh> drawing = new ArrayList<>();
            // Sections whose body has no matrix, or whose sub-level is missing or removed, are
            // left out of both passes.
            for (Map.Entry<SectionKey, Mesh> entry : meshes.entrySet()) {
                Mesh mesh = entry.getValue();
                Matrix4f body = bodies.get(entry.getKey().body());
                if (body == null) continue;
                SectionKey key = entry.getKey();
                Matrix4f model = new Matrix4f(camera).mul(body);
                net.minecraft.world.level.Level liveLevel = mc.level;
                SubLevel sub = SubLevelContainer
                        .getContainer(liveLevel).getSubLevel(key.body());
                if (sub == null || sub.isRemoved()) continue;
                BlockPos origin = sub.getPlot().getCenterBlock();
                // Shifting by the section coordinate times 16 minus the plot centre turns
                // section-local vertices into body offsets. For example, section x 3 with centre x
                // 40 shifts by 48 - 40 = 8.
                model.translate((key.x() << 4) - origin.getX(),
                        (key.y() << 4) - origin.getY(), (key.z() << 4) - origin.getZ());
                drawing.add(new DrawMesh(mesh, model,
                        model.transformPosition(new Vector3f(8, 8, 8)).z));
            }
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Solid pass: a forced-ghost body is skipped, a forced-opaque body also draws its
            // context layers solid, and the default look draws only opaque layers.
            for (DrawMesh draw : drawing) {
                Boolean forced = forcedBody(draw.mesh.source.key().body());
                if (Boolean.TRUE.equals(forced)) continue;
                drawLayers(draw.mesh.opaque, draw.model, projection);
                drawLayers(draw.mesh.movingOpaque, draw.model, projection);
                if (Boolean.FALSE.equals(forced)) {
                    drawLayers(draw.mesh.context, draw.model, projection);
                    drawLayers(draw.mesh.movingContext, draw.model, projection);
                }
            }
            // Entities not marked transparent are drawn solid before any ghost geometry, so ghosts
            // blend over them.
            for (PreviewContraptions.Entry entry : contraptions.entries()) {
                if (transparent(entityTarget(entry))) continue;
                Matrix4f model = entry.model(bodies, 1f);
                if (model != null) drawLayers(entry.layers(), new Matrix4f(camera).mul(model), projection);
            }
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Ghosts test depth but do not write it, so overlapping ghost layers all show through
            // each other while solid geometry still hides them.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1, 1, 1, 0.45f);
            // Sorted by ascending transformed z; with a camera looking down negative z, this draws
            // far sections first for back-to-front blending.
            drawing.sort(Comparator.comparingDouble(DrawMesh::depth));
            // Ghost pass mirrors the solid one: forced-opaque bodies are skipped, forced-ghost
            // bodies add their opaque layers, and the default look ghosts only the context layers.
            for (DrawMesh draw : drawing) {
                Boolean forced = forcedBody(draw.mesh.source.key().body());
                if (Boolean.FALSE.equals(forced)) continue;
                drawLayers(draw.mesh.context, draw.model, projection);
                drawLayers(draw.mesh.movingContext, draw.model, projection);
                if (Boolean.TRUE.equals(forced)) {
                    drawLayers(draw.mesh.opaque, draw.model, projection);
                    drawLayers(draw.mesh.movingOpaque, draw.model, projection);
                }
            }
            for (PreviewContraptions.Entry entry : contraptions.entries()) {
                if (!transparent(entityTarget(entry))) continue;
                Matrix4f model = entry.model(bodies, 1f);
                if (model != null) drawLayers(entry.layers(), new Matrix4f(camera).mul(model), projection);
            }
            RenderSystem.depthMask(true);
            VertexBuffer.unbind();
            // Boxes are drawn with depth test and culling off, so outlines stay visible through
            // the structure.
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            drawBoxes(boxes, new Matrix4f(projection).mul(camera), width, height, (float) scale);
            VertexBuffer.unbind();
        } finally {
            RenderSystem.depthMask(true);
            // Clearing depth again keeps the preview's depth values from hiding GUI elements drawn
            // afterwards.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.lineWidth(1);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> shader);
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(true);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            graphics.disableScissor();
        }
    }

    /**
     * Binds each layer's own texture to unit 0 before drawing its buffer with the
     * position-texture-colour shader; a null list draws nothing.
     */
    private static void drawLayers(List<PreviewModelBuffers.Layer> layers, Matrix4f model,
                                   Matrix4f projection) {
        if (layers == null) return;
        for (PreviewModelBuffers.Layer layer : layers) {
            RenderSystem.setShaderTexture(0, layer.texture());
            layer.buffer().bind();
            layer.buffer().drawWithShader(model, projection,
                    GameRenderer.getPositionTexColorShader());
        }
    }

    /**
     * Emits every box edge as a screen-aligned quad already in normalized device coordinates, so
     * the buffer is drawn with identity model and projection matrices. Pass 0 lays a wider band in
     * a fixed colour under every box. Pass 1 draws the box's own RGB with a fixed alpha on top, so
     * each edge shows a thin coloured line over a wider border.
     */
    private void drawBoxes(List<Box> boxes, Matrix4f clip, int width, int height, float scale) {
        if (boxes.isEmpty()) return;
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(65536)) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (int pass = 0; pass < 2; pass++) {
                for (Box box : boxes) {
                    Matrix4f matrix = new Matrix4f(clip).mul(box.model);
                    Vector3f[] corners = new Vector3f[8];
                    // transformProject divides by w, giving device coordinates in which each axis
                    // spans 2 across the viewport.
                    for (int i = 0; i < 8; i++) corners[i] = matrix.transformProject(new Vector3f(
                            (i & 1) == 0 ? 0 : 1, (i & 2) == 0 ? 0 : 1, (i & 4) == 0 ? 0 : 1));
                    for (int[] edge : EDGES) {
                        Vector3f a = corners[edge[0]], c = corners[edge[1]];
                        // Multiplying by width and height puts both axes in the same screen scale,
                        // so the perpendicular below is uniform on screen.
                        float dx = (c.x - a.x) * width, dy = (c.y - a.y) * height;
                        float length = (float) Math.hypot(dx, dy);
                        // Edges that collapse to a point on screen are skipped, which also avoids
                        // dividing by a zero length.
                        if (length < 0.001) continue;
                        float half = pass == 0 ? 1.05f : 0.65f;
                        // An NDC offset of 2 / width is one GUI unit, so half is the
                        // half-thickness in GUI units: 2.1 units wide for the first pass and 1.3
                        // for the second.
                        float ex = -dy / length * half * 2 / width;
                        float ey = dx / length * half * 2 / height;
                        int color = pass == 0 ? 0x66211C14 : 0xA6000000 | (box.color & 0x00FFFFFF);
                        b.addVertex(a.x + ex, a.y + ey, 0).setColor(color);
                        b.addVertex(a.x - ex, a.y - ey, 0).setColor(color);
                        b.addVertex(c.x - ex, c.y - ey, 0).setColor(color);
                        b.addVertex(c.x + ex, c.y + ey, 0).setColor(color);
                    }
                }
            }
            // The buffer is created once, re-uploaded on every call, and kept until close.
            if (outline == null) outline = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            outline.bind();
            outline.upload(b.buildOrThrow());
            outline.drawWithShader(new Matrix4f(), new Matrix4f(),
                    GameRenderer.getPositionColorShader());
            VertexBuffer.unbind();
        }
    }

    /**
     * Casts a ray through device point (x, y) and returns the body or entity whose captured
     * geometry it hits nearest, or null when nothing is hit. Hit distances are fractions of the
     * near-to-far segment, so for affine model matrices they measure the same world segment and
     * compare directly.
     */
    public Target pickTarget(Matrix4f clip, Map<UUID, Matrix4f> bodies, double x, double y) {
        Target hit = null;
        double nearest = Double.POSITIVE_INFINITY;
        Minecraft mc = Minecraft.getInstance();
        for (Mesh mesh : meshes.values()) {
            Matrix4f body = bodies.get(mesh.source.key().body());
            if (body == null) continue;
            SubLevel sub = SubLevelContainer
                    .getContainer(mc.level).getSubLevel(mesh.source.key().body());
            if (sub == null) continue;
            BlockPos origin = sub.getPlot().getCenterBlock();
            BlockPos section = mesh.source.key().origin();
            Matrix4f matrix = new Matrix4f(clip).mul(body).translate(
                    section.getX() - origin.getX(), section.getY() - origin.getY(),
                    section.getZ() - origin.getZ());
            // Any of the four lists can produce the hit, and all four report the section's body.
            for (List<PreviewModelBuffers.Layer> layers : Arrays.asList(
                    mesh.opaque, mesh.context, mesh.movingOpaque, mesh.movingContext)) {
                double depth = pickLayers(layers, matrix, x, y);
                if (depth < nearest) {
                    nearest = depth;
                    hit = bodyTarget(mesh.source.key().body());
                }
            }
        }
        // Entities are tested after sections and replace a section hit only when strictly nearer.
        for (PreviewContraptions.Entry entry : contraptions.entries()) {
            Matrix4f model = entry.model(bodies, 1f);
            if (model == null) continue;
            double depth = pickLayers(entry.layers(), new Matrix4f(clip).mul(model), x, y);
            if (depth < nearest) {
                nearest = depth;
                hit = entityTarget(entry);
            }
        }
        return hit;
    }

    /**
     * Unprojects the device point at near and far depth into layer space and skips layers whose
     * bounds the ray misses. It then tests triangles and returns the smallest ray parameter (0 at
     * the near plane, 1 at the far plane), or infinity on a miss.
     */
    private static double pickLayers(List<PreviewModelBuffers.Layer> layers, Matrix4f clip,
                                     double x, double y) {
        if (layers == null) return Double.POSITIVE_INFINITY;
        Matrix4f inverse = new Matrix4f(clip).invert();
        Vector3f near = inverse.transformProject(new Vector3f((float) x, (float) y, -1));
        Vector3f direction = inverse.transformProject(new Vector3f((float) x, (float) y, 1)).sub(near);
        double depth = Double.POSITIVE_INFINITY;
        for (PreviewModelBuffers.Layer layer : layers) {
            AABB bounds = layer.bounds();
            if (!Intersectionf.testRayAab(near.x, near.y, near.z, direction.x, direction.y, direction.z,
                    (float) bounds.minX, (float) bounds.minY, (float) bounds.minZ,
                    (float) bounds.maxX, (float) bounds.maxY, (float) bounds.maxZ)) continue;
            // positions holds four vertices of three floats per quad, twelve floats in all. Each
            // quad splits into triangles (v0, v1, v2) and (v0, v2, v3). With 24 floats the loop
            // visits i = 0 and 12, and a trailing partial quad is ignored.
            float[] p = layer.positions();
            for (int i = 0; i + 11 < p.length; i += 12) {
                for (int triangle = 0; triangle < 2; triangle++) {
                    int a = i;
                    int b = i + (triangle == 0 ? 3 : 6);
                    int c = i + (triangle == 0 ? 6 : 9);
                    float t = Intersectionf.intersectRayTriangle(
                            near.x, near.y, near.z, direction.x, direction.y, direction.z,
                            p[a], p[a + 1], p[a + 2], p[b], p[b + 1], p[b + 2],
                            p[c], p[c + 1], p[c + 2], 1e-6f);
                    // JOML returns -1 on a miss, so only non-negative results count.
                    if (t >= 0f) depth = Math.min(depth, t);
                }
            }
        }
        return depth;
    }

    /**
     * Grows the caller's min and max to cover every layer's bounds, using the same body and
     * section offset as draw but without the camera. The caller must initialise min and max, for
     * example to positive and negative infinity. Does nothing without a level.
     */
    public void expandBounds(Vector3f min, Vector3f max, Map<UUID, Matrix4f> bodies) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Mesh mesh : meshes.values()) {
            Matrix4f body = bodies.get(mesh.source.key().body());
            if (body == null) continue;
            SubLevel sub = SubLevelContainer
                    .getContainer(mc.level).getSubLevel(mesh.source.key().body());
            if (sub == null) continue;
            BlockPos origin = sub.getPlot().getCenterBlock();
            BlockPos section = mesh.source.key().origin();
            Matrix4f model = new Matrix4f(body).translate(
                    section.getX() - origin.getX(), section.getY() - origin.getY(),
                    section.getZ() - origin.getZ());
            for (List<PreviewModelBuffers.Layer> layers : Arrays.asList(
                    mesh.opaque, mesh.context, mesh.movingOpaque, mesh.movingContext)) include(min, max, model, layers);
        }
        for (PreviewContraptions.Entry entry : contraptions.entries()) {
            Matrix4f model = entry.model(bodies, 1f);
            if (model != null) include(min, max, model, entry.layers());
        }
    }

    /**
     * Transforms all eight corners of each layer's box, so rotated bodies are still fully
     * enclosed.
     */
    private static void include(Vector3f min, Vector3f max, Matrix4f model,
                                List<PreviewModelBuffers.Layer> layers) {
        if (layers == null) return;
        for (PreviewModelBuffers.Layer layer : layers) {
            AABB box = layer.bounds();
            for (int i = 0; i < 8; i++) {
                Vector3f p = model.transformPosition(new Vector3f(
                        (float) ((i & 1) == 0 ? box.minX : box.maxX),
                        (float) ((i & 2) == 0 ? box.minY : box.maxY),
                        (float) ((i & 4) == 0 ? box.minZ : box.maxZ)));
                min.min(p);
                max.max(p);
            }
        }
    }

    /**
     * Projects the unit cube through clip and returns the nearest device depth of its surface
     * under screen point (x, y), or positive infinity when the point misses it. Each face triangle
     * is tested with barycentric coordinates in x and y. Edge-on triangles with a near-zero area
     * term are skipped, and a small tolerance keeps points on shared edges inside.
     */
    public static double pickDepth(Matrix4f clip, double x, double y) {
        Vector3f[] p = new Vector3f[8];
        for (int i = 0; i < 8; i++) p[i] = clip.transformProject(new Vector3f(
                (i & 1) == 0 ? 0 : 1, (i & 2) == 0 ? 0 : 1, (i & 4) == 0 ? 0 : 1));
        double depth = Double.POSITIVE_INFINITY;
        for (int[] t : TRIANGLES) {
            Vector3f a = p[t[0]], b = p[t[1]], c = p[t[2]];
            double denominator = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
            if (Math.abs(denominator) < 1e-12) continue;
            // u weights corner a and v weights corner b, with c taking 1 - u - v. At a's own
            // position u is 1 and v is 0, so the interpolated depth is a.z.
            double u = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / denominator;
            double v = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / denominator;
            if (u >= -1e-6 && v >= -1e-6 && u + v <= 1.000001) {
                depth = Math.min(depth, u * a.z + v * b.z + (1 - u - v) * c.z);
            }
        }
        return depth;
    }

    /**
     * Frees every GPU resource and the contraption state but keeps transparency choices, opaque
     * bodies and the failure log, so a closed and refilled renderer keeps the user's toggles.
     */
    @Override
    public void close() {
        meshes.values().forEach(Mesh::close);
        meshes.clear();
        movingSections.clear();
        contraptions.close();
        if (outline != null) {
            outline.close();
            outline = null;
        }
    }

    /**
     * Full reset: also forgets transparency toggles and opaque bodies, and lets capture failures
     * be logged again.
     */
    public void dispose() {
        close();
        transparency.clear();
        opaqueBodies = Set.of();
        failedModels.clear();
    }
}
