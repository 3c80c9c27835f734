// Stand-in for net.createmod.ponder.api.registration.PonderSceneRegistrationHelper (host/library code not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.registration;

public class PonderSceneRegistrationHelper<T> {
}
