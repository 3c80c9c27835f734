/*
 * Draws an armor mesh and the unit-cube outlines of its blueprint cells as a rotatable
 * orthographic preview inside a GUI rectangle, and finds which cell lies under the mouse. `of`
 * puts every mesh vertex and cell corner into one bounding box, whose center becomes the pivot and
 * whose half-diagonal becomes the radius. `view` turns a screen rectangle plus yaw, pitch and zoom
 * into a View that maps points to the screen, and `render` and `pick` both rely on that View.
 * Rendering draws the shaded mesh, flushes it, then draws the overlay: alignment highlight, all
 * cell edges, and the alignment outline.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Flat-colored preview of an armor mesh together with the outlines of its blueprint cells. */
record ArmorBlueprintPreview(
        ArmorMesh mesh,
        Vec3 pivot,
        double radius,
        List<BlockPos> cells,
        List<Edge> edges) {
    /**
     * Each pair joins two corner indices that differ in exactly one bit, so with corner()'s bit
     * decoding the twelve pairs are the cube's edges.
     */
    private static final int[][] BOX_EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7},
            {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };
    /**
     * Each face is wound so that the cross product of its first two edges from the first corner
     * points out of the cube; highlight relies on this to cull hidden faces.
     */
    private static final int[][] BOX_FACES = {
            {0, 4, 6, 2}, {1, 3, 7, 5},
            {0, 1, 5, 4}, {2, 6, 7, 3},
            {0, 2, 3, 1}, {4, 5, 7, 6}
    };

    /**
     * The lower corner index always comes first in BOX_EDGES, so two adjacent cells yield equal
     * records for their shared edge and the set in `of` keeps just one.
     */
    record Edge(BlockPos first, BlockPos second) {}

    record View(Vec3 pivot, double radius, double x, double y, double scale, float yaw, float pitch) {
        Vec3 rotate(Vec3 point) {
            return point.subtract(pivot).yRot(yaw).xRot(pitch);
        }

        double screenX(Vec3 point) {
            return x + point.x * scale;
        }

        double screenY(Vec3 point) {
            return y - point.y * scale;
        }

        /**
         * Reverses screenX, screenY and rotate: it solves for the rotated x and y, uses depth as
         * z, then undoes pitch before yaw.
         */
        Vec3 unproject(double mouseX, double mouseY, double depth) {
            return new Vec3((mouseX - x) / scale, (y - mouseY) / scale, depth)
                    .xRot(-pitch)
                    .yRot(-yaw)
                    .add(pivot);
        }

        void vertex(VertexConsumer out, Matrix4f pose, Vec3 point, int color) {
            // Depth maps linearly from the range -radius..radius to 2..10, which keeps mesh
            // vertices below the lines drawn at 12.
            out.addVertex(pose, (float) screenX(point), (float) screenY(point),
                            (float) (6.0 + point.z / radius * 4.0))
                    .setColor(color);
        }
    }

    static ArmorBlueprintPreview of(ArmorMesh mesh, List<BlockPos> cells) {
        List<Vec3> points = new ArrayList<>();
        for (ArmorMesh.Face face : mesh.faces()) points.addAll(face.vertices());
        Set<Edge> edges = new LinkedHashSet<>();
        for (BlockPos cell : cells) {
            points.add(Vec3.atLowerCornerOf(cell));
            points.add(Vec3.atLowerCornerOf(cell.offset(1, 1, 1)));
            for (int[] edge : BOX_EDGES) {
                edges.add(new Edge(corner(cell, edge[0]), corner(cell, edge[1])));
            }
        }
        // With no faces and no cells, the unit box gives pivot (0.5, 0.5, 0.5) and a radius of
        // about 0.866.
        if (points.isEmpty()) points.addAll(List.of(Vec3.ZERO, new Vec3(1.0, 1.0, 1.0)));
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (Vec3 p : points) {
            minX = Math.min(p.x, minX); minY = Math.min(p.y, minY); minZ = Math.min(p.z, minZ);
            maxX = Math.max(p.x, maxX); maxY = Math.max(p.y, maxY); maxZ = Math.max(p.z, maxZ);
        }
        Vec3 low = new Vec3(minX, minY, minZ);
        Vec3 high = new Vec3(maxX, maxY, maxZ);
        // The 1e-6 floor keeps the divisions in view and vertex finite when all points coincide.
        return new ArmorBlueprintPreview(mesh, low.lerp(high, 0.5), Math.max(1e-6, low.distanceTo(high) * 0.5),
                List.copyOf(cells), List.copyOf(edges));
    }

    View view(int left, int top, int right, int bottom, double yaw, double pitch, double zoom) {
        // A 200x100 rectangle at zoom 1 with radius 2 gives 100 * 0.45 / 2 = 22.5 pixels per unit,
        // so the bounding sphere spans 90 pixels.
        double scale = Math.min(right - left, bottom - top) * 0.45 * zoom / radius;
        return new View(pivot, radius, (left + right) * 0.5, (top + bottom) * 0.5, scale,
                (float) yaw, (float) pitch);
    }

    BlockPos pick(View view, double mouseX, double mouseY) {
        // Both ray ends lie one unit beyond the bounding sphere, so every cell sits between them;
        // the hit closest to the front end wins, and the result is null if no cell is hit.
        Vec3 front = view.unproject(mouseX, mouseY, radius + 1.0);
        Vec3 back = view.unproject(mouseX, mouseY, -radius - 1.0);
        BlockPos nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (BlockPos cell : cells) {
            Vec3 hit = new AABB(cell).clip(front, back).orElse(null);
            if (hit != null && hit.distanceToSqr(front) < distance) {
                distance = hit.distanceToSqr(front);
                nearest = cell;
            }
        }
        return nearest;
    }

    void render(GuiGraphics g, int left, int top, int right, int bottom, View view,
                BlockPos alignment) {
        g.enableScissor(left, top, right, bottom);
        VertexConsumer output = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = g.pose().last().pose();
        for (ArmorMesh.Face face : mesh.faces()) {
            Vec3 normal = face.normal().yRot(view.yaw).xRot(view.pitch);
            // Faces whose rotated normal does not point toward +z face away from the viewer and
            // are skipped.
            if (normal.z <= 0.0) continue;
            // A face pointing straight at the viewer gets 0.84, which turns the base color into
            // (185, 156, 101).
            double brightness = 0.56 + 0.28 * normal.z + 0.16 * Math.max(0.0, normal.y);
            int color = 0xFF000000
                    | (int) (221 * brightness) << 16
                    | (int) (186 * brightness) << 8
                    | (int) (121 * brightness);
            List<Vec3> points = face.vertices();
            Vec3 a = view.rotate(points.getFirst());
            // Fans from the first vertex, so n vertices give n - 2 triangles, and a face with
            // fewer than three vertices draws nothing.
            for (int i = 1; i + 1 < points.size(); i++) {
                Vec3 b = view.rotate(points.get(i));
                Vec3 c = view.rotate(points.get(i + 1));
                // Each fan triangle is sent as a quad whose last vertex repeats.
                view.vertex(output, pose, a, color);
                view.vertex(output, pose, b, color);
                view.vertex(output, pose, c, color);
                view.vertex(output, pose, c, color);
            }
        }
        // Flushing here draws the mesh before any overlay geometry is queued.
        g.flush();

        if (!edges.isEmpty()) {
            VertexConsumer overlay = g.bufferSource().getBuffer(RenderType.guiOverlay());
            if (alignment != null) highlight(overlay, pose, view, alignment);
            for (Edge edge : edges) line(overlay, pose, view, edge.first, edge.second, 0.55, 0x668BC9D1);
            if (alignment != null) {
                for (int[] edge : BOX_EDGES) {
                    line(overlay, pose, view, corner(alignment, edge[0]), corner(alignment, edge[1]),
                            0.85, 0xF674E7C0);
                }
            }
            g.flush();
        }
        g.disableScissor();
    }

    private static BlockPos corner(BlockPos cell, int corner) {
        // Bit 0 selects x, bit 1 selects y and bit 2 selects z, so corner 6 (binary 110) is the
        // offset (0, 1, 1).
        return cell.offset(corner & 1, corner >> 1 & 1, corner >> 2);
    }

    private static void highlight(VertexConsumer output, Matrix4f pose, View view, BlockPos cell) {
        Vec3[] points = new Vec3[8];
        for (int i = 0; i < points.length; i++) {
            points[i] = view.rotate(Vec3.atLowerCornerOf(corner(cell, i)));
        }
        for (int[] face : BOX_FACES) {
            Vec3 a = points[face[0]];
            if (points[face[1]].subtract(a).cross(points[face[2]].subtract(a)).z <= 0.0) continue;
            for (int vertex : face) view.vertex(output, pose, points[vertex], 0x5552DCB4);
        }
    }

    private static void line(VertexConsumer out, Matrix4f pose, View view, BlockPos start,
                             BlockPos end, double width, int color) {
        Vec3 a = view.rotate(Vec3.atLowerCornerOf(start));
        Vec3 b = view.rotate(Vec3.atLowerCornerOf(end));
        double x = view.screenX(a), y = view.screenY(a);
        double endX = view.screenX(b), endY = view.screenY(b);
        double length = Math.hypot(endX - x, endY - y);
        if (length < 1.0e-6) return;
        // The vector (dy, -dx) scaled by width / length is perpendicular to the line, so the quad
        // is 2 * width pixels wide; a line running in +x with width 0.55 shifts by 0.55 in y on
        // each side.
        double offsetX = (endY - y) * width / length;
        double offsetY = (x - endX) * width / length;
        out.addVertex(pose, (float) (x - offsetX), (float) (y - offsetY), 12.0f).setColor(color);
        out.addVertex(pose, (float) (endX - offsetX), (float) (endY - offsetY), 12.0f).setColor(color);
        out.addVertex(pose, (float) (endX + offsetX), (float) (endY + offsetY), 12.0f).setColor(color);
        out.addVertex(pose, (float) (x + offsetX), (float) (y + offsetY), 12.0f).setColor(color);
    }
}
