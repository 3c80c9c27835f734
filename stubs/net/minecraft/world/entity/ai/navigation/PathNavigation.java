// Stand-in for Minecraft's PathNavigation (not served by any registry): pathfinding is not run by the stand-in.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    private boolean moving;

    public void stop() {
        moving = false;
    }

    public boolean isDone() {
        return !moving;
    }
}
