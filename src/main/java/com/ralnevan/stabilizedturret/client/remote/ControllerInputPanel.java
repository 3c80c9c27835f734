/*
 * Lays out and draws a clickable set of keyboard and mouse inputs, and maps a cursor position back
 * to an input channel string. It has two modes: a fixed keyboard-and-mouse picture, and a paged,
 * filtered list. Callers push state through bounds, enabled, reserved, tooltips, query, toggle,
 * toggleEnabled and page. Every hit and render call first runs rebuild, which turns that state
 * into the visible key list and a scale. Picture keys are in grid units multiplied by scale, while
 * list keys are already in pixels with scale 1. In picture mode renderMouse paints the mouse, and
 * hit tests mouse keys against the same pixel bounds it uses.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.content.remote.ControllerInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ControllerInputPanel {
    /**
     * The code and mouse flag together pick the channel; x, y, w and h are grid units in picture
     * mode and pixels in list mode.
     */
    private record Key(int code, boolean mouse, float x, float y, float w, float h) {}
    private record MouseBounds(int x, int y, int w, int h) {}
    /**
     * The constructor fills layout once; visible is cleared and refilled on every rebuild.
     */
    private final List<Key> layout = new ArrayList<>(), visible = new ArrayList<>();
    /**
     * Only rebuild clamps page against the filtered count; query is kept lower-cased so matching
     * ignores case.
     */
    private int x, y, width, height, page; private float scale; private boolean all, onlyEnabled; private String query = "", reserved = ""; private Set<String> enabled = Set.of();
    /**
     * By default the tooltip is just the channel's display name; tooltips() swaps in a richer
     * source.
     */
    private Function<String, List<Component>> tooltips = s -> List.of(WirelessControllerClient.name(s));
    /**
     * These place the mouse shell in grid units; MOUSE_SPLIT is the height of the two click
     * halves, and the palm lies below it.
     */
    private static final float MOUSE_X = 18.7f, MOUSE_Y = .25f, MOUSE_W = 3, MOUSE_H = 4.9f, MOUSE_SPLIT = 2.35f;
    private static final int MOUSE_OUTLINE = 0xff776246, MOUSE_RIM = 0xffb79b68, MOUSE_PALM = 0xffd9c6a1;
    ControllerInputPanel() {
        // Each row call steps one unit right per key; the 0.3 jump after the top row leaves a gap
        // under it.
        row(0, 0, new int[]{256, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 283, 281, 284});
        row(0, 1.3f, new int[]{96, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 45, 61, 259});
        row(0, 2.3f, new int[]{258, 81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 91, 93, 92});
        row(0, 3.3f, new int[]{280, 65, 83, 68, 70, 71, 72, 74, 75, 76, 59, 39, 257});
        row(0, 4.3f, new int[]{340, 90, 88, 67, 86, 66, 78, 77, 44, 46, 47, 344});
        // Space is five units wide, so the row after it resumes at x 8, which is 3 plus 5.
        row(0, 5.3f, new int[]{341, 343, 342}); layout.add(new Key(32, false, 3, 5.3f, 5, 1)); row(8, 5.3f, new int[]{346, 347, 348, 345});
        // The single key at 15.4 sits over the middle column of the three-key row that starts at
        // 14.4.
        row(14.4f, 1.3f, new int[]{260, 268, 266}); row(14.4f, 2.3f, new int[]{261, 269, 267}); layout.add(new Key(265, false, 15.4f, 4.3f, 1, 1)); row(14.4f, 5.3f, new int[]{263, 264, 262});
        // These mouse buttons sit around the shell; mouseBounds later re-centres code 2
        // horizontally, so its x here is only a starting point.
        layout.add(new Key(2, true, 19.95f, .95f, .5f, 1.25f)); layout.add(new Key(3, true, 18.35f, 1.95f, .5f, 0.75f)); layout.add(new Key(4, true, 18.35f, 2.85f, .5f, 0.75f)); layout.add(new Key(8, true, 19.050001f, 3.45f, 1, .75f)); layout.add(new Key(9, true, 20.35f, 3.45f, 1, .75f));
        // mouseBounds replaces the x and width of codes 0 and 1 with the exact halves of the
        // shell; their height matches MOUSE_SPLIT.
        layout.add(new Key(0, true, 18.7f, .25f, 1.5f, MOUSE_SPLIT)); layout.add(new Key(1, true, 20.2f, .25f, 1.5f, MOUSE_SPLIT));
        // Codes 5 to 7 form a row under the shell, 1.05 units apart: x is 18.7, 19.75 and 20.8.
        for (int code = 5; code < 8; code++) layout.add(new Key(code, true, 18.7f + (code - 5) * 1.05f, 5.4f, .9f, .85f));
    }
    /**
     * The x parameter works as a running cursor, so each 1x1 key starts one unit after the
     * previous one.
     */
    private void row(float x, float y, int[] codes) { for (int code : codes) layout.add(new Key(code, false, x++, y, 1, 1)); }
    void bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    void enabled(Set<String> enabled) { this.enabled = enabled; } void reserved(String channel) { reserved = channel; } void tooltips(Function<String, List<Component>> tooltips) { this.tooltips = tooltips; }
    /**
     * Any change to the filter resets to the first page, since the old page index may no longer
     * exist.
     */
    void query(String query) { this.query = query.toLowerCase(Locale.ROOT); page = 0; } void toggle() { all = !all; page = 0; }
    void toggleEnabled() { onlyEnabled = !onlyEnabled; page = 0; }
    /**
     * Only the lower bound is enforced here; rebuild caps the upper bound once the filtered size
     * is known.
     */
    void page(int delta) { page = Math.max(0, page + delta); }
    /**
     * Every mouse input is kept, but keyboard code 282 and codes 320–336 are dropped. With
     * onlyEnabled, only channels in enabled pass. A non-empty query matches either the lower-cased
     * display name or the raw channel id.
     */
    private List<ControllerInput> filtered() { return ControllerInput.ALL.stream().filter(i -> i.mouse() || !(i.code() == 282 || i.code() >= 320 && i.code() <= 336)).filter(i -> !onlyEnabled || enabled.contains(i.channel())).filter(i -> query.isEmpty() || WirelessControllerClient.name(i.channel()).getString().toLowerCase(Locale.ROOT).contains(query) || i.channel().contains(query)).toList(); }
    /**
     * In picture mode the scale is the largest that fits 21.7 by 6.65 grid units, capped at 18;
     * for example, width 217 and height 200 give min(10, 30.08), so 10.
     */
    private void rebuild() {
        if (listing()) {
            // The grid has at least 3 columns of roughly 74 px and at least one 19 px row. For
            // example, width 300 and height 100 give 4 by 5 = 20 per page, so 45 inputs allow
            // pages 0 to 2, and page 5 clamps to 2. An empty list gives (0 - 1) / 20 = 0, so page
            // stays 0.
            int cols = Math.max(3, width / 74); int rows = Math.max(1, height / 19); int size = cols * rows; var inputs = filtered(); page = Math.min(page, Math.max(0, (inputs.size() - 1) / size));
            // n is the index within the page: n % cols picks the column and n / cols the row. Each
            // cell is width / cols minus 3 px wide and 17 px high.
            visible.clear(); for (int i = page * size; i < Math.min(inputs.size(), (page + 1) * size); i++) { var input = inputs.get(i); int n = i - page * size; visible.add(new Key(input.code(), input.mouse(), n % cols * (float) width / cols, n / cols * 19f, (float) width / cols - 3, 17)); }
            // A scale of 1 makes hit and render read list coordinates directly as pixels.
            scale = 1;
        } else { visible.clear(); visible.addAll(layout); scale = Math.min(18, Math.min(width / 21.7f, height / 6.65f)); }
    }
    /**
     * List mode is on whenever show-all, enabled-only or a search is active; otherwise the picture
     * is shown.
     */
    private boolean listing() { return all || onlyEnabled || !query.isEmpty(); }
    String hit(double mx, double my) { return hit(mx, my, false); }
    /**
     * Returns the channel of the first visible key under the point, or null. A hit on the reserved
     * channel returns null at once instead of trying later keys, unless includeReserved is set.
     */
    String hit(double mx, double my, boolean includeReserved) {
        // Rebuilding first keeps the hit rectangles in step with whatever render last drew.
        rebuild();
        for (Key k : visible) {
            // Picture-mode mouse keys are tested against the same pixel rectangles renderMouse
            // fills, not the scaled grid rectangle.
            if (!listing() && k.mouse) {
                var b = mouseBounds(k);
                if (mx < b.x || mx >= b.x + b.w || my < b.y || my >= b.y + b.h) continue;
                // For the two click halves, a point outside the rounded shell on that pixel row is
                // rejected. The row-centre sample (floor + .5) matches how renderMouse computes
                // its outline.
                if (k.code < 2) {
                    int left = x + Math.round(MOUSE_X * scale), top = y + Math.round(MOUSE_Y * scale), shellWidth = Math.round(MOUSE_W * scale), shellHeight = Math.round(MOUSE_H * scale);
                    int inset = (int)Math.ceil(mouseInset(Math.floor(my - top) + .5, shellWidth, shellHeight));
                    if (mx < left + inset || mx >= left + shellWidth - inset) continue;
                }
            } else if (mx < x + k.x * scale || mx >= x + (k.x + k.w) * scale - 2 || my < y + k.y * scale || my >= y + (k.y + k.h) * scale - 2) continue;
            String channel = ControllerInput.channel(k.mouse, k.code); return !includeReserved && channel.equals(reserved) ? null : channel;
        }
        return null;
    }
    void render(GuiGraphics graphics, int mx, int my, String selected) {
        rebuild(); var font = Minecraft.getInstance().font;
        for (Key k : visible) {
            if (!listing() && k.mouse) continue;
            // Subtracting 2 leaves a gap between neighbouring keys, and hit subtracts the same 2
            // px, so the gap is not clickable.
            String channel = ControllerInput.channel(k.mouse, k.code); int left = x + Math.round(k.x * scale), top = y + Math.round(k.y * scale), w = Math.round(k.w * scale) - 2, h = Math.round(k.h * scale) - 2;
            // Colours go by priority: reserved, then selected, then enabled, then plain.
            boolean active = enabled.contains(channel), chosen = channel.equals(selected), locked = channel.equals(reserved);
            graphics.fill(left, top, left + w, top + h, locked ? 0xff87847b : chosen ? 0xffb8903d : active ? 0xff55764a : 0xffbba984);
            graphics.fill(left + 1, top + 1, left + w - 1, top + h - 1, locked ? 0xffc7c3b7 : chosen ? 0xff635339 : active ? 0xffdfe3bb : 0xffecddb9);
            // An empty channel string is shown as Tab. The list uses full names; the picture uses
            // the short labels from compact.
            Component name = channel.isEmpty() ? Component.literal("Tab") : WirelessControllerClient.name(channel); String label = listing() ? name.getString() : compact(k);
            // Labels only shrink, never grow. The max(1, …) guards the division when the label has
            // zero width.
            float labelScale = Math.min(1, (w - 3f) / Math.max(1, font.width(label)));
            // Translating to the box centre before scaling makes the label shrink around its
            // centre.
            graphics.pose().pushPose(); graphics.pose().translate(left + w / 2f, top + h / 2f, 0); graphics.pose().scale(labelScale, labelScale, 1);
            graphics.drawString(font, label, -font.width(label) / 2, -4, locked ? 0xff78766e : chosen ? 0xfff4ebd5 : active ? 0xff34562d : 0xff85765d, false); graphics.pose().popPose();
        }
        if (!listing()) renderMouse(graphics, selected);
        // This hit excludes the reserved channel, so the reserved key and empty channels show no
        // tooltip.
        String hovered = hit(mx, my); if (hovered != null && !hovered.isEmpty()) graphics.renderTooltip(font, tooltips.apply(hovered).stream().map(Component::getVisualOrderText).toList(), mx, my);
    }
    /**
     * Paints the shell one pixel row at a time: the outline, then a rim inset by 1 px, then a face
     * inset by 3 px. Above the split, the rim and face are divided into left and right click
     * colours. The other mouse buttons are then drawn as bevelled boxes.
     */
    private void renderMouse(GuiGraphics graphics, String selected) {
        int left = x + Math.round(MOUSE_X * scale), top = y + Math.round(MOUSE_Y * scale), mouseWidth = Math.round(MOUSE_W * scale), mouseHeight = Math.round(MOUSE_H * scale), split = Math.round(MOUSE_SPLIT * scale);
        // On odd widths these differ by one; for example, width 31 gives 15 and 16, so the divider
        // strip stays centred.
        int clickCenter = left + mouseWidth / 2, wheelCenterRight = left + (mouseWidth + 1) / 2;
        for (int py = 0; py < mouseHeight; py++) {
            int outlineInset = (int)Math.ceil(mouseInset(py + .5, mouseWidth, mouseHeight));
            graphics.fill(left + outlineInset, top + py, left + mouseWidth - outlineInset, top + py + 1, MOUSE_OUTLINE);
            // The first and last rows only get outline.
            if (py == 0 || py == mouseHeight - 1) continue;
            // The rim is a shape 2 px smaller, offset by one row, so row py samples its row py - 1
            // at centre, which gives py - .5.
            int rimInset = (int)Math.ceil(mouseInset(py - .5, mouseWidth - 2, mouseHeight - 2));
            int rimLeft = left + 1 + rimInset, rimRight = left + mouseWidth - 1 - rimInset;
            if (py < split) { graphics.fill(rimLeft, top + py, clickCenter, top + py + 1, mouseEdge(0, selected)); graphics.fill(clickCenter, top + py, rimRight, top + py + 1, mouseEdge(1, selected)); }
            else graphics.fill(rimLeft, top + py, rimRight, top + py + 1, MOUSE_RIM);
            // The face is the shape 6 px smaller, offset by three rows, so it samples at py - 2.5.
            if (py >= 3 && py < mouseHeight - 3) {
                int faceInset = (int)Math.ceil(mouseInset(py - 2.5, mouseWidth - 6, mouseHeight - 6));
                int faceLeft = left + 3 + faceInset, faceRight = left + mouseWidth - 3 - faceInset;
                // Above split - 1 the face holds two click colours with an outline strip between
                // them. Rows split - 1 to split + 1 form an outline band, and the rows below are
                // the palm with a light left edge and a dark right edge.
                if (py < split - 1) {
                    graphics.fill(faceLeft, top + py, clickCenter - 1, top + py + 1, mouseColor(0, selected));
                    graphics.fill(wheelCenterRight + 1, top + py, faceRight, top + py + 1, mouseColor(1, selected));
                    graphics.fill(clickCenter - 1, top + py, wheelCenterRight + 1, top + py + 1, MOUSE_OUTLINE);
                } else if (py > split + 1) {
                    graphics.fill(faceLeft, top + py, faceRight, top + py + 1, MOUSE_PALM);
                    graphics.fill(faceLeft, top + py, faceLeft + 1, top + py + 1, 0xfff2e0ba);
                    graphics.fill(faceRight - 1, top + py, faceRight, top + py + 1, 0xffc1a77b);
                } else graphics.fill(faceLeft, top + py, faceRight, top + py + 1, MOUSE_OUTLINE);
            }
        }
        var font = Minecraft.getInstance().font;
        // The L and R letters sit at the quarter points of the shell, one scaled unit below its
        // top.
        graphics.drawString(font, "L", left + mouseWidth / 4 - font.width("L") / 2, top + Math.round(1 * scale), mouseInk(0, selected), false);
        graphics.drawString(font, "R", left + mouseWidth * 3 / 4 - font.width("R") / 2, top + Math.round(1 * scale), mouseInk(1, selected), false);
        // The buttons from code 2 upward come from the fixed layout and are drawn as three nested
        // bevels: outline, edge colour and face colour.
        for (Key k : layout) {
            if (!k.mouse || k.code < 2) continue;
            var b = mouseBounds(k); int sx = b.x, sy = b.y, sw = b.w, sh = b.h; bevel(graphics, sx, sy, sw, sh, MOUSE_OUTLINE);
            bevel(graphics, sx + 1, sy + 1, sw - 2, sh - 2, mouseEdge(k.code, selected));
            bevel(graphics, sx + 2, sy + 2, sw - 4, sh - 4, mouseColor(k.code, selected));
            // The wheel gets a ridge line every 4 px.
            if (k.code == 2) for (int py = 4; py < sh - 3; py += 4) graphics.fill(sx + 2, sy + py, sx + sw - 2, sy + py + 1, mouseEdge(2, selected));
            else if (k.code >= 5) {
                // Only codes 5 to 9 are labelled, as M6–M8 or arrows; codes 3 and 4 stay blank.
                String label = k.code == 8 ? "↑" : k.code == 9 ? "↓" : "M" + (k.code + 1); float buttonScale = Math.min(1, (sw - 2f) / font.width(label));
                graphics.pose().pushPose(); graphics.pose().translate(sx + sw / 2f, sy + sh / 2f, 0); graphics.pose().scale(buttonScale, buttonScale, 1);
                graphics.drawString(font, label, -font.width(label) / 2, -4, mouseInk(k.code, selected), false); graphics.pose().popPose();
            }
        }
    }
    /**
     * For example, at scale 18 the shell is 54 px wide and code 2 is 9 px. The width is bumped to
     * 10 to match parity, so x = left + 22 centres it exactly. Codes 0 and 1 split the shell, and
     * on odd widths the right half takes the extra pixel.
     */
    private MouseBounds mouseBounds(Key k) {
        int left = x + Math.round(MOUSE_X * scale), mouseWidth = Math.round(MOUSE_W * scale), sx = x + Math.round(k.x * scale), sy = y + Math.round(k.y * scale), sw = Math.round(k.w * scale), sh = Math.round(k.h * scale);
        if (k.code == 2) { if ((sw & 1) != (mouseWidth & 1)) sw++; sx = left + (mouseWidth - sw) / 2; }
        else if (k.code < 2) { sx = k.code == 0 ? left : left + mouseWidth / 2; sw = k.code == 0 ? mouseWidth / 2 : mouseWidth - mouseWidth / 2; }
        return new MouseBounds(sx, sy, sw, sh);
    }
    /**
     * Uses the same priority and face colours as keyboard keys, so mouse and keys look alike in
     * each state.
     */
    private int mouseColor(int code, String selected) {
        String channel = ControllerInput.channel(true, code); return channel.equals(reserved) ? 0xffc7c3b7 : channel.equals(selected) ? 0xff635339 : enabled.contains(channel) ? 0xffdfe3bb : 0xffecddb9;
    }
    private int mouseEdge(int code, String selected) {
        // The unselected edge falls back to MOUSE_RIM, so idle buttons blend with the shell rim.
        String channel = ControllerInput.channel(true, code); return channel.equals(reserved) ? 0xff87847b : channel.equals(selected) ? 0xffb8903d : enabled.contains(channel) ? 0xff55764a : MOUSE_RIM;
    }
    private int mouseInk(int code, String selected) {
        String channel = ControllerInput.channel(true, code); return channel.equals(reserved) ? 0xff78766e : channel.equals(selected) ? 0xfff4ebd5 : enabled.contains(channel) ? 0xff34562d : 0xff85765d;
    }
    // Horizontal inset of the rounded mouse outline at the given row.
    private static double mouseInset(double py, double mouseWidth, double mouseHeight) {
        // The bottom corners use a larger radius than the top ones, giving a rounder base.
        double cornerRadius = py < mouseHeight / 2 ? mouseWidth * 0.36 : mouseWidth * 0.48;
        double edge = py < mouseHeight / 2 ? py : mouseHeight - py;
        // The inset follows a circle: r - sqrt(r² - (r - edge)²). For example, at width 54 the top
        // radius is 19.44, and row 0.5 gives 15.06, which rounds up to 16 px. Rows at or past the
        // radius return 0.
        return edge >= cornerRadius ? 0 : cornerRadius - Math.sqrt(Math.max(0, cornerRadius * cornerRadius - Math.pow(cornerRadius - Math.max(0, edge), 2)));
    }
    /**
     * Two overlapping fills leave the four corner pixels empty, giving a one-pixel rounded bevel;
     * non-positive sizes draw nothing.
     */
    private static void bevel(GuiGraphics graphics, int x, int y, int w, int h, int color) { if (w <= 0 || h <= 0) return; graphics.fill(x + 1, y, x + w - 1, y + h, color); graphics.fill(x, y + 1, x + w, y + h - 1, color); }
    private static String compact(Key k) { if (k.mouse) return switch (k.code) { case 0 -> "LMB"; case 1 -> "RMB"; case 2 -> "MMB"; case 8 -> "↑"; case 9 -> "↓"; default -> "M" + (k.code + 1); };
        // Codes 290 to 314 become F1 to F25 (290 - 289 = 1); codes 320 to 329 become the digits 0
        // to 9.
        if (k.code >= 290 && k.code <= 314) return "F" + (k.code - 289); if (k.code >= 320 && k.code <= 329) return Integer.toString(k.code - 320);
        // Codes not in this table fall back to the channel's full display name.
        return switch (k.code) { case 32 -> "Space"; case 256 -> "Esc"; case 257 -> "Enter"; case 258 -> "Tab"; case 259 -> "⌫"; case 260 -> "Ins"; case 261 -> "Del"; case 262 -> "→"; case 263 -> "←"; case 264 -> "↓"; case 265 -> "↑"; case 266 -> "PgUp"; case 267 -> "PgDn"; case 268 -> "Home"; case 269 -> "End"; case 280 -> "Caps"; case 281 -> "ScrLk"; case 282 -> "Num"; case 283 -> "PrtSc"; case 284 -> "Pause"; case 330 -> "."; case 331 -> "/"; case 332 -> "*"; case 333 -> "-"; case 334 -> "+"; case 335 -> "Enter"; case 336 -> "="; case 340, 344 -> "Shift"; case 341, 345 -> "Ctrl"; case 342, 346 -> "Alt"; case 343, 347 -> "Win"; case 348 -> "Menu"; default -> WirelessControllerClient.name(ControllerInput.channel(false, k.code)).getString(); }; }
}
