// Stand-in for Minecraft's ParticleOptions (not served by any registry): a particle kind with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
