// Stand-in for the missile mod's (mianbaos_modernwarfare) HeavyCannonAntiTankGuidanceService (not served by any registry): the heavy station's missile launch and guidance this mod calls by reflection.
package net.mcreator.myfirstmod.remote;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.myfirstmod.block.entity.HeavyCannonWeaponStationBlockEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class HeavyCannonAntiTankGuidanceService {
    private static final ResourceLocation MISSILE =
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "antitankmissile_1tanshe");
    private static final String GUIDED_TAG = "MianbaoHeavyStationGuidedMissile";
    private static final float MISSILE_SPEED = 2.5F;
    /** The missiles in flight that their station steers, each with that station; locked on itself. */
    public static final Map<Entity, HeavyCannonWeaponStationBlockEntity> GUIDED = new WeakHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> steer());
    }

    private HeavyCannonAntiTankGuidanceService() {
    }

    /**
     * Launches the station's loaded and selected missile from its launch position along its aim, under the station's
     * guidance, and empties the tube; false when there is nothing to launch.
     */
    public static boolean launch(HeavyCannonWeaponStationBlockEntity station) {
        if (!station.isAntiTankMissileLoaded() || !station.isAntiTankMissileSelected()
                || !(station.getLevel() instanceof ServerLevel level)) return false;
        Entity missile = RemoteWeaponStationFireService.aimed(level, MISSILE,
                station.getAntiTankMissileLaunchPosition(), station.getMuzzleDirection(), MISSILE_SPEED);
        if (missile == null) return false;
        missile.getPersistentData().putBoolean(GUIDED_TAG, true);
        if (!level.addFreshEntity(missile)) return false;
        synchronized (GUIDED) {
            GUIDED.put(missile, station);
        }
        station.unloadAntiTankMissile();
        return true;
    }

    /** Each tick a guided missile turns along its station's muzzle direction at its speed; one gone, or whose station is gone, is let go. */
    private static void steer() {
        synchronized (GUIDED) {
            GUIDED.entrySet().removeIf(entry -> entry.getKey().isRemoved() || entry.getValue().isRemoved());
            GUIDED.forEach((missile, station) -> missile.setDeltaMovement(
                    station.getMuzzleDirection().scale(missile.getDeltaMovement().length())));
        }
    }
}
