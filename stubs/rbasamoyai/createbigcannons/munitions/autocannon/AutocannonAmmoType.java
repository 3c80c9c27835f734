// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoType (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon;

public enum AutocannonAmmoType {
    AUTOCANNON,
    MACHINE_GUN
}
