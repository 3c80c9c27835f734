// Stand-in for dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types;

public class SableCameraTypes {
}
