// Stand-in for Flywheel's DynamicVisual (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.visual;

/** A visual updated every frame. */
public interface DynamicVisual {
    void beginFrame(Context context);

    interface Context {
    }
}
