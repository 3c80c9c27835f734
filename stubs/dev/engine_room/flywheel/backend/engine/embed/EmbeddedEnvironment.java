// Stand-in for Flywheel's EmbeddedEnvironment (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.backend.engine.embed;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;

import net.minecraft.core.Vec3i;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Holds the pose and normal matrices of an embedding around its render origin. */
public class EmbeddedEnvironment implements VisualEmbedding {
    private final Vec3i renderOrigin;
    private final Matrix4f pose = new Matrix4f();
    private final Matrix3f normal = new Matrix3f();

    public EmbeddedEnvironment(Vec3i renderOrigin) {
        this.renderOrigin = renderOrigin;
    }

    @Override
    public void transforms(Matrix4fc pose, Matrix3fc normal) {
        this.pose.set(pose);
        this.normal.set(normal);
    }
}
