// Stand-in for Flywheel's Instancer (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.instance;

public interface Instancer<I extends Instance> {
    I createInstance();
}
