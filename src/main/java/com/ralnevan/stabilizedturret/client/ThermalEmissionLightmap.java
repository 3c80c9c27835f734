package com.ralnevan.stabilizedturret.client;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Marks light-emitting geometry by setting the block light coordinate to 248 and carrying the
 * emission level in the sky coordinate.
 */
public final class ThermalEmissionLightmap {
    /**
     * 248 is 15 * 16 + 8 and reads as block level 15 when shifted right by 4. Real level-15 block
     * light is lowered to 14, so only marked geometry reads as 15.
     */
    private static final int MARKER_COORDINATE = 248;

    public static final int LIVING_MARKER = packCoordinates(
            MARKER_COORDINATE, MARKER_COORDINATE);

    /**
     * Emitting blocks get the marker coordinates; otherwise full block light is lowered to 14
     * so it stays distinct from the marker.
     */
    public static int encodeBlock(int packedLight, int lightEmission) {
        int emission = Mth.clamp(lightEmission, 0, 15);
        // Emission 3, for example, gives sky coordinate 3 * 16 + 8 = 56 beside block coordinate
        // 248.
        if (emission > 0) return encodeMarker(emission);

        if (LightTexture.block(packedLight) == 15) {
            return LightTexture.pack(14, LightTexture.sky(packedLight));
        }
        return packedLight;
    }

    /** Same as {@link #encodeBlock} for Sodium's packed light coordinates. */
    public static int encodeSodium(int packedLight, int lightEmission) {
        int emission = Mth.clamp(lightEmission, 0, 15);
        if (emission > 0) return encodeMarker(emission);

        if (((packedLight & 0xFF) >> 4) >= 15) {
            // Lower the block coordinate in the low bits, keeping the sky coordinate in the high 16 bits.
            return (packedLight & 0xFFFF0000) | sodiumCoordinate(14);
        }
        return packedLight;
    }

    public static int getItemEmission(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            return Mth.clamp(blockItem.getBlock().defaultBlockState().getLightEmission(), 0, 15);
        }
        // Lava bucket is not a BlockItem but is treated as full emission.
        return stack.is(Items.LAVA_BUCKET) ? 15 : 0;
    }

    private static int sodiumCoordinate(int lightLevel) {
        // Level 14 gives 232; level 15 gives 248, which is also the cap.
        return Math.min(lightLevel * 16 + 8, MARKER_COORDINATE);
    }

    private static int encodeMarker(int emission) {
        return packCoordinates(MARKER_COORDINATE, sodiumCoordinate(emission));
    }

    private static int packCoordinates(int blockCoordinate, int skyCoordinate) {
        // The block coordinate goes in the low 16 bits, the sky coordinate in the high 16 bits.
        return blockCoordinate | skyCoordinate << 16;
    }

    private ThermalEmissionLightmap() {
    }
}
