// Stand-in for rbasamoyai.createbigcannons.utils.CBCUtils (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.utils;

public class CBCUtils {
}
