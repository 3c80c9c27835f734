// Stand-in for dev.engine_room.flywheel.api.visualization.VisualEmbedding (host/library code not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.visualization;

public class VisualEmbedding {
}
