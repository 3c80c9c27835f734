/*
 * Works out per-vertex light and per-face brightness for a folding magazine drawn inside a Sable
 * client sub-level, following what its material's terrain shader would do. forBlock builds one
 * only for a block in a live ClientSubLevel, and the constructor checks that shader once to set
 * whether faces are shaded on the CPU, along which pose, and whether light is sky-scaled. sample
 * then caches packed light per block for the life of the instance, shade darkens a colour by face
 * direction, and layer picks the render types used with it.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.render.dynamic_shade.SableDynamicDirectionalShading;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.NeoForgeRenderTypes;

import org.joml.Vector3d;

final class FoldingMagazineLighting {
    private final Level level;
    private final BlockPos origin;
    private final ClientSubLevel structure;
    /**
     * Non-null only when dynamic directional shading is on and the shader has the normal-lighting
     * uniform; shade then rotates each normal by it before weighting directional shades.
     */
    private final Pose3dc renderPose;
    private final boolean shadeFaces;
    private final boolean scaleSkyLight;
    /**
     * Keyed by BlockPos.asLong, so all vertices landing in one block share a single level lookup.
     */
    private final Long2IntOpenHashMap light = new Long2IntOpenHashMap();

    private FoldingMagazineLighting(Level level,
                                    BlockPos origin,
                                    ClientSubLevel structure,
                                    float partialTick,
                                    BlockState material) {
        this.level = level;
        this.origin = origin;
        this.structure = structure;
        ShaderInstance terrain = terrainShader(material);
        boolean dynamic = SableDynamicDirectionalShading.isEnabled();
        boolean shaderShadesFaces = terrain != null && terrain.getUniform("SableEnableNormalLighting") != null;
        // With dynamic shading off, faces are shaded by the level's plain directional shade; with
        // it on, they are shaded only if the shader exposes the normal-lighting uniform, and
        // otherwise shade returns the tint unchanged.
        shadeFaces = !dynamic || shaderShadesFaces;
        renderPose = dynamic && shaderShadesFaces ? structure.renderPose(partialTick) : null;
        scaleSkyLight = terrain != null && terrain.getUniform("SableSkyLightScale") != null;
    }

    /**
     * Returns null outside a sub-level or for a removed one, and the renderer takes null to mean
     * vanilla entity lighting.
     */
    static FoldingMagazineLighting forBlock(Level level, BlockPos pos, float partialTick, BlockState material) {
        return Sable.HELPER.getContaining(level, pos) instanceof ClientSubLevel structure && !structure.isRemoved()
                ? new FoldingMagazineLighting(level, pos, structure, partialTick, material)
                : null;
    }

    /**
     * A null material, or any layer other than the four tested, falls back to the solid shader; a
     * null shader counts in the constructor as having neither uniform.
     */
    private static ShaderInstance terrainShader(BlockState material) {
        RenderType layer = material == null ? RenderType.solid() : ItemBlockRenderTypes.getChunkRenderType(material);
        if (layer == RenderType.cutoutMipped()) return GameRenderer.getRendertypeCutoutMippedShader();
        if (layer == RenderType.cutout()) return GameRenderer.getRendertypeCutoutShader();
        if (layer == RenderType.translucent()) return GameRenderer.getRendertypeTranslucentShader();
        if (layer == RenderType.tripwire()) return GameRenderer.getRendertypeTripwireShader();
        return GameRenderer.getRendertypeSolidShader();
    }

    static RenderType layer(boolean translucent) {
        return translucent
                ? NeoForgeRenderTypes.getUnlitTranslucent(TextureAtlas.LOCATION_BLOCKS)
                : FoldingMagazineLighting.Layers.CUTOUT;
    }

    int sample(Vec3 vertex, Vec3 faceCenter, Vec3 normal) {
        // The point moves 0.5% toward the face centre and 0.002 out along the normal, so a corner
        // on a block boundary is sampled from the block the face looks into.
        Vec3 surface = vertex.lerp(faceCenter, 0.005).add(normal.scale(0.002));
        // Vertices are relative to the block, so origin is added: surface (0.3, 1.002, 0.7) at
        // origin (10, 64, 5) falls in (0, 1, 0) and becomes (10, 65, 5).
        BlockPos pos = BlockPos.containing(surface.x, surface.y, surface.z).offset(origin);
        return light.computeIfAbsent(pos.asLong(), key -> {
            int packed = LevelRenderer.getLightColor(level, pos);
            return scaleSkyLight ? structure.scaleLightColor(packed) : packed;
        });
    }

    int shade(int tint, Vec3 normal, boolean shaded) {
        if (!shaded || !shadeFaces) return tint;
        float brightness;
        if (renderPose != null) {
            Vector3d n = renderPose.transformNormal(new Vector3d(normal.x, normal.y, normal.z)).normalize();
            double x = n.x();
            double y = n.y();
            double z = n.z();
            // Each axis adds its squared component times the shade of the side it points to, the
            // vertical term also scaled by |y|; a normal (0.6, 0, 0.8) gives 0.36 × east shade +
            // 0.64 × south shade.
            brightness = (float) (x * x * level.getShade(x < 0.0 ? Direction.WEST : Direction.EAST, true)
                    + y * y * Math.abs(y) * level.getShade(y < 0.0 ? Direction.DOWN : Direction.UP, true)
                    + z * z * level.getShade(z < 0.0 ? Direction.NORTH : Direction.SOUTH, true));
        } else {
            brightness = level.getShade((float) normal.x, (float) normal.y, (float) normal.z, true);
        }
        // Alpha is kept and each channel is scaled and rounded, so red 255 at brightness 0.5
        // becomes 128.
        return FastColor.ARGB32.color(
                FastColor.ARGB32.alpha(tint),
                Math.round(FastColor.ARGB32.red(tint) * brightness),
                Math.round(FastColor.ARGB32.green(tint) * brightness),
                Math.round(FastColor.ARGB32.blue(tint) * brightness));
    }

    private static final class Layers extends RenderType {
        static final RenderType CUTOUT = create(
                "create_fire_control_folding_magazine_cutout",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(ClientHooks.ClientEvents::getEntityTranslucentUnlitShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(true));

        private Layers() {
            super("create_fire_control_folding_magazine_layers", DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS, 1536, false, false, () -> {}, () -> {});
        }
    }
}
