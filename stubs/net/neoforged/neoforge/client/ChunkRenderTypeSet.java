// Stand-in for NeoForge's net.neoforged.neoforge.client.ChunkRenderTypeSet (not served by any registry): a set of chunk render types.
package net.neoforged.neoforge.client;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/**
 * Keeps given order and any type; NeoForge's keeps chunk-layer order, rejecting non-chunk types.
 */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Collection<RenderType> types) {
        this.types = new LinkedHashSet<>(types);
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> types) {
        return new ChunkRenderTypeSet(types);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
