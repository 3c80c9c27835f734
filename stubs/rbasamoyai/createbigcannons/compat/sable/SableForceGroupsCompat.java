// Stand-in for rbasamoyai.createbigcannons.compat.sable.SableForceGroupsCompat (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.compat.sable;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;

import java.util.function.Supplier;

public final class SableForceGroupsCompat {
    private static final ForceGroup RECOIL_GROUP = new ForceGroup();
    public static final Supplier<?> RECOIL = () -> RECOIL_GROUP;

    private SableForceGroupsCompat() {
    }
}
