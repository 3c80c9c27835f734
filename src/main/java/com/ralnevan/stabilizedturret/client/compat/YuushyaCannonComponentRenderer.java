/*
 * Renders the item and block components held by Yuushya item and show block entities, shifted by
 * cannon recoil when the block entity supports it. Static geometry is baked once into
 * per-render-type vertex buffers. These sit in a shared cache keyed by block entity and are reused
 * while a hash of everything baked into them stays the same. Parts that need a live renderer are
 * drawn through the supplied buffer on every call. During a preview capture the static geometry
 * goes straight into the supplied buffer instead of the cache; replaced, evicted or cleared meshes
 * close their vertex buffers.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.client.preview.PreviewCaptureScope;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.blockentity.transformData.TransformBlockData;
import com.yuushya.modelling.blockentity.transformData.TransformItemData;
import com.yuushya.modelling.client.anvilcraft.rendering.CachedRegion;
import com.yuushya.modelling.client.anvilcraft.rendering.FullyBufferedBufferSource;
import com.yuushya.modelling.registries.DataComponentRegistry;
import com.yuushya.modelling.utils.YuushyaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class YuushyaCannonComponentRenderer {
    private static final List<Direction> DIRECTIONS = createDirections();
    /**
     * Upper bound on cached meshes; once a put exceeds it, the least recently rendered entries are
     * closed and dropped.
     */
    private static final int MAX_CACHED_MESHES = 256;
    /**
     * Starting value of every signature hash; HASH_PRIME is the multiplier that mix applies after
     * each value is folded in.
     */
    private static final long HASH_SEED = 0xcbf29ce484222325L;
    private static final long HASH_PRIME = 0x00000100000001b3L;
    // Access-ordered so the eldest entries are the least recently rendered.
    private static final Map<BlockEntity, CachedMesh> MESH_CACHE =
            new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Guards MESH_CACHE and rendersUntilCleanup; every read or change of either happens inside a
     * synchronized block on this object.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Counts getOrBuild calls down to the next sweep for removed block entities; it is reset to
     * 120 after each sweep, so the first sweep happens on the 120th call.
     */
    private static int rendersUntilCleanup = 120;

    /**
     * Draws an item block entity: baked geometry first, then components needing a live renderer,
     * both offset by the same recoil.
     */
    public static void render(
            ItemBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        // Resolved once per call so that the signature, the mesh build and the live pass all agree
        // on the models and render plans.
        var components = resolveItemComponents(blockEntity);
        // While a preview capture is active, the static mesh is emitted into the given buffer
        // under a temporary recoiled pose, and the cache is neither read nor updated.
        if (PreviewCaptureScope.active()) {
            poseStack.pushPose();
            try {
                applyRecoil(blockEntity, partialTick, poseStack);
                emitItemMesh(blockEntity, components, poseStack, buffer, light, overlay);
            } finally {
                poseStack.popPose();
            }
            // renderLiveItems pushes its own pose and applies recoil itself, so it is called after
            // the pop rather than inside it.
            renderLiveItems(blockEntity, components, partialTick, poseStack, buffer, light, overlay);
            return;
        }
        // Light, overlay, block state and each component's transform, stack and models are baked
        // into the vertices, so a change to any of them gives a new signature and forces a
        // rebuild.
        var signature = itemSignature(blockEntity, components, light, overlay);
        var mesh = getOrBuild(blockEntity, signature, () -> buildItemMesh(
                blockEntity, components, light, overlay));
        drawWithRecoil(mesh, blockEntity, partialTick, poseStack);
        renderLiveItems(blockEntity, components, partialTick, poseStack, buffer, light, overlay);
    }

    /**
     * Same flow as the item overload, but the components are block states read directly from the
     * show block's transform data on each call.
     */
    public static void render(
            ShowBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        if (PreviewCaptureScope.active()) {
            poseStack.pushPose();
            try {
                applyRecoil(blockEntity, partialTick, poseStack);
                emitShowMesh(blockEntity, poseStack, buffer, light, overlay);
            } finally {
                poseStack.popPose();
            }
            renderLiveBlocks(blockEntity, partialTick, poseStack, buffer, light, overlay);
            return;
        }
        // showSignature walks the same transform list that buildShowMesh bakes, so the hash covers
        // exactly the baked data.
        var signature = showSignature(blockEntity, light, overlay);
        var mesh = getOrBuild(blockEntity, signature, () -> buildShowMesh(blockEntity, light, overlay));
        drawWithRecoil(mesh, blockEntity, partialTick, poseStack);
        renderLiveBlocks(blockEntity, partialTick, poseStack, buffer, light, overlay);
    }

    /**
     * Empties the cache and closes every mesh; the copy is taken under the lock, but closing
     * happens outside it, either now on the render thread or later through a queued render call.
     */
    public static void clearCache() {
        List<CachedMesh> removed;
        synchronized (CACHE_LOCK) {
            removed = new ArrayList<>(MESH_CACHE.values());
            MESH_CACHE.clear();
        }
        closeOnRenderThread(removed);
    }

    /**
     * Returns the cached mesh if its signature matches; otherwise it closes the stale mesh, builds
     * a new one with builder, stores it and trims the cache. Building happens while the lock is
     * held, so concurrent callers wait for it.
     */
    private static CachedMesh getOrBuild(
            BlockEntity blockEntity,
            long signature,
            Supplier<CachedMesh> builder
    ) {
        synchronized (CACHE_LOCK) {
            cleanupRemovedEntries();
            // get also marks the entry as most recently used in the access-ordered map, which
            // protects it from eviction.
            var cached = MESH_CACHE.get(blockEntity);
            if (cached != null && cached.signature == signature) {
                return cached;
            }
            if (cached != null) {
                cached.close();
            }
            cached = builder.get();
            // buildMesh creates the mesh without a signature, so it is stamped here before the
            // mesh is stored.
            cached.signature = signature;
            MESH_CACHE.put(blockEntity, cached);
            evictOldestEntries();
            return cached;
        }
    }

    /**
     * Vertex buffers own GPU objects, so they are closed immediately only on the render thread;
     * from any other thread the close is queued through RenderSystem.recordRenderCall.
     */
    private static void closeOnRenderThread(List<CachedMesh> meshes) {
        if (meshes.isEmpty()) {
            return;
        }
        RenderCall close = () -> meshes.forEach(CachedMesh::close);
        if (RenderSystem.isOnRenderThread()) {
            close.execute();
            return;
        }
        RenderSystem.recordRenderCall(close);
    }

    /**
     * Builds one ItemComponent per shown, non-empty transform entry, in transform order. With
     * enableBlock, a block state stored on the stack selects a block model. When the flag is off
     * or the stack has no block state, the item model is used and split into a render plan. Block
     * components carry a null plan.
     */
    private static List<ItemComponent> resolveItemComponents(ItemBlockEntity blockEntity) {
        var minecraft = Minecraft.getInstance();
        var itemRenderer = minecraft.getItemRenderer();
        List<ItemComponent> components = new ArrayList<>();
        for (TransformItemData transform : blockEntity.getTransformData()) {
            if (!transform.isShown || transform.itemStack.isEmpty()) {
                continue;
            }
            BlockState blockState = transform.enableBlock
                    ? transform.itemStack.get(DataComponentRegistry.BLOCKSTATE)
                    : null;
            // The item model lookup is seeded with the packed block position cast down to int.
            BakedModel model = blockState != null
                    ? minecraft.getBlockRenderer().getBlockModel(blockState)
                    : itemRenderer.getModel(
                    transform.itemStack,
                    blockEntity.getLevel(),
                    null,
                    (int) blockEntity.getBlockPos().asLong()
            );
            components.add(new ItemComponent(
                    transform,
                    blockState,
                    model,
                    blockState == null ? YuushyaItemRenderPlan.resolve(model, transform.itemStack) : null
            ));
        }
        return components;
    }

    /**
     * Emits with a fresh identity PoseStack, so the baked vertices are in block-local space;
     * recoil and the caller's pose are applied at draw time.
     */
    private static CachedMesh buildItemMesh(
            ItemBlockEntity blockEntity,
            List<ItemComponent> components,
            int light,
            int overlay
    ) {
        return buildMesh(buffer -> emitItemMesh(
                blockEntity, components, new PoseStack(), buffer, light, overlay));
    }

    /**
     * Writes every component's static geometry into buffer under componentPose, leaving that pose
     * as it was found. The random source is seeded from the block position, so repeated builds for
     * the same block pass the same random sequence to the models.
     */
    private static void emitItemMesh(
            ItemBlockEntity blockEntity,
            List<ItemComponent> components,
            PoseStack componentPose,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        RandomSource random = RandomSource.create(blockEntity.getBlockPos().asLong());
        float rotationY = blockEntity.getBlockState()
                .getValue(BlockStateProperties.HORIZONTAL_FACING)
                .toYRot();
        for (ItemComponent component : components) {
            TransformItemData transform = component.transform;
            ItemStack itemStack = transform.itemStack;
            componentPose.pushPose();
            applyComponentTransform(
                    componentPose,
                    rotationY,
                    transform.scales,
                    transform.pos,
                    transform.rot
            );
            BlockState blockState = component.state;
            if (blockState != null) {
                // Only MODEL shapes are baked here; ENTITYBLOCK_ANIMATED states are drawn by
                // renderLiveItems, and other shapes are not drawn.
                if (blockState.getRenderShape() == RenderShape.MODEL) {
                    renderBlock(transform, blockState, componentPose, buffer, light, overlay, random);
                }
            } else {
                // Only the plan's cached passes are baked; its live passes go through
                // renderLiveItems.
                renderItem(
                        transform,
                        itemStack,
                        componentPose,
                        buffer,
                        light,
                        overlay,
                        random,
                        component.plan.cached()
                );
            }
            componentPose.popPose();
        }
    }

    /**
     * Show counterpart of buildItemMesh, baking in block-local space with an identity pose.
     */
    private static CachedMesh buildShowMesh(
            ShowBlockEntity blockEntity,
            int light,
            int overlay
    ) {
        return buildMesh(buffer -> emitShowMesh(blockEntity, new PoseStack(), buffer, light, overlay));
    }

    /**
     * Bakes each shown MODEL-shaped block state through the single-block renderer with empty model
     * data, posed by its own transform.
     */
    private static void emitShowMesh(
            ShowBlockEntity blockEntity,
            PoseStack componentPose,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        var minecraft = Minecraft.getInstance();
        float rotationY = blockEntity.getBlockState()
                .getValue(BlockStateProperties.HORIZONTAL_FACING)
                .toYRot();
        for (TransformBlockData transform : blockEntity.getTransformData()) {
            if (!transform.isShown || transform.blockState.getRenderShape() != RenderShape.MODEL) {
                continue;
            }
            componentPose.pushPose();
            applyComponentTransform(
                    componentPose,
                    rotationY,
                    transform.scales,
                    transform.pos,
                    transform.rot
            );
            minecraft.getBlockRenderer().renderSingleBlock(
                    transform.blockState,
                    componentPose,
                    buffer,
                    light,
                    overlay,
                    ModelData.EMPTY,
                    null
            );
            componentPose.popPose();
        }
    }

    /**
     * Draws the parts that cannot be baked through the supplied buffer on every call: animated
     * block entity shapes and item passes flagged as custom renderers. Recoil is applied once
     * around the whole loop, and each component gets its own pushed pose. The try/finally blocks
     * keep the stack balanced if a renderer throws.
     */
    private static void renderLiveItems(
            ItemBlockEntity blockEntity,
            List<ItemComponent> components,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        var minecraft = Minecraft.getInstance();
        float rotationY = blockEntity.getBlockState()
                .getValue(BlockStateProperties.HORIZONTAL_FACING)
                .toYRot();
        poseStack.pushPose();
        try {
            applyRecoil(blockEntity, partialTick, poseStack);
            for (ItemComponent component : components) {
                // A block component is live only with the ENTITYBLOCK_ANIMATED shape; an item
                // component is live when its plan has any custom-renderer passes.
                boolean hasLiveRenderer = component.state != null
                        ? component.state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED
                        : !component.plan.live().isEmpty();
                if (!hasLiveRenderer) {
                    continue;
                }
                var transform = component.transform;
                poseStack.pushPose();
                try {
                    applyComponentTransform(
                            poseStack,
                            rotationY,
                            transform.scales,
                            transform.pos,
                            transform.rot
                    );
                    if (component.state != null) {
                        minecraft.getBlockRenderer().renderSingleBlock(
                                component.state,
                                poseStack,
                                buffer,
                                light,
                                overlay,
                                ModelData.EMPTY,
                                null
                        );
                    } else {
                        for (BakedModel liveModel : component.plan.live()) {
                            minecraft.getItemRenderer().render(
                                    transform.itemStack,
                                    ItemDisplayContext.NONE,
                                    false,
                                    poseStack,
                                    buffer,
                                    light,
                                    overlay,
                                    liveModel
                            );
                        }
                    }
                } finally {
                    poseStack.popPose();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Show counterpart of renderLiveItems, drawing only shown states with the ENTITYBLOCK_ANIMATED
     * shape.
     */
    private static void renderLiveBlocks(
            ShowBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        float rotationY = blockEntity.getBlockState()
                .getValue(BlockStateProperties.HORIZONTAL_FACING)
                .toYRot();
        poseStack.pushPose();
        try {
            applyRecoil(blockEntity, partialTick, poseStack);
            for (TransformBlockData transform : blockEntity.getTransformData()) {
                if (!transform.isShown
                        || transform.blockState.getRenderShape() != RenderShape.ENTITYBLOCK_ANIMATED) {
                    continue;
                }
                poseStack.pushPose();
                try {
                    applyComponentTransform(
                            poseStack,
                            rotationY,
                            transform.scales,
                            transform.pos,
                            transform.rot
                    );
                    Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                            transform.blockState,
                            poseStack,
                            buffer,
                            light,
                            overlay,
                            ModelData.EMPTY,
                            null
                    );
                } finally {
                    poseStack.popPose();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Runs the emitter into a fully buffered source, then uploads each render type's vertices into
     * its own static VertexBuffer. The upload tasks are collected and run only after upload
     * returns. Render types keep the order in which their buffers were first requested, and this
     * becomes the draw order. On a runtime failure, every vertex buffer made so far is closed
     * before the exception is rethrown; scratch builders are closed in every case.
     */
    private static CachedMesh buildMesh(MeshEmitter emitter) {
        Map<RenderType, VertexBuffer> buffers = new LinkedHashMap<>();
        Map<RenderType, ByteBufferBuilder> scratch = new HashMap<>();
        List<Runnable> uploads = new ArrayList<>();
        try (FullyBufferedBufferSource bufferSource = new FullyBufferedBufferSource()) {
            emitter.emit(bufferSource);
            bufferSource.upload(
                    renderType -> buffers.computeIfAbsent(
                            renderType,
                            ignored -> new VertexBuffer(VertexBuffer.Usage.STATIC)
                    ),
                    renderType -> scratch.computeIfAbsent(
                            renderType,
                            ignored -> new ByteBufferBuilder(renderType.bufferSize())
                    ),
                    uploads::add
            );
            uploads.forEach(Runnable::run);
            return new CachedMesh(buffers);
        } catch (RuntimeException exception) {
            buffers.values().forEach(VertexBuffer::close);
            throw exception;
        } finally {
            scratch.values().forEach(ByteBufferBuilder::close);
        }
    }

    /**
     * Draws each cached vertex buffer directly instead of through a MultiBufferSource. The
     * model-view matrix is the global one times the recoiled pose, computed once for all render
     * types. For each type the render state is set up first, because that chooses the shader
     * returned by getShader. Then uniforms are set and the buffer is drawn, and the state is
     * cleared so the next type starts from scratch.
     */
    private static void drawWithRecoil(
            CachedMesh mesh,
            BlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack
    ) {
        // A closed or empty mesh draws nothing and leaves the pose untouched.
        if (mesh.buffers.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        applyRecoil(blockEntity, partialTick, poseStack);
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(poseStack.last().pose());
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        Window window = Minecraft.getInstance().getWindow();
        for (var entry : mesh.buffers.entrySet()) {
            RenderType renderType = entry.getKey();
            VertexBuffer buffer = entry.getValue();
            renderType.setupRenderState();
            ShaderInstance shader = RenderSystem.getShader();
            shader.setDefaultUniforms(renderType.mode(), modelView, projection, window);
            buffer.bind();
            buffer.drawWithShader(modelView, projection, shader);
            VertexBuffer.unbind();
            renderType.clearRenderState();
        }
        poseStack.popPose();
    }

    /**
     * Rotates about the block centre by the negated facing yaw, then applies the entry's scale,
     * offset and rotation through YuushyaUtils, in that order. For a block facing east, toYRot is
     * 270, so the pose turns by -270 degrees about the vertical axis through (0.5, 0.5, 0.5).
     */
    private static void applyComponentTransform(
            PoseStack poseStack,
            float blockRotationY,
            Vector3f scales,
            Vector3d pos,
            Vector3f rot
    ) {
        poseStack.translate(0.5F, 0.5F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-blockRotationY));
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        YuushyaUtils.scale(poseStack, scales);
        YuushyaUtils.translate(poseStack, pos);
        YuushyaUtils.rotate(poseStack, rot);
    }

    /**
     * Shifts the pose against the recoil direction by the interpolated offset; block entities that
     * do not implement YuushyaCannonRecoilAnimation are left unchanged. With direction NORTH (step
     * z = -1) and an offset of 0.25, the pose moves 0.25 along +z.
     */
    private static void applyRecoil(
            BlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack
    ) {
        if (!(blockEntity instanceof YuushyaCannonRecoilAnimation recoil)) {
            return;
        }
        Direction direction = recoil.stabilizedTurret$getRecoilDirection();
        float distance = recoil.stabilizedTurret$getRecoilOffset(partialTick);
        poseStack.translate(
                -direction.getStepX() * distance,
                -direction.getStepY() * distance,
                -direction.getStepZ() * distance
        );
    }

    /**
     * Emits the block model's quads for each of its render types, covering every face plus the
     * unculled set, and tints each quad from this transform's data.
     */
    private static void renderBlock(
            TransformItemData transform,
            BlockState blockState,
            PoseStack componentPose,
            MultiBufferSource buffer,
            int light,
            int overlay,
            RandomSource random
    ) {
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(blockState);
        for (RenderType renderType : model.getRenderTypes(blockState, random, ModelData.EMPTY)) {
            VertexConsumer vertexConsumer = buffer.getBuffer(renderType);
            for (Direction direction : DIRECTIONS) {
                List<BakedQuad> quads = model.getQuads(
                        blockState,
                        direction,
                        random,
                        ModelData.EMPTY,
                        renderType
                );
                renderQuads(
                        transform,
                        model,
                        quads,
                        componentPose,
                        vertexConsumer,
                        light,
                        overlay
                );
            }
        }
    }

    /**
     * Item counterpart of renderBlock, run for each baked pass; quads are queried without a block
     * state, and render types come from the stack.
     */
    private static void renderItem(
            TransformItemData transform,
            ItemStack itemStack,
            PoseStack componentPose,
            MultiBufferSource buffer,
            int light,
            int overlay,
            RandomSource random,
            List<BakedModel> models
    ) {
        for (BakedModel model : models) {
            for (RenderType renderType : model.getRenderTypes(itemStack, true)) {
                VertexConsumer vertexConsumer = buffer.getBuffer(renderType);
                for (Direction direction : DIRECTIONS) {
                    renderQuads(
                            transform,
                            model,
                            model.getQuads(null, direction, random),
                            componentPose,
                            vertexConsumer,
                            light,
                            overlay
                    );
                }
            }
        }
    }

    /**
     * Writes quads at full alpha under the component's current pose, with RGB from
     * CachedRegion.getColorComponents; light and overlay end up fixed in the baked vertices.
     */
    private static void renderQuads(
            TransformItemData itemData,
            BakedModel model,
            List<BakedQuad> quads,
            PoseStack componentPose,
            VertexConsumer vertexConsumer,
            int light,
            int overlay
    ) {
        for (BakedQuad quad : quads) {
            float[] colors = CachedRegion.getColorComponents(itemData, model, quad);
            vertexConsumer.putBulkData(
                    componentPose.last(),
                    quad,
                    colors[0],
                    colors[1],
                    colors[2],
                    1.0F,
                    light,
                    overlay
            );
        }
    }

    /**
     * Folds the common fields into one hash, then each component in list order: its transform,
     * colour, block flag, stack contents and model identities. Models are hashed by identity, so a
     * different model object changes the signature even when the stack hashes the same.
     */
    private static long itemSignature(
            ItemBlockEntity blockEntity,
            List<ItemComponent> components,
            int light,
            int overlay
    ) {
        long hash = commonSignature(blockEntity, light, overlay);
        for (ItemComponent component : components) {
            TransformItemData transform = component.transform;
            hash = transformSignature(
                    hash,
                    transform.pos,
                    transform.rot,
                    transform.scales,
                    transform.isShown
            );
            hash = mix(hash, transform.color);
            hash = mix(hash, transform.enableBlock ? 1L : 0L);
            hash = mix(hash, ItemStack.hashItemAndComponents(transform.itemStack));
            hash = mix(hash, System.identityHashCode(component.model));
            // Block components have a null plan and contribute no pass data; for items, the pass
            // count is folded in before the passes.
            if (component.plan != null) {
                hash = mix(hash, component.plan.cached().size());
                for (BakedModel cachedModel : component.plan.cached()) {
                    hash = mix(hash, System.identityHashCode(cachedModel));
                }
            }
        }
        return hash;
    }

    /**
     * Hidden entries are hashed too, along with their shown flag, because the raw transform list
     * is walked rather than a filtered one.
     */
    private static long showSignature(ShowBlockEntity blockEntity, int light, int overlay) {
        var minecraft = Minecraft.getInstance();
        long hash = commonSignature(blockEntity, light, overlay);
        for (TransformBlockData transform : blockEntity.getTransformData()) {
            hash = transformSignature(
                    hash,
                    transform.pos,
                    transform.rot,
                    transform.scales,
                    transform.isShown
            );
            hash = mix(hash, transform.blockState.hashCode());
            hash = mix(hash, System.identityHashCode(
                    minecraft.getBlockRenderer().getBlockModel(transform.blockState)
            ));
        }
        return hash;
    }

    /**
     * Seeds the hash and folds in the owning block state, light and overlay, shared by both
     * signature kinds.
     */
    private static long commonSignature(BlockEntity blockEntity, int light, int overlay) {
        long hash = HASH_SEED;
        hash = mix(hash, blockEntity.getBlockState().hashCode());
        hash = mix(hash, light);
        return mix(hash, overlay);
    }

    /**
     * Hashes the exact bit patterns, so any change to a coordinate, even in its last bit, changes
     * the result.
     */
    private static long transformSignature(
            long hash,
            Vector3d pos,
            Vector3f rot,
            Vector3f scales,
            boolean shown
    ) {
        hash = mix(hash, Double.doubleToLongBits(pos.x));
        hash = mix(hash, Double.doubleToLongBits(pos.y));
        hash = mix(hash, Double.doubleToLongBits(pos.z));
        hash = mix(hash, Float.floatToIntBits(rot.x));
        hash = mix(hash, Float.floatToIntBits(rot.y));
        hash = mix(hash, Float.floatToIntBits(rot.z));
        hash = mix(hash, Float.floatToIntBits(scales.x));
        hash = mix(hash, Float.floatToIntBits(scales.y));
        hash = mix(hash, Float.floatToIntBits(scales.z));
        return mix(hash, shown ? 1L : 0L);
    }

    /**
     * XORs the value in, then multiplies with wrapping long overflow; int arguments are
     * sign-extended first. For example, mix(0, 1) returns HASH_PRIME.
     */
    private static long mix(long hash, long value) {
        hash ^= value;
        return hash * HASH_PRIME;
    }

    /**
     * Runs under CACHE_LOCK from getOrBuild; on every 120th call it closes and drops meshes whose
     * block entity reports isRemoved.
     */
    private static void cleanupRemovedEntries() {
        if (--rendersUntilCleanup > 0) {
            return;
        }
        rendersUntilCleanup = 120;
        var iterator = MESH_CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getKey().isRemoved()) {
                entry.getValue().close();
                iterator.remove();
            }
        }
    }

    /**
     * Iteration starts at the least recently used entry, so with 257 entries only the eldest is
     * closed and removed; the entry just stored by getOrBuild is the newest and comes last.
     */
    private static void evictOldestEntries() {
        var iterator = MESH_CACHE.entrySet().iterator();
        while (MESH_CACHE.size() > MAX_CACHED_MESHES && iterator.hasNext()) {
            var entry = iterator.next();
            entry.getValue().close();
            iterator.remove();
        }
    }

    // All faces plus a null entry for the unculled quads.
    private static List<Direction> createDirections() {
        List<Direction> directions = new ArrayList<>(Arrays.asList(Direction.values()));
        directions.add(null);
        return directions;
    }

    /**
     * Target that buildMesh runs, writing geometry into the buffer source it is given.
     */
    @FunctionalInterface
    private interface MeshEmitter {
        void emit(MultiBufferSource buffer);
    }

    /**
     * One resolved component: state is set only for block-backed entries and plan only for
     * item-backed ones, while model holds whichever of the two was resolved.
     */
    private record ItemComponent(
            TransformItemData transform,
            BlockState state,
            BakedModel model,
            YuushyaItemRenderPlan plan
    ) {}

    /**
     * One block entity's vertex buffers, one per render type, plus the signature they were built
     * for. close empties the map after closing the buffers, so drawWithRecoil skips a closed mesh.
     */
    private static final class CachedMesh implements AutoCloseable {
        private final Map<RenderType, VertexBuffer> buffers;
        /**
         * Set by getOrBuild after building, and compared with the fresh signature on each lookup.
         */
        private long signature;

        private CachedMesh(Map<RenderType, VertexBuffer> buffers) {
            this.buffers = buffers;
        }

        @Override
        public void close() {
            buffers.values().forEach(VertexBuffer::close);
            buffers.clear();
        }
    }

    private YuushyaCannonComponentRenderer() {}
}
