// Stand-in for the missile mod's (mianbaos_modernwarfare) RemoteWeaponStationApi (not served by any registry): the station finder this mod calls by reflection.
package net.mcreator.myfirstmod.api;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class RemoteWeaponStationApi {
    private RemoteWeaponStationApi() {
    }

    /** The station whose block entity stands at pos, if any. */
    public static Optional<RemoteWeaponStationController> findController(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof RemoteWeaponStationController station
                ? Optional.of(station) : Optional.empty();
    }
}
