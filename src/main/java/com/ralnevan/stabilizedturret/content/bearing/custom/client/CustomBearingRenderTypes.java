package com.ralnevan.stabilizedturret.content.bearing.custom.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * Subclasses RenderType only to reach the protected create() and the shared shards. The
 * constructor is never called.
 */
final class CustomBearingRenderTypes extends RenderType {
    /**
     * Translucent lines with depth testing off and colour-only writes, so a bearing's outline
     * shows through the blocks built around it and leaves the depth buffer alone.
     */
    static final RenderType OUTLINE = create("create_fire_control_custom_bearing_outline",
            DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_LINES_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    private CustomBearingRenderTypes() {
        super("create_fire_control_custom_bearing_render_types", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 1536, false, false, () -> {}, () -> {});
    }
}
