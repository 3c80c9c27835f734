// Stand-in for net.minecraft.world.effect.MobEffect (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
}
