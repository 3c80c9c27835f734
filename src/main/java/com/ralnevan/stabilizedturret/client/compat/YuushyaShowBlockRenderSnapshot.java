/*
 * Copies a show block's transform list into an immutable list of new TransformBlockData objects,
 * keeping order and skipping null entries.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.yuushya.modelling.blockentity.transformData.TransformBlockData;

import java.util.ArrayList;
import java.util.List;

public final class YuushyaShowBlockRenderSnapshot {
    public static List<TransformBlockData> copyOf(List<TransformBlockData> source) {
        // toArray reads the elements in one call, and nulls are dropped because List.copyOf would
        // reject them.
        Object[] items = source.toArray();
        List<TransformBlockData> result = new ArrayList<>(items.length);
        for (Object item : items) {
            if (item != null) {
                TransformBlockData transform = (TransformBlockData) item;
                result.add(new TransformBlockData(
                        transform.pos,
                        transform.rot,
                        transform.scales,
                        transform.blockState,
                        transform.isShown
                ));
            }
        }
        return List.copyOf(result);
    }

    private YuushyaShowBlockRenderSnapshot() {}
}
