// Stand-in for rbasamoyai.createbigcannons.munitions.ProjectileContext (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions;

import java.util.ArrayList;
import java.util.List;

import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.network.ClientboundPlayBlockHitEffectPacket;

public class ProjectileContext {
    public final AbstractCannonProjectile projectile;
    private final CBCCfgMunitions.GriefState griefState;
    private final List<ClientboundPlayBlockHitEffectPacket> playedEffects = new ArrayList<>();

    public ProjectileContext(AbstractCannonProjectile projectile, CBCCfgMunitions.GriefState griefState) {
        this.projectile = projectile;
        this.griefState = griefState;
    }

    public CBCCfgMunitions.GriefState griefState() {
        return this.griefState;
    }

    public void addPlayedEffect(ClientboundPlayBlockHitEffectPacket effect) {
        this.playedEffects.add(effect);
    }
}
