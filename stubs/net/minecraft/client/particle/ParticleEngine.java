// Stand-in for net.minecraft.client.particle.ParticleEngine (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;

/** No particle providers are registered, so nothing is created; added particles are dropped. */
public class ParticleEngine {
    protected ClientLevel level;
    private final Map<ResourceLocation, SpriteSet> spriteSets = new HashMap<>();

    /** The bits knocked off a block face that is being hit; no particle providers are registered, so none are made. */
    public void crack(BlockPos pos, Direction side) {
    }

    public void add(Particle particle) {
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd,
            double zd) {
        return makeParticle(options, x, y, z, xd, yd, zd);
    }

    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd,
            double yd, double zd) {
        return null;
    }
}
