// Stand-in for rbasamoyai.createbigcannons.crafting.casting.CannonCastShape (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.crafting.casting;

public class CannonCastShape {
}
