/*
 * An immutable flare whose position at any tick is computed in closed form from its spawn state,
 * per-tick drag and gravity, without stepping tick by tick.
 */
package com.ralnevan.stabilizedturret.content.missile;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record VirtualFlare(UUID id, Vec3 position, Vec3 velocity, long birthTime, int lifetimeTicks, float heat,
                           long seed, double drag, double gravity) {
    public Vec3 positionAt(long gameTime) {
        double ticks = Math.max(0, gameTime - birthTime);
        if (ticks == 0.0) return position;
        if (Math.abs(1.0 - drag) < 1.0e-8) return position.add(velocity.scale(ticks)).add(0.0, -gravity * ticks * (ticks + 1.0) * 0.5, 0.0);
        double gp = Math.pow(drag, ticks);
        // Sums drag^1 through drag^n. With drag of 1 the line above instead uses n ticks of
        // velocity and a gravity drop of n(n+1)/2, which is 3g after 2 ticks.
        double sumV = drag * (1.0 - gp) / (1.0 - drag);
        double sumA = (ticks - sumV) / (1.0 - drag);
        return position.add(velocity.scale(sumV)).add(0.0, -gravity * sumA, 0.0);
    }

    public boolean expired(long gameTime) { return gameTime - birthTime >= lifetimeTicks; }
}
