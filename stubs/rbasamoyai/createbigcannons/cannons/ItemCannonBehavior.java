// Stand-in for rbasamoyai.createbigcannons.cannons.ItemCannonBehavior (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannons;

public class ItemCannonBehavior {
}
