// Stand-in for net.minecraft.core.particles.BlockParticleOption (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
