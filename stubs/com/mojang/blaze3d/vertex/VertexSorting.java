// Stand-in for com.mojang.blaze3d.vertex.VertexSorting (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.joml.Vector3f;

/** Orders primitives by their centroids, farthest first. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(position -> position.lengthSquared());

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> function.apply(centroids[i])).reversed())
                .mapToInt(Integer::intValue).toArray();
    }

    @FunctionalInterface
    interface DistanceFunction {
        float apply(Vector3f position);
    }
}
