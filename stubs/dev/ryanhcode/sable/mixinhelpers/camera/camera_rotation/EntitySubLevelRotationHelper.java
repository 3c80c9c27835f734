// Stand-in for Sable's EntitySubLevelRotationHelper (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

/** Decides whether the camera turns with the sub-level the player rides. */
public final class EntitySubLevelRotationHelper {
    private EntitySubLevelRotationHelper() {
    }

    public static boolean shouldCameraRotate() {
        return true;
    }
}
