// Stand-in for rbasamoyai.createbigcannons.CBCCompatTransformers (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons;

public class CBCCompatTransformers {
}
