// Stand-in for riftyboi.cbcmodernwarfare.index.CBCModernWarfareMediumcannonMaterials (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.index;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;

public final class CBCModernWarfareMediumcannonMaterials {
    public static final MediumcannonMaterial NETHERSTEEL = new MediumcannonMaterial("nethersteel");

    private CBCModernWarfareMediumcannonMaterials() {
    }
}
