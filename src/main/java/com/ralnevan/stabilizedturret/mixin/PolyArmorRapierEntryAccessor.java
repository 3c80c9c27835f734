/*
 * Gives write access to the geometry field of PolyRapierColliders.Entry; despite its name the
 * method stores whatever Polyhedron it is given, and callers pass null to clear it.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.ralnevan.stabilizedturret.copypoly.compat.PolyRapierColliders$Entry", remap = false)
public interface PolyArmorRapierEntryAccessor {
    @Accessor("geometry") void fireControl$clearGeometry(Polyhedron geometry);
}
