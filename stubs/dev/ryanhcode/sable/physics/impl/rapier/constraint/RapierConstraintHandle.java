// Stand-in for dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

public class RapierConstraintHandle {
}
