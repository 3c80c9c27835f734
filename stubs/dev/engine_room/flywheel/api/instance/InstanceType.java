// Stand-in for Flywheel's InstanceType (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.instance;

import java.util.function.Supplier;

/** A kind of instance, with the factory that makes its instances. */
public final class InstanceType<I extends Instance> {
    private final Supplier<I> factory;

    public InstanceType(Supplier<I> factory) {
        this.factory = factory;
    }

    public I create() {
        return factory.get();
    }
}
