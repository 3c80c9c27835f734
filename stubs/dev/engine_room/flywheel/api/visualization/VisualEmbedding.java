// Stand-in for Flywheel's VisualEmbedding (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.visualization;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;

/** A sub-space of visuals placed by a pose and normal matrix. */
public interface VisualEmbedding {
    void transforms(Matrix4fc pose, Matrix3fc normal);
}
