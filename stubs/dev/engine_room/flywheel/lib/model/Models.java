// Stand-in for dev.engine_room.flywheel.lib.model.Models (host/library code not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.lib.model;

public class Models {
}
