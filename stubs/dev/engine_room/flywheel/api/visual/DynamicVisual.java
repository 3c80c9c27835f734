// Stand-in for dev.engine_room.flywheel.api.visual.DynamicVisual (host/library code not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.visual;

public class DynamicVisual {
}
