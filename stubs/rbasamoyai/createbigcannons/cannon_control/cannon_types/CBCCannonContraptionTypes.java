// Stand-in for rbasamoyai.createbigcannons.cannon_control.cannon_types.CBCCannonContraptionTypes (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.cannon_types;

public enum CBCCannonContraptionTypes implements ICannonContraptionType {
    BIG_CANNON,
    AUTOCANNON
}
