// Stand-in for rbasamoyai.createbigcannons.munitions.ProjectileContext (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.network.ClientboundPlayBlockHitEffectPacket;

public class ProjectileContext {
    public final AbstractCannonProjectile projectile;
    private final CBCCfgMunitions.GriefState griefState;
    private final List<ClientboundPlayBlockHitEffectPacket> playedEffects = new ArrayList<>();
    private final Map<BlockPos, Float> queuedExplosions = new LinkedHashMap<>();

    public ProjectileContext(AbstractCannonProjectile projectile, CBCCfgMunitions.GriefState griefState) {
        this.projectile = projectile;
        this.griefState = griefState;
    }

    public CBCCfgMunitions.GriefState griefState() {
        return this.griefState;
    }

    /** An explosion of the given power that the round sets off at a block once its impacts are worked out. */
    public void queueExplosion(BlockPos pos, float power) {
        this.queuedExplosions.put(pos.immutable(), power);
    }

    public void addPlayedEffect(ClientboundPlayBlockHitEffectPacket effect) {
        this.playedEffects.add(effect);
    }
}
