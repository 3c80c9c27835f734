// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** Counts the vertices it receives and builds a MeshData of that size; attributes are dropped. */
public class BufferBuilder implements VertexConsumer {
    /**
     * Never written to; vertices are only counted here, while Minecraft's builder reserves each
     * vertex's bytes in this storage.
     */
    private final ByteBufferBuilder storage;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {
        this.storage = storage;
        this.mode = mode;
        this.format = format;
    }

    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices == 0) return null;
        int indices = mode.indexCount(vertices);
        return new MeshData(new MeshData.DrawState(format, vertices, indices, mode, VertexFormat.IndexType.least(indices)));
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
