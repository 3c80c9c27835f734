/*
 * Decides whether a particle is hidden while the client is in thermal view, judging only by its
 * lowercased runtime class name. Particles in the Create Big Cannons particle package are hidden
 * only from its smoke or plumes subpackages, while other classes must first look like a cannon
 * addon by name and then name smoke, plumes or certain trails.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Locale;

import net.minecraft.client.particle.Particle;

public final class ThermalSmokeFilter {
    private ThermalSmokeFilter() {
    }

    public static boolean shouldHide(Particle particle) {
        // Outside thermal view every particle is kept, and so is a null one.
        if (!ClientAimState.isThermal() || particle == null) {
            return false;
        }

        // Locale.ROOT keeps the lowercasing the same whatever the user's language.
        String className = particle.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.startsWith("rbasamoyai.createbigcannons.effects.particles.")) {
            return className.contains(".smoke.") || className.contains(".plumes.");
        }

        boolean looksLikeCannonParticleAddon = className.contains("cbc")
                || className.contains("cannon")
                || className.contains("warfare")
                || className.contains("myfirstmod");

        if (!looksLikeCannonParticleAddon) {
            return false;
        }

        return className.contains("smoke")
                || className.contains("plume")
                || className.contains("rocketmissiletrail")
                || className.contains("countermeasuretrail");
    }
}
