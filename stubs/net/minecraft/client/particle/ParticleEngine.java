// Stand-in for net.minecraft.client.particle.ParticleEngine (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** No particle providers are registered, so nothing is created; added particles are dropped. */
public class ParticleEngine {
    public void add(Particle particle) {
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd,
            double zd) {
        return null;
    }
}
