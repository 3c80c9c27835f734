// Stand-in for rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions;

public class AbstractCannonProjectile {
    public static class ImpactResult {
        public static class KinematicOutcome {
        }
    }
}
