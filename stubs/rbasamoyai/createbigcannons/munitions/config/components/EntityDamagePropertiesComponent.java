// Stand-in for rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.config.components;

public record EntityDamagePropertiesComponent(float entityDamage, boolean ignoresEntityArmor, boolean rendersInvulnerable,
                                              boolean ignoresInvulnerability, float knockback) {
}
