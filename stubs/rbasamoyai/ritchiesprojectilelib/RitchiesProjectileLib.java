// Stand-in for rbasamoyai.ritchiesprojectilelib.RitchiesProjectileLib (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib;

public class RitchiesProjectileLib {
}
