/*
 * Renders LittleTiles block entities into a caller-supplied buffer source through reflection, so
 * no compile-time link to those classes is needed. api() resolves the needed classes, methods,
 * field and constructor once and caches them. A missing class leaves the bridge disabled, while
 * classes present with a different shape raise an error. render() gathers render boxes from the
 * tiles, asks each box for baked quads per render type and per face, and writes them tinted but
 * with fixed lighting. handles() lets callers test a block entity before rendering it.
 */
package com.ralnevan.stabilizedturret.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class LittleTilesPreviewBridge {
    /**
     * Reflected handles: tiles is the block entity class used for instance checks, and faces holds
     * the constants of the facing enum that render() iterates.
     */
    private record Api(Class<?> tiles, Method allTiles, Method grid, Method addBoxes,
                       Method quads, Field state, Constructor<?> context, Object[] faces) {
    }

    /**
     * Cached lookup result, null before the first lookup and when the classes are absent or
     * unusable.
     */
    private static Api api;
    /**
     * Set before the lookup starts, so a failed or absent lookup is never retried and api stays
     * null afterwards.
     */
    private static boolean checked;

    private static Api api() {
        if (checked) return api;
        checked = true;
        try {
            Class<?> be = Class.forName("team.creative.littletiles.common.block.entity.BETiles");
            Class<?> grid = Class.forName("team.creative.littletiles.common.grid.LittleGrid");
            Class<?> tile = Class.forName("team.creative.littletiles.common.block.little.tile.LittleTile");
            Class<?> box = Class.forName("team.creative.creativecore.client.render.box.RenderBox");
            Class<?> facing = Class.forName("team.creative.creativecore.common.util.math.base.Facing");
            Class<?> context = Class.forName("team.creative.creativecore.client.render.box.QuadGeneratorContext");
            // Picks the first public getBakedQuad with twelve parameters, matching the twelve
            // arguments render() passes; if none exists, orElseThrow raises
            // NoSuchElementException, which neither catch clause handles.
            var quads = Arrays.stream(box.getMethods())
                    .filter(m -> m.getName().equals("getBakedQuad") && m.getParameterCount() == 12).findFirst().orElseThrow();
            api = new Api(be, be.getMethod("allTiles"), be.getMethod("getGrid"),
                    tile.getMethod("addRenderingBoxes", grid, List.class), quads, box.getField("state"),
                    context.getConstructor(), facing.getEnumConstants());
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Unsupported LittleTiles preview API", error);
        }
        return api;
    }

    /**
     * Returns false without drawing when the bridge is disabled or be is not a tiles block entity;
     * otherwise draws and returns true, wrapping reflection failures in IllegalStateException.
     */
    public static boolean render(BlockEntity be, PoseStack poses, MultiBufferSource buffers) {
        Api api = api();
        if (api == null || !api.tiles.isInstance(be)) return false;
        try {
            Object grid = api.grid.invoke(be);
            Object context = api.context.newInstance();
            List<Object> boxes = new ArrayList<>();
            // allTiles yields map entries and only the value, the tile, is used; each tile appends
            // its render boxes to the shared list against the block's grid.
            for (var pair : (Iterable<?>) api.allTiles.invoke(be)) {
                Object tile = ((Map.Entry<?, ?>) pair).getValue();
                api.addBoxes.invoke(tile, grid, boxes);
            }
            Minecraft mc = Minecraft.getInstance();
            // Fixed seed so render-type choice and quad sampling repeat identically on every
            // capture.
            RandomSource random = RandomSource.create(42L);
            for (Object box : boxes) {
                // Each box carries its own block state, which selects the baked model and its
                // render types.
                BlockState state = (BlockState) api.state.get(box);
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                for (RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                    for (Object face : api.faces) {
                        // One quad query per facing constant per render type, all sharing one
                        // generator context created above.
                        @SuppressWarnings("unchecked")
                        List<BakedQuad> quads = (List<BakedQuad>) api.quads.invoke(box, context, be.getLevel(), be.getBlockPos(),
                                BlockPos.ZERO, state, model, ModelData.EMPTY, face, type, random, false, -1);
                        VertexConsumer vertices = buffers.getBuffer(type);
                        for (var quad : quads) {
                            // Tinted quads take the block color handler's value for the box state
                            // at the block entity's position, split into channels: 0x336699 gives
                            // red 0.2, green 0.4, blue 0.6. Untinted quads use white.
                            int color = quad.isTinted()
                                    ? mc.getBlockColors().getColor(state, be.getLevel(), be.getBlockPos(), quad.getTintIndex())
                                    : 0xFFFFFF;
                            // Brightness and alpha are 1 and all four vertices get the same packed
                            // light value, so the output never varies with world lighting.
                            vertices.putBulkData(poses.last(), quad, new float[] {1f, 1f, 1f, 1f},
                                    ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, 1f,
                                    new int[] {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0}, OverlayTexture.NO_OVERLAY, true);
                        }
                    }
                }
            }
            return true;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot capture LittleTiles native geometry", error);
        }
    }

    /**
     * Same test render() makes before drawing; the capture code uses it to hide these block
     * entities from the normal renderer.
     */
    static boolean handles(BlockEntity be) {
        Api api = api();
        return api != null && api.tiles.isInstance(be);
    }

    private LittleTilesPreviewBridge() {}
}
