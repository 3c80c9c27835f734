/*
 * Finds the host block entity that a structure preview request names, checks it, and finds the
 * bound device on it that the request targets. host picks the main level, or a sub-level looked up
 * by UUID. It then requires a loaded chunk, the expected host class, edit rights, and that the
 * host really sits in the claimed sub-level. devices flattens either host type's bound devices
 * into one Device list, and bound picks the first entry matching role, position, sub-level and
 * target. Callers get a host first and pass it to bound.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class StructurePreviewAccess {
    /**
     * Gives the controller's and the display's device entries one shape, so callers do not need to
     * know which host supplied them.
     */
    record Device(BindingSlot slot, BindingRef ref) {}

    static BlockEntity host(ServerPlayer player, BlockPos pos, UUID body, boolean display) {
        Level level = player.level();
        if (body != null) {
            SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(body);
            // The position's centre must lie inside the sub-level's plot before that sub-level's
            // level is used. An unknown or removed sub-level gives null.
            if (sub == null || sub.isRemoved() || !sub.getPlot().contains(pos.getCenter())) return null;
            level = sub.getLevel();
        }
        // Returns null on an unloaded chunk instead of reading a block entity there.
        if (!level.hasChunkAt(pos)) return null;
        BlockEntity host = level.getBlockEntity(pos);
        // The display flag picks which of the two host classes is required. A wrong class or
        // refused rights gives null.
        if (!(display ? host instanceof ConnectedDisplayBlockEntity
                : host instanceof StabilizerControllerBlockEntity)
                || !C2SWriteAuthorization.canEditNearby(player, host)) return null;
        // The sub-level that really contains the host must equal body. For example, body null with
        // the host inside a sub-level gives null, and so does the reverse.
        SubLevel actual = Sable.HELPER.getContaining(host);
        return Objects.equals(body, actual == null ? null : actual.getUniqueId()) ? host : null;
    }

    static List<Device> devices(BlockEntity host) {
        if (host instanceof StabilizerControllerBlockEntity controller)
            return controller.getBoundDevices().stream().map(d -> new Device(d.slot(), d.ref())).toList();
        if (host instanceof ConnectedDisplayBlockEntity display)
            return display.getDevices().stream().map(d -> new Device(d.slot(), d.ref())).toList();
        // Any other host type yields an empty list, so bound then returns null.
        return List.of();
    }

    static Device bound(BlockEntity host, String role, BlockPos pos, UUID body) {
        // role is compared with the slot's enum name, so it must match exactly, such as "YAW" or
        // "PITCH".
        return devices(host).stream().filter(d -> d.slot().name().equals(role)
                && d.ref().pos().equals(pos) && Objects.equals(d.ref().subLevelId(), body)
                && d.ref().isSameTarget(host.getLevel())).findFirst().orElse(null);
    }
}
