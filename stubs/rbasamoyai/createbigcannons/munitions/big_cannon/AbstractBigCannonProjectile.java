// Stand-in for rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon;

public class AbstractBigCannonProjectile {
}
