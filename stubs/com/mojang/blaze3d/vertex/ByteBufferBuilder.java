// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Hands out heap byte buffers; nothing native is allocated. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    Result build(int bytes) {
        return new Result(ByteBuffer.allocate(bytes));
    }

    @Override
    public void close() {
    }

    public static class Result implements AutoCloseable {
        private final ByteBuffer buffer;

        Result(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer byteBuffer() {
            return buffer;
        }

        @Override
        public void close() {
        }
    }
}
