// Stand-in for rbasamoyai.createbigcannons.effects.CBCScreenShakeHandler (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.effects;

public class CBCScreenShakeHandler {
}
