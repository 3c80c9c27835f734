// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon.ammo_container;

public class AutocannonAmmoContainerItem {
}
