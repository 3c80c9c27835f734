// Stand-in for dev.engine_room.flywheel.api.instance.Instance (host/library code not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.instance;

public class Instance {
}
