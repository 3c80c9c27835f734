// Stand-in for rbasamoyai.createbigcannons.compat.sable.SableForceGroupsCompat (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.compat.sable;

import java.util.function.Supplier;

public final class SableForceGroupsCompat {
    public static final Supplier<?> RECOIL = () -> null;

    private SableForceGroupsCompat() {
    }
}
