// Stand-in for rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.config.components;

public record BallisticPropertiesComponent(double gravity, double drag, boolean quadraticDrag, float durabilityMass,
                                           float penetration, float toughness, float deflection) {
}
