// Stand-in for Create's CKinetics (not served by any registry): only the members this mod calls.
package com.simibubi.create.infrastructure.config;

import java.util.function.Supplier;

/** Create's kinetics config. */
public class CKinetics {
    /** Most blocks one contraption may move. */
    public final Supplier<Integer> maxBlocksMoved = () -> 2048;
}
