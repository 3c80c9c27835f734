/*
 * Turns an 18-cubed occupancy array (-1 unloaded, 0 air, 1 context, 2 opaque) into greedy-merged
 * quads covering the 16-cubed interior. For each axis, direction and plane it masks the visible
 * cells, then merges equal-material rectangles along u first and then along v. mesh tries full
 * resolution with a face cap and falls back to uncapped meshing, using 2-block cells unless both
 * materials are present.
 */
package com.ralnevan.stabilizedturret.client.preview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds greedy-merged faces for an 18-cubed occupancy volume with a one-cell border.
 */
public final class VoxelPreviewMesher {
    public record Face(int axis, int sign, int plane, int u, int v, int width, int height, int step, boolean opaque) { }
    private VoxelPreviewMesher() { }
    /** FNV-1a hash of the occupancy data. */
    public static long fingerprint(byte[] data) { long value = 0xcbf29ce484222325L; for (byte item : data) { value ^= item; value *= 1099511628211L; } return value; }
    public static List<Face> mesh(byte[] data) {
        if (data.length != 18 * 18 * 18) throw new IllegalArgumentException("Expected 18 cubed occupancy");
        // The cap trips only once more than 4096 faces are produced, which makes the call return
        // null.
        List<Face> simple = mesh(data, 1, 4096); if (simple != null) return simple;
        boolean opaque = false; boolean translucent = false; for (byte item : data) { opaque |= item == 2; translucent |= item == 1; }
        return mesh(data, opaque && translucent ? 1 : 2, Integer.MAX_VALUE);
    }
    private static List<Face> mesh(byte[] data, int lod, int maximumFaces) {
        List<Face> faces = new ArrayList<>(); int size = 16 / lod;
        for (int axis = 0; axis < 3; axis++) for (int sign : new int[] { -1, 1 }) for (int plane = 0; plane < size; plane++) {
            byte[][] mask = new byte[size][size];
            for (int u = 0; u < size; u++) for (int v = 0; v < size; v++) {
                int[] position = coordinates(axis, plane * lod, u * lod, v * lod); int[] adjacent = position.clone(); adjacent[axis] += sign * lod;
                byte material = occupied(data, position, lod); byte neighbor = occupied(data, adjacent, lod);
                // An unloaded neighbour yields no face. Opaque cells also show faces against
                // context cells.
                if (material > 0 && (neighbor == 0 || material == 2 && neighbor == 1)) mask[u][v] = material;
            }
            for (int u = 0; u < size; u++) for (int v = 0; v < size; v++) {
                byte material = mask[u][v]; if (material == 0) continue;
                int width = 1; while (u + width < size && mask[u + width][v] == material) width++;
                int height = 1; grow: while (v + height < size) { for (int x = 0; x < width; x++) if (mask[u + x][v + height] != material) break grow; height++; }
                for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) mask[u + x][v + y] = 0;
                // A positive-facing quad sits on the far side of its cell: plane 7 at lod 2
                // becomes coordinate 16.
                faces.add(new Face(axis, sign, (plane + (sign > 0 ? 1 : 0)) * lod, u * lod, v * lod, width * lod, height * lod, lod, material == 2));
                if (faces.size() > maximumFaces) return null;
            }
        }
        return List.copyOf(faces);
    }
    /**
     * The +1 adds the border offset, and clamping keeps a coarse cell on the edge from reading
     * past index 17. Any opaque cell wins, then any context cell, then any unloaded cell.
     */
    private static byte occupied(byte[] data, int[] position, int lod) { boolean contextual = false; boolean pending = false; for (int x = position[0]; x < position[0] + lod; x++) for (int y = position[1]; y < position[1] + lod; y++) for (int z = position[2]; z < position[2] + lod; z++) { byte material = data[index(Math.clamp(x + 1, 0, SIZE - 1), Math.clamp(y + 1, 0, SIZE - 1), Math.clamp(z + 1, 0, SIZE - 1))]; if (material == 2) return 2; contextual |= material == 1; pending |= material < 0; } return (byte) (contextual ? 1 : pending ? -1 : 0); }
    public static final int SIZE = 18;
    public static int index(int x, int y, int z) { return (x * SIZE + y) * SIZE + z; }
    /**
     * On axis 1, u runs along z and v along x.
     */
    public static int[] coordinates(int axis, int plane, int u, int v) { return switch (axis) { case 0 -> new int[] { plane, u, v }; case 1 -> new int[] { v, plane, u }; default -> new int[] { u, v, plane }; }; }
}
