// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Formats here hold only a name and a byte size, with no element list.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block", 32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", 36);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal", 20);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", 28);
    public static final VertexFormat PARTICLE = new VertexFormat("particle", 28);
}
