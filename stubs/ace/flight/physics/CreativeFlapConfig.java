// Stand-in for the flight-control mod's CreativeFlapConfig (not served by any registry): only the members this mod calls.
package ace.flight.physics;

/** Flap set-up of the creative flight control computer. */
public final class CreativeFlapConfig {
    private CreativeFlapConfig() {
    }

    /** The control role of a decorative flap. */
    public enum Role {
        PITCH,
        ROLL,
        YAW
    }
}
