// Stand-in for rbasamoyai.createbigcannons.index.CBCEntityTypes (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.index;

public class CBCEntityTypes {
}
