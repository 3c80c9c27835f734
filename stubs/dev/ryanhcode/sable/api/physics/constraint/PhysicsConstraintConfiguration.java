// Stand-in for Sable's PhysicsConstraintConfiguration (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

/** Describes a constraint to build; {@code T} is the handle type the pipeline returns for it. */
public interface PhysicsConstraintConfiguration<T extends PhysicsConstraintHandle> {
}
