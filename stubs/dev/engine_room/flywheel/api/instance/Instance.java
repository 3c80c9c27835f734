// Stand-in for Flywheel's Instance (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.instance;

/** One drawn copy of a model. */
public interface Instance {
    void setChanged();

    void delete();
}
