// Stand-in for net.minecraft.client.DeltaTracker (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
