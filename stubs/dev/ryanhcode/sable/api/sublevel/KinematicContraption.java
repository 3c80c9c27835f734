// Stand-in for Sable's KinematicContraption (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

/** A moving contraption inside a plot that the physics pipeline collides with. */
public interface KinematicContraption {
    boolean sable$isValid();

    boolean sable$shouldCollide();
}
