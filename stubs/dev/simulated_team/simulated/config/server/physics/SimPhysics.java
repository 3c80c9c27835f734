// Stand-in for Simulated's SimPhysics (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.config.server.physics;

/** Server physics settings. */
public class SimPhysics {
    /** Spring stiffness of a swivel bearing's motor, per unit of inertia about its axis. */
    public final FloatValue swivelBearingStiffness = new FloatValue(60.0f);
    /** Damping of a swivel bearing's motor, per unit of inertia about its axis. */
    public final FloatValue swivelBearingDamping = new FloatValue(12.0f);
    public final FloatValue physicsStaffAngularStiffness = new FloatValue(40.0f);
    public final FloatValue physicsStaffAngularDamping = new FloatValue(8.0f);

    /** A float setting. */
    public static class FloatValue {
        private float value;

        public FloatValue(float value) {
            this.value = value;
        }

        public float getF() {
            return value;
        }

        public void set(float value) {
            this.value = value;
        }
    }
}
