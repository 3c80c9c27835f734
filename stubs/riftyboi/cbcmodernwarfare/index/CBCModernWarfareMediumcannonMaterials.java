// Stand-in for riftyboi.cbcmodernwarfare.index.CBCModernWarfareMediumcannonMaterials (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.index;

public class CBCModernWarfareMediumcannonMaterials {
}
