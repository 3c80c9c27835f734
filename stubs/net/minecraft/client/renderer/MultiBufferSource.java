// Stand-in for net.minecraft.client.renderer.MultiBufferSource (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, new LinkedHashMap<>());
    }

    VertexConsumer getBuffer(RenderType renderType);

    /** One builder per render type until its batch ends; ending a batch hands the mesh to the type's draw. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Unlike Minecraft, which ends the previous shared-buffer batch before starting a
            // builder for another type with no fixed buffer, this stub keeps every started builder
            // open at once, all writing into the one shared buffer.
            return startedBuilders.computeIfAbsent(renderType, type -> new BufferBuilder(
                    fixedBuffers.getOrDefault(type, sharedBuffer), type.mode(), type.format()));
        }

        public void endLastBatch() {
            Iterator<Map.Entry<RenderType, BufferBuilder>> started = startedBuilders.entrySet().iterator();
            while (started.hasNext()) {
                Map.Entry<RenderType, BufferBuilder> entry = started.next();
                if (!fixedBuffers.containsKey(entry.getKey())) {
                    started.remove();
                    draw(entry.getKey(), entry.getValue());
                }
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder != null) draw(renderType, builder);
        }

        private static void draw(RenderType renderType, BufferBuilder builder) {
            MeshData mesh = builder.build();
            if (mesh != null) renderType.draw(mesh);
        }
    }
}
