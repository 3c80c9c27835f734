// Stand-in for net.minecraft.world.damagesource.DamageSource (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
