// Stand-in for the flight-control mod's ActuatorLinkOwner (not served by any registry): only the members this mod calls.
package ace.flight.compat;

import ace.flight.api.IFCCFlapBearing;

/** Keeps a flap bearing's link to the computer that owns it. */
public final class ActuatorLinkOwner {
    private ActuatorLinkOwner() {
    }

    /** Checks the bearing's owner link once per tick; the stand-in keeps links as they are. */
    public static void maintain(IFCCFlapBearing bearing) {
    }
}
