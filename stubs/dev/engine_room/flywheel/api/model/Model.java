// Stand-in for Flywheel's Model (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.model;

/** A drawable model. */
public interface Model {
}
