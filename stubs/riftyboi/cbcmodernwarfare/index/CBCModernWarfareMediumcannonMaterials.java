// Stand-in for riftyboi.cbcmodernwarfare.index.CBCModernWarfareMediumcannonMaterials (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.index;

import java.util.stream.Stream;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;

public final class CBCModernWarfareMediumcannonMaterials {
    public static final MediumcannonMaterial NETHERSTEEL = new MediumcannonMaterial("nethersteel",
            new MediumcannonMaterial.Properties(3.0F, 0.5F, 4, 200, 1.0F));

    private CBCModernWarfareMediumcannonMaterials() {
    }

    /** The material saved under name, or null for none. */
    public static MediumcannonMaterial byName(String name) {
        return Stream.of(NETHERSTEEL).filter(material -> material.name().equals(name)).findFirst().orElse(null);
    }
}
