// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.config.AutocannonProjectilePropertiesComponent (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon.config;

public record AutocannonProjectilePropertiesComponent(float addedRecoil) {
}
