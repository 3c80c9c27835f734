// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.material;

/** A medium cannon material: its name and the ballistic numbers a cannon of it fires with. */
public record MediumcannonMaterial(String name, Properties properties) {
    /**
     * Muzzle speed in blocks per tick, its gain for each barrel ahead of the breech up to maxSpeedIncreases gains, the
     * round's lifetime in ticks and the cannon's recoil.
     */
    public record Properties(float baseSpeed, float speedIncreasePerBarrel, int maxSpeedIncreases, int projectileLifetime,
            float baseRecoil) {
        /** The muzzle speed of a cannon with the given number of barrels ahead of its breech. */
        public float muzzleSpeed(int barrels) {
            return baseSpeed + speedIncreasePerBarrel * Math.min(barrels, maxSpeedIncreases);
        }
    }
}
