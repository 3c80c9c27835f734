// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel.MediumcannonRecoilBarrelBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel;

public class MediumcannonRecoilBarrelBlockEntity {
}
