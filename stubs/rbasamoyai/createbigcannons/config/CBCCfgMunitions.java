// Stand-in for rbasamoyai.createbigcannons.config.CBCCfgMunitions (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.config;

public class CBCCfgMunitions {
    /**
     * These are fixed values here, whereas the mod loads them from its config.
     */
    public final CBCConfigs.ConfigFloat minVelocityForPenetrationBonus = new CBCConfigs.ConfigFloat(1.0F);
    public final CBCConfigs.ConfigFloat penetrationBonusScale = new CBCConfigs.ConfigFloat(0.5F);
    public final CBCConfigs.ConfigFloat baseProjectileBounceChance = new CBCConfigs.ConfigFloat(0.0F);
    public final CBCConfigs.ConfigBool projectilesCanBounce = new CBCConfigs.ConfigBool(true);
    public final CBCConfigs.ConfigBool allAutocannonProjectilesAreTracers = new CBCConfigs.ConfigBool(false);
    public final CBCConfigs.ConfigBool projectilesCanChunkload = new CBCConfigs.ConfigBool(false);

    public enum GriefState {
        ALL_DAMAGE,
        PARTIAL_DAMAGE,
        NO_DAMAGE
    }
}
