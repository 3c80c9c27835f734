// Stand-in for rbasamoyai.createbigcannons.effects.particles.plumes.AutocannonPlumeParticleData (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.effects.particles.plumes;

public class AutocannonPlumeParticleData {
}
