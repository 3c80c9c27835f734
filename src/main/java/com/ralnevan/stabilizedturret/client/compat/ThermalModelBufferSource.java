/*
 * Buffer source that gives every render type its own buffer instead of sharing one. getBuffer
 * records each type it hands out; endBatch flushes every buffer, unsorted types first, then closes
 * the buffers of types not requested since the previous endBatch. Every fetch and flush calls
 * BufferUploader.invalidate. close frees all buffers, including the shared one.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Buffer source with a buffer per render type; buffers of types unused since the last batch are freed. */
public final class ThermalModelBufferSource extends MultiBufferSource.BufferSource implements AutoCloseable {
    /**
     * Types requested since the last endBatch, compared by identity.
     */
    private final Set<RenderType> used = Collections.newSetFromMap(new IdentityHashMap<>());

    public ThermalModelBufferSource() {
        super(new ByteBufferBuilder(256), new LinkedHashMap<>());
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        used.add(renderType);
        // The initial buffer size is capped at 64 KiB whatever the render type asks for.
        fixedBuffers.computeIfAbsent(renderType, type -> new ByteBufferBuilder(
                Math.min(type.bufferSize(), 65536)));
        BufferUploader.invalidate();
        return super.getBuffer(renderType);
    }

    @Override
    public void endBatch() {
        endLastBatch();
        ArrayList<RenderType> types = new ArrayList<>(fixedBuffers.keySet());
        // false orders before true, so opaque types are drawn before translucent ones.
        types.sort(Comparator.comparing(RenderType::sortOnUpload));
        for (RenderType type : types) {
            endBatch(type);
        }
        // A buffer not used during the last batch is closed and removed; the next request
        // allocates a new one.
        fixedBuffers.entrySet().removeIf(entry -> {
            if (used.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().close();
            return true;
        });
        used.clear();
    }

    /** Ends only the batches of render types that are not sorted on upload. */
    public void endOpaqueBatch() {
        for (RenderType type : new ArrayList<>(fixedBuffers.keySet())) {
            if (!type.sortOnUpload()) {
                endBatch(type);
            }
        }
    }

    @Override
    public void endBatch(RenderType type) {
        BufferUploader.invalidate();
        super.endBatch(type);
    }

    @Override
    public void close() {
        startedBuilders.clear();
        fixedBuffers.values().forEach(ByteBufferBuilder::close);
        fixedBuffers.clear();
        sharedBuffer.close();
        used.clear();
    }
}
