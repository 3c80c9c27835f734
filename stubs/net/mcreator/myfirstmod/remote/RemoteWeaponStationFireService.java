// Stand-in for the missile mod's (mianbaos_modernwarfare) RemoteWeaponStationFireService (not served by any registry): the station fire tick this mod calls by reflection and hooks with a mixin.
package net.mcreator.myfirstmod.remote;

import net.mcreator.myfirstmod.api.RemoteWeaponStationController;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class RemoteWeaponStationFireService {
    private static final ResourceLocation ROUND =
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "autocannontanshe");
    private static final float ROUND_SPEED = 10.0F;

    private RemoteWeaponStationFireService() {
    }

    /** One fire tick of a station: while its block is powered, one autocannon round leaves the muzzle. */
    public static void tick(RemoteWeaponStationController controller) {
        if (!(controller instanceof BlockEntity station) || !(station.getLevel() instanceof ServerLevel level)) return;
        boolean trigger = level.hasNeighborSignal(station.getBlockPos());
        if (!trigger) return;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ROUND);
        Entity round = type == null ? null : type.create(level);
        if (round == null) return;
        Vec3 muzzle = controller.getMuzzlePosition();
        Vec3 direction = controller.getMuzzleDirection();
        round.setPos(muzzle.x, muzzle.y, muzzle.z);
        if (round instanceof Projectile projectile) {
            projectile.shoot(direction.x, direction.y, direction.z, ROUND_SPEED, 0.0F);
        } else {
            round.setDeltaMovement(direction.scale(ROUND_SPEED));
        }
        level.addFreshEntity(round);
    }
}
