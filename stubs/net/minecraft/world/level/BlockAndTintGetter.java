// Stand-in for Minecraft's BlockAndTintGetter (not served by any registry): block reads plus shading, light and tint.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    /** NeoForge: shade for an arbitrary normal, blended from the axis shades. */
    default float getShade(float normalX, float normalY, float normalZ, boolean shade) {
        boolean east = normalX > 0, up = normalY > 0, south = normalZ > 0;
        return normalX * normalX * getShade(east ? Direction.EAST : Direction.WEST, shade)
                + normalY * normalY * getShade(up ? Direction.UP : Direction.DOWN, shade)
                + normalZ * normalZ * getShade(south ? Direction.SOUTH : Direction.NORTH, shade);
    }
}
