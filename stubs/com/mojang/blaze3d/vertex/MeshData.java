// Stand-in for com.mojang.blaze3d.vertex.MeshData (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Built vertex data: the draw state plus a vertex byte buffer of the matching size. */
public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    private final ByteBuffer vertexBuffer;

    public MeshData(DrawState drawState) {
        this.drawState = drawState;
        this.vertexBuffer = ByteBuffer.allocate(drawState.vertexCount() * drawState.format().getVertexSize());
    }

    public DrawState drawState() {
        return drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public SortState sortQuads(ByteBufferBuilder indexStorage, VertexSorting sorting) {
        return new SortState(drawState.indexCount(), drawState.indexType());
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
            VertexFormat.IndexType indexType) {
    }

    public record SortState(int indexCount, VertexFormat.IndexType indexType) {
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder storage, VertexSorting sorting) {
            return new ByteBufferBuilder.Result();
        }
    }
}
