// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** Nothing is uploaded; the mesh is closed as the real draw would. */
public class BufferUploader {
    public static void invalidate() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
