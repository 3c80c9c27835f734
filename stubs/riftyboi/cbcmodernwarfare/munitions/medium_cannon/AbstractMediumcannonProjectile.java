// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

public class AbstractMediumcannonProjectile {
}
