// Stand-in for rbasamoyai.createbigcannons.effects.particles.plumes.AutocannonPlumeParticleData (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.effects.particles.plumes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record AutocannonPlumeParticleData(float scale) implements ParticleOptions {
    public ParticleType<?> getType() {
        return null;
    }
}
