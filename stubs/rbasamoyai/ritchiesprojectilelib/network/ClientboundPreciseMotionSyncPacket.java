// Stand-in for rbasamoyai.ritchiesprojectilelib.network.ClientboundPreciseMotionSyncPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib.network;

public record ClientboundPreciseMotionSyncPacket(int entityId, double x, double y, double z, double dx, double dy, double dz,
                                                 float yRot, float xRot, boolean onGround, int lerpSteps) {
}
