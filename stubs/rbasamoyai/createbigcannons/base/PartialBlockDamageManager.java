// Stand-in for rbasamoyai.createbigcannons.base.PartialBlockDamageManager (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.base;

public class PartialBlockDamageManager {
}
