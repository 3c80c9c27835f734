// Stand-in for dev.engine_room.flywheel.lib.visual.AbstractEntityVisual (host/library code not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.lib.visual;

public class AbstractEntityVisual<T> {
}
