// Stand-in for Sable's SableCameraTypes (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types;

import net.minecraft.client.CameraType;

/**
 * Camera types Sable adds to Minecraft's list (an enum extension). They are the constants named
 * {@code SABLE_SUB_LEVEL_VIEW} and {@code SABLE_SUB_LEVEL_VIEW_UNLOCKED} if the CameraType stand-in has them, else null.
 */
public final class SableCameraTypes {
    public static final CameraType SUB_LEVEL_VIEW = find("SABLE_SUB_LEVEL_VIEW");
    public static final CameraType SUB_LEVEL_VIEW_UNLOCKED = find("SABLE_SUB_LEVEL_VIEW_UNLOCKED");

    private SableCameraTypes() {
    }

    private static CameraType find(String name) {
        for (CameraType type : CameraType.values()) {
            if (type.name().equals(name)) return type;
        }
        return null;
    }
}
