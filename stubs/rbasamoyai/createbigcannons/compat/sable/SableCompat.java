// Stand-in for rbasamoyai.createbigcannons.compat.sable.SableCompat (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.compat.sable;

public class SableCompat {
}
