// Stand-in for the missile mod's (mianbaos_modernwarfare) RemoteWeaponStationFireService (not served by any registry): the station fire tick this mod calls by reflection and hooks with a mixin.
package net.mcreator.myfirstmod.remote;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.myfirstmod.api.RemoteWeaponStationController;
import net.mcreator.myfirstmod.block.entity.HeavyCannonWeaponStationBlockEntity;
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
    private static final Map<RemoteWeaponStationController, ThermalState> STATES = new WeakHashMap<>();

    private RemoteWeaponStationFireService() {
    }

    /** What a station's fire service remembers between ticks: whether the missile trigger is still held since its launch. */
    public static final class ThermalState {
        boolean missileTriggerLatched;
    }

    /**
     * One fire tick of a station: while its block is powered, one autocannon round leaves the muzzle; a station with its
     * anti-tank missile selected launches its missile through its guidance service, once per press of the trigger, instead.
     */
    public static void tick(RemoteWeaponStationController controller) {
        if (!(controller instanceof BlockEntity station) || !(station.getLevel() instanceof ServerLevel level)) return;
        boolean trigger = level.hasNeighborSignal(station.getBlockPos());
        ThermalState state = STATES.computeIfAbsent(controller, key -> new ThermalState());
        boolean missile = station instanceof HeavyCannonWeaponStationBlockEntity heavy && heavy.isAntiTankMissileSelected();
        if (missile) {
            if (!trigger) state.missileTriggerLatched = false;
            if (!trigger || state.missileTriggerLatched) return;
            state.missileTriggerLatched = true;
            HeavyCannonAntiTankGuidanceService.launch((HeavyCannonWeaponStationBlockEntity) station);
            return;
        }
        if (!trigger) return;
        Entity round = aimed(level, ROUND, controller.getMuzzlePosition(), controller.getMuzzleDirection(), ROUND_SPEED);
        if (round != null) level.addFreshEntity(round);
    }

    /** A new projectile of the type at the position, sent along the direction at the speed; null for an unknown type. */
    public static Entity aimed(ServerLevel level, ResourceLocation id, Vec3 from, Vec3 direction, float speed) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity round = type == null ? null : type.create(level);
        if (round == null) return null;
        round.setPos(from.x, from.y, from.z);
        if (round instanceof Projectile projectile) {
            projectile.shoot(direction.x, direction.y, direction.z, speed, 0.0F);
        } else {
            round.setDeltaMovement(direction.scale(speed));
        }
        return round;
    }
}
