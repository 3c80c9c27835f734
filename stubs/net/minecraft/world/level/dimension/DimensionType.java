// Stand-in for Minecraft's DimensionType (not served by any registry): height limits of a dimension and its storage folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height, boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, true, false);

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) return worldFolder;
        if (dimension == Level.END) return worldFolder.resolve("DIM1");
        if (dimension == Level.NETHER) return worldFolder.resolve("DIM-1");
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath());
    }
}
