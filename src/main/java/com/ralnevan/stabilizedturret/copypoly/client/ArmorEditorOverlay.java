/*
 * Draws editor overlay lines, points and faces in GUI space and tests them against world depth.
 * capture copies the main framebuffer's depth into a private target each frame. occlude can then
 * add mesh triangles to that copy, and visible reads single pixels of it, cached per pixel, to
 * decide whether a projected point is hidden. begin binds the copy and the bias, xray and viewport
 * uniforms on the shader before line, point and face draws. capture must run before occlude,
 * visible or begin, and register must have supplied the shader.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Subclassing RenderType is what lets this class call the protected create factory and reuse the
 * shared state shards. The package constructor passes a fixed name and empty setup and clear
 * actions.
 */
final class ArmorEditorOverlay extends RenderType {
    private static ShaderInstance shader;
    /**
     * Colour pass: translucent blending, no depth test and colour-only writes. The shader is read
     * lazily through the lambda because it is only assigned once register's callback runs.
     */
    private static final RenderType TYPE = create("armor_editor_depth", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader)).setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(NO_DEPTH_TEST).setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE).createCompositeState(false));
    /**
     * Depth pass: LEQUAL testing and depth-only writes, used by writeDepth to stamp triangles into
     * the private target without touching colour.
     */
    private static final RenderType DEPTH_TYPE = create("armor_editor_preview_depth", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader)).setDepthTestState(LEQUAL_DEPTH_TEST).setCullState(NO_CULL).setWriteMaskState(DEPTH_WRITE).createCompositeState(false));
    /**
     * Tolerance added to the sampled depth in visible and passed to the shader as DepthBias, so a
     * point lying exactly on a surface still passes despite rounding.
     */
    private static final double BIAS = 0.000025;
    private RenderTarget depth;
    private int guiWidth;
    private int guiHeight;
    /**
     * Cached depth reads for visible, keyed by packed pixel coordinates. target, writeDepth and
     * close all clear it, so a value read before the depth contents changed is not reused.
     */
    private final Map<Long, Float> samples = new HashMap<>();
    private ArmorEditorOverlay(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sorting, Runnable setup, Runnable clear) { super(name, format, mode, size, crumbling, sorting, setup, clear); }
    ArmorEditorOverlay() { this("unused", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}); }
    /**
     * Loads the armor_overlay shader with the POSITION_TEX_COLOR format that both render types
     * use. Until the callback fires, shader stays null, preview and occlude do nothing, and begin
     * returns false.
     */
    static void register(RegisterShadersEvent event) throws IOException { event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("create_fire_control", "armor_overlay"), DefaultVertexFormat.POSITION_TEX_COLOR), value -> shader = value); }
    /**
     * Snapshots world depth: target resizes the private buffer if needed, the main depth is copied
     * in, and the main target is rebound so later GUI drawing goes to the screen.
     */
    void capture(int width, int height) { RenderTarget source = target(width, height); depth.copyDepthFrom(source); source.bindWrite(false); }
    private RenderTarget target(int width, int height) {
        RenderTarget source = Minecraft.getInstance().getMainRenderTarget();
        guiWidth = width; guiHeight = height; samples.clear();
        // Recreated whenever size or stencil differs from the main target, which keeps the copy
        // pixel-for-pixel aligned with it. visible relies on this when it scales GUI coordinates
        // by depth.width.
        if (depth == null || depth.width != source.width || depth.height != source.height || depth.isStencilEnabled() != source.isStencilEnabled()) { close(); depth = new TextureTarget(source.width, source.height, true, Minecraft.ON_OSX); if (source.isStencilEnabled()) depth.enableStencil(); }
        return source;
    }
    /**
     * Replaces the depth copy with only the given triangles: the target is cleared, not copied, so
     * visible afterwards tests against the triangles alone. The GUI batch is flushed first so
     * earlier draws are not routed into the depth target.
     */
    void preview(GuiGraphics graphics, int width, int height, List<Vec3[]> triangles) { if (shader == null) return; graphics.flush(); RenderTarget main = target(width, height); depth.clear(Minecraft.ON_OSX); writeDepth(graphics, triangles, main); }
    /**
     * Adds triangles on top of the captured world depth without clearing it. It is skipped until
     * capture has created the target.
     */
    void occlude(GuiGraphics graphics, List<Vec3[]> triangles) { if (shader == null || depth == null) return; graphics.flush(); writeDepth(graphics, triangles, Minecraft.getInstance().getMainRenderTarget()); }
    /**
     * Draws each triangle whose vertices are all non-null through DEPTH_TYPE into the private
     * target, with DepthPass 1 and the main depth bound as SceneDepth. The finally block rebinds
     * the main target and resets DepthPass even if drawing throws.
     */
    private void writeDepth(GuiGraphics graphics, List<Vec3[]> triangles, RenderTarget main) { samples.clear(); depth.bindWrite(false); shader.setSampler("SceneDepth", main.getDepthTextureId()); shader.safeGetUniform("DepthPass").set(1.0F); try { for (Vec3[] triangle : triangles) if (Arrays.stream(triangle).allMatch(Objects::nonNull)) face(graphics, triangle[0], triangle[1], triangle[2], -1, DEPTH_TYPE); graphics.flush(); } finally { main.bindWrite(false); shader.safeGetUniform("DepthPass").set(0.0F); } }
    void close() { if (depth != null) { depth.destroyBuffers(); depth = null; } samples.clear(); }
    boolean visible(Vec3 p) {
        if (p == null || depth == null || guiWidth <= 0 || guiHeight <= 0) return false;
        // Maps GUI coordinates to framebuffer pixels and flips y for OpenGL's bottom-left origin.
        // With a 480x270 GUI on a 1920x1080 buffer, p = (100, 10) gives x = 400 and y = 1080 - 1 -
        // 40 = 1039.
        int x = (int) Math.floor(p.x * depth.width / guiWidth), y = depth.height - 1 - (int) Math.floor(p.y * depth.height / guiHeight);
        if (x < 0 || x >= depth.width || y < 0 || y >= depth.height) return false;
        // Packs x into the high 32 bits and y into the low 32, masking y so its sign bits cannot
        // spill into x.
        long key = ((long) x << 32) | (y & 0xffff_ffffL);
        // On a cache miss, reads one depth value from the private framebuffer and restores
        // whichever read framebuffer was bound before. Repeated queries of one pixel cost a single
        // GPU read until the cache is cleared.
        float scene = samples.computeIfAbsent(key, ignored -> { int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING); try (MemoryStack stack = MemoryStack.stackPush()) { FloatBuffer value = stack.mallocFloat(1); GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, depth.frameBufferId); GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, value); return value.get(0); } finally { GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous); } });
        // z*0.5+0.5 maps the -1..1 range to stored depth 0..1. For example, z = 0.9 becomes 0.95,
        // which passes when the stored depth is at least 0.949975.
        return p.z * .5 + .5 <= scene + BIAS;
    }
    /**
     * Prepares the shader for the colour pass with the private depth copy, bias, xray flag and
     * viewport size. It returns false, and callers should skip overlay drawing, when there is no
     * captured depth or no shader.
     */
    boolean begin(GuiGraphics graphics, boolean xray) { if (depth == null || shader == null) return false; graphics.flush(); shader.setSampler("SceneDepth", depth.getDepthTextureId()); shader.safeGetUniform("DepthPass").set(0.0F); shader.safeGetUniform("Xray").set(xray ? 1.0F : 0.0F); shader.safeGetUniform("DepthBias").set((float) BIAS); shader.safeGetUniform("ViewportSize").set(depth.width, depth.height); return true; }

    /**
     * Emits quads for one segment a-b, writing the anchor as every vertex's UV.
     */
    private record Paint(GuiGraphics graphics, Vec3 a, Vec3 b, float anchorX, float anchorY) {
        /**
         * Projects (x, y) onto a-b and clamps t to 0..1, so each widened vertex inherits the
         * segment's interpolated z. When a and b coincide, t is 0 and every vertex takes a.z. For
         * example, with a.z 0.2 and b.z 0.6, a vertex halfway along gets 0.4.
         */
        void vertex(VertexConsumer consumer, double x, double y, int color) { double dx = b.x - a.x, dy = b.y - a.y, n = dx * dx + dy * dy; double t = n < 1.0E-18 ? 0 : Math.clamp(((x - a.x) * dx + (y - a.y) * dy) / n, 0, 1); consumer.addVertex(graphics.pose().last().pose(), (float) x, (float) y, (float) (a.z + t * (b.z - a.z))).setColor(color).setUv(anchorX, anchorY); }
        void quad(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, int ca, int cb, int cc, int cd) {
            VertexConsumer consumer = graphics.bufferSource().getBuffer(TYPE);
            // The 2D cross product of b-a and c-a gives the winding. Quads where it is positive
            // are emitted in reverse, so every quad reaches the buffer with the same orientation.
            if ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax) > 0) { vertex(consumer, dx, dy, cd); vertex(consumer, cx, cy, cc); vertex(consumer, bx, by, cb); vertex(consumer, ax, ay, ca); }
            else { vertex(consumer, ax, ay, ca); vertex(consumer, bx, by, cb); vertex(consumer, cx, cy, cc); vertex(consumer, dx, dy, cd); }
        }
    }
    void line(GuiGraphics g, Vec3 a, Vec3 b, int color, boolean selected) { line(g, a, b, color, selected, 1.0); }
    void line(GuiGraphics g, Vec3 a, Vec3 b, int color, boolean selected, double scale) {
        if (a == null || b == null) return;
        double dx = b.x - a.x, dy = b.y - a.y, length = Math.hypot(dx, dy);
        if (!Double.isFinite(length) || length < 1.0E-8) return;
        // Liang-Barsky clipping against the GUI rectangle grown by 8 units on each side. p and q
        // hold the direction and distance terms for the left, right, top and bottom edges, which
        // narrow the parameter range lo..hi.
        double lo = 0, hi = 1, p[] = {-dx, dx, -dy, dy}, q[] = {a.x + 8, guiWidth + 8 - a.x, a.y + 8, guiHeight + 8 - a.y};
        // A near-zero p means the segment runs parallel to that edge, and the segment is dropped
        // only if it lies outside it. Otherwise a negative p raises the entry parameter and a
        // positive p lowers the exit one.
        for (int i = 0; i < 4; i++) if (Math.abs(p[i]) < 1.0E-12) { if (q[i] < 0) return; } else if (p[i] < 0) lo = Math.max(lo, q[i] / p[i]); else hi = Math.min(hi, q[i] / p[i]);
        if (lo > hi) return;
        // lerp also interpolates z, so the clipped endpoints keep their depth. Paint still
        // receives the unclipped a and b, so depth along the line is the same before and after
        // clipping.
        Vec3 start = a.lerp(b, lo), end = a.lerp(b, hi);
        Paint paint = new Paint(g, a, b, -1, -1);
        // inner is half the solid core, and outer adds one feather unit on each side. Unselected
        // at scale 1, the core is 2 units and the total width 4; selected, they are 5 and 7.
        double unit = SmoothOverlay.pixel(), inner = ((selected ? 6 : 3) * scale - 1) * unit / 2, outer = inner + unit;
        // (nx, ny) is the unit normal, and clear keeps the RGB but zeroes alpha for the faded
        // edges.
        double nx = -dy / length, ny = dx / length; int clear = color & 0x00ff_ffff;
        paint.quad(start.x + nx * inner, start.y + ny * inner, end.x + nx * inner, end.y + ny * inner, end.x - nx * inner, end.y - ny * inner, start.x - nx * inner, start.y - ny * inner, color, color, color, color);
        // Each feather strip goes from clear on its outer edge to full colour where it meets the
        // core, giving a one-unit soft edge.
        paint.quad(start.x + nx * outer, start.y + ny * outer, end.x + nx * outer, end.y + ny * outer, end.x + nx * inner, end.y + ny * inner, start.x + nx * inner, start.y + ny * inner, clear, clear, color, color);
        paint.quad(start.x - nx * inner, start.y - ny * inner, end.x - nx * inner, end.y - ny * inner, end.x - nx * outer, end.y - ny * outer, start.x - nx * outer, start.y - ny * outer, color, color, clear, clear);
    }
    private void circle(GuiGraphics g, Vec3 p, double radius, int color) {
        // The UV anchor is the centre's position as a 0..1 fraction of the GUI, with y flipped as
        // in visible. Because a and b are both p, every vertex takes p.z.
        Paint paint = new Paint(g, p, p, (float) (p.x / guiWidth), (float) (1 - p.y / guiHeight));
        int clear = color & 0x00ff_ffff; double inner = Math.max(0, radius - SmoothOverlay.pixel() / 2), outer = radius + SmoothOverlay.pixel() / 2;
        // Draws 32 wedges. Each solid wedge is a quad whose fourth vertex repeats the centre, and
        // each ring segment fades from full colour at inner to clear at outer over one pixel.
        for (int i = 0; i < 32; i++) { double a = Math.TAU * i / 32, b = Math.TAU * (i + 1) / 32, ax = Math.cos(a), ay = Math.sin(a), bx = Math.cos(b), by = Math.sin(b); paint.quad(p.x, p.y, p.x + ax * inner, p.y + ay * inner, p.x + bx * inner, p.y + by * inner, p.x, p.y, color, color, color, color); paint.quad(p.x + ax * inner, p.y + ay * inner, p.x + ax * outer, p.y + ay * outer, p.x + bx * outer, p.y + by * outer, p.x + bx * inner, p.y + by * inner, color, clear, clear, color); }
    }
    /**
     * Skips points more than 24 units off screen, then stacks three discs largest first so each
     * smaller one covers the last: a colour ring, a dark ring and the fill. Unselected radii are
     * 8, 7 and 6 units of 1.5 pixels.
     */
    void point(GuiGraphics g, Vec3 p, int color, boolean selected, boolean primary, boolean pending) { if (p == null || p.x < -24 || p.y < -24 || p.x > guiWidth + 24 || p.y > guiHeight + 24) return; double unit = SmoothOverlay.pixel() * 1.5, r = (selected ? 8 : 6) * unit; circle(g, p, r + 2 * unit, color); circle(g, p, r + unit, 0xff17212a); circle(g, p, r, selected ? (primary ? 0xffffffff : 0xff86e7ff) : pending ? 0xff263240 : color); }
    void face(GuiGraphics g, Vec3 a, Vec3 b, Vec3 c, int color) { face(g, a, b, c, color, TYPE); }
    private void face(GuiGraphics g, Vec3 a, Vec3 b, Vec3 c, int color, RenderType type) {
        if (a == null || b == null || c == null) return;
        VertexConsumer consumer = g.bufferSource().getBuffer(type); Matrix4f pose = g.pose().last().pose();
        // Triangles become quads by repeating one vertex, with the same winding normalisation as
        // Paint.quad, and they use the same -1 UV as lines.
        Vec3[] points = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x) > 0 ? new Vec3[] { c, b, a, a } : new Vec3[] { a, b, c, c };
        for (Vec3 p : points) consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(color).setUv(-1, -1);
    }
}
