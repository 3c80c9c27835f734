// Stand-in for Sable's PhysicsPipelineBody (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

/** Something a physics pipeline simulates. */
public interface PhysicsPipelineBody {
    /** Id of this body inside the running pipeline. */
    int getRuntimeId();
}
