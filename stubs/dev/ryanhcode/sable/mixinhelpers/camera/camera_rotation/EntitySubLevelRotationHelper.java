// Stand-in for dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

public class EntitySubLevelRotationHelper {
}
