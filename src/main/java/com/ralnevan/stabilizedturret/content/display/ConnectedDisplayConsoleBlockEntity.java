/*
 * Stores which display block this console is bound to and decides which server player currently
 * controls the console through a time-limited lease. bind records the display's position as a
 * BindingRef and pushes it to clients, and resolveDisplay turns that reference back into a live
 * display block entity on each call. Control is claimed with tryAcquireControl, kept alive by
 * refreshControl heartbeats and dropped with releaseControl. Only the binding is written to NBT
 * and to update packets; the controller and heartbeat fields are not.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Stores the bound display and the controlling player for the remote console. */
public final class ConnectedDisplayConsoleBlockEntity extends BlockEntity {
    /**
     * Lease length in game ticks, three seconds at the normal 20 ticks per second; a controller
     * whose last heartbeat is older than this can be displaced by another player.
     */
    private static final long CONTROL_LEASE_TICKS = 60L;

    private @Nullable BindingRef displayRef;
    private @Nullable UUID controllingPlayer;
    /**
     * Game time of the controller's last acquire or refresh; set back to Long.MIN_VALUE whenever
     * nobody holds control.
     */
    private long controlHeartbeat = Long.MIN_VALUE;

    public ConnectedDisplayConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONNECTED_DISPLAY_CONSOLE.get(), pos, state);
    }

    public void bind(ConnectedDisplayBlockEntity display) {
        // A null display or one not placed in a level is ignored, and any earlier binding is kept.
        if (display == null || display.getLevel() == null) return;
        displayRef = BindingRef.capture(display.getLevel(), display.getBlockPos());
        sync();
    }

    public @Nullable ConnectedDisplayBlockEntity resolveDisplay() {
        if (displayRef == null || level == null) return null;
        // The reference is resolved on every call, so a broken or replaced display gives null
        // instead of a stale object.
        BlockEntity resolved = displayRef.resolve(level);
        return resolved instanceof ConnectedDisplayBlockEntity display ? display : null;
    }

    public @Nullable BindingRef getDisplayRef() { return displayRef; }
    public boolean isBound() { return displayRef != null; }

    public boolean tryAcquireControl(ServerPlayer player) {
        if (player == null || level == null) return false;
        long now = level.getGameTime();
        // The controller counts as online only while the server's player list still finds their
        // UUID; with no server at hand they count as offline.
        boolean ownerOnline = controllingPlayer != null
                && level.getServer() != null
                && level.getServer().getPlayerList().getPlayer(controllingPlayer) != null;
        // Control is granted when nobody holds it, when the holder asks again (which renews the
        // heartbeat), when the holder has logged out, or when the lease has lapsed. Example: last
        // heartbeat at tick 1000; another player asking at 1060 is refused (60 is not > 60), but
        // at 1061 takes over.
        if (controllingPlayer == null || controllingPlayer.equals(player.getUUID())
                || !ownerOnline
                || now - controlHeartbeat > CONTROL_LEASE_TICKS) {
            controllingPlayer = player.getUUID();
            controlHeartbeat = now;
            return true;
        }
        return false;
    }

    public boolean refreshControl(ServerPlayer player) {
        // Only the current controller can renew the lease; anyone else gets false and the timer is
        // left alone.
        if (player == null || level == null || !player.getUUID().equals(controllingPlayer)) return false;
        controlHeartbeat = level.getGameTime();
        return true;
    }

    public void releaseControl(ServerPlayer player) {
        // A release from a player who does not hold control changes nothing.
        if (player != null && player.getUUID().equals(controllingPlayer)) {
            controllingPlayer = null;
            controlHeartbeat = Long.MIN_VALUE;
        }
    }

    private void sync() {
        setChanged();
        // Flag 3 notifies neighbours and clients; the same state is passed as old and new because
        // only block entity data changed.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (displayRef != null) tag.put("Display", displayRef.save());
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        displayRef = BindingRef.load(tag, "Display");
    }

    /**
     * The client's initial chunk data carries the full saved tag without id or position metadata,
     * so the binding is present as soon as the console loads.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public void onDataPacket(Connection connection,
                                       ClientboundBlockEntityDataPacket packet,
                                       HolderLookup.Provider registries) {
        // Client updates reuse the disk loader, so the bound display on the client follows the
        // server's bind calls.
        if (packet.getTag() != null) loadAdditional(packet.getTag(), registries);
    }
}
