// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.material;

public record MediumcannonMaterial(String name) {
}
