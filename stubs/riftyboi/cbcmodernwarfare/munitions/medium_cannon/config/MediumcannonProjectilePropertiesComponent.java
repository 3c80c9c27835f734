// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.config;

public record MediumcannonProjectilePropertiesComponent(double velocityMultiplier, boolean tracer) {
}
