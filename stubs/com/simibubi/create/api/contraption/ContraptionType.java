// Stand-in for Create's ContraptionType (not served by any registry): only the members this mod calls.
package com.simibubi.create.api.contraption;

import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.Contraption;

/** A kind of contraption, with the factory that makes an empty one. */
public final class ContraptionType {
    public final Supplier<? extends Contraption> factory;

    public ContraptionType(Supplier<? extends Contraption> factory) {
        this.factory = factory;
    }
}
