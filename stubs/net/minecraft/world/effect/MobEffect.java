// Stand-in for Minecraft's MobEffect (not served by any registry): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final int color;

    protected MobEffect(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
