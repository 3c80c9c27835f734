// Stand-in for Minecraft's LevelLightEngine (not served by any registry): lighting is not computed by the stand-in.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    public int runLightUpdates() {
        return 0;
    }
}
