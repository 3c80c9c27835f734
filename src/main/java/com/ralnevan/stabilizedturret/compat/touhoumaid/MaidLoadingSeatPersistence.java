/*
 * On server shutdown, detaches each maid running the cannon-loading task from a Sable seat so it
 * is saved at plain world coordinates. Each level's maids are gathered into a list first, so
 * dismounting and discarding seats happen only after the level's entity iteration ends. For each
 * maid, prepareForRootWorldSave records the seat, projects the position out of the sub-level,
 * dismounts, drops an empty seat, clears sub-level tracking and stills the maid.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.ralnevan.stabilizedturret.content.loader.MaidCannonLoading;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class MaidLoadingSeatPersistence {

    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            List<EntityMaid> maids = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof EntityMaid maid) {
                    maids.add(maid);
                }
            }
            for (EntityMaid maid : maids) {
                prepareForRootWorldSave(maid);
            }
        }
    }

    private static void prepareForRootWorldSave(final EntityMaid maid) {
        if (maid.getTask() == null || !TaskCannonLoading.UID.equals(maid.getTask().getUid())) {
            return;
        }
        final MaidCannonLoading.SeatTarget seat = MaidCannonLoading.currentSeat(maid).orElse(null);
        if (seat == null || !seat.isSableSeat()) {
            return;
        }
        // The seat is recorded while the maid still rides it, before any of the changes below.
        seat.remember(maid);

        // Projected before dismounting, so it reflects the seated position in world space.
        final Vec3 worldPosition = Sable.HELPER.projectOutOfSubLevel(maid.level(), maid.position());
        final Entity vehicle = maid.getVehicle();
        maid.stopRiding();
        // The seat is discarded only when no passenger is left on it.
        if (vehicle instanceof SeatEntity && !vehicle.isVehicle()) {
            vehicle.discard();
        }
        if (maid instanceof EntityMovementExtension movement) {
            movement.sable$setTrackingSubLevel(null);
        }
        // A null or non-finite projection leaves the maid where it is rather than writing NaN or
        // infinite coordinates.
        if (finite(worldPosition)) {
            maid.setPos(worldPosition);
        }
        maid.setDeltaMovement(Vec3.ZERO);
        // Old and new positions match, so no movement is interpolated across the jump.
        EntitySubLevelUtil.setOldPosNoMovement(maid);
    }

    private static boolean finite(final Vec3 point) {
        return point != null
                && Double.isFinite(point.x)
                && Double.isFinite(point.y)
                && Double.isFinite(point.z);
    }

    private MaidLoadingSeatPersistence() {
    }
}
