// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** Vertex and index storage; nothing native is allocated. */
public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }

    /** A built region of the storage. */
    public static class Result implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
