/*
 * Server-side state for a channel-tagged transponder whose indicator shows green when at least one
 * other loaded transponder on the same server and in the same dimension shares its nonempty
 * channel, red when none does, and off when its channel is empty. Server instances join a weakly
 * held static registry on load and leave it on removal, and each load, removal or channel change
 * makes every registered transponder in that dimension recount. serverTick also recounts each
 * instance every ten ticks at a staggered offset. The channel and count are saved to NBT and sent
 * to clients through the block entity update tag and packet, and findLoaded looks a transponder up
 * by position and containing sub-level.
 */
package com.ralnevan.stabilizedturret.content.iff;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class IffTransponderBlockEntity extends BlockEntity {
    /**
     * Channels are capped at 9 characters by isValidChannel.
     */
    public static final int MAX_CHANNEL_LENGTH = 9;
    /**
     * Weak keys let unreachable instances drop out even without setRemoved; every loop over it
     * iterates a snapshot copy.
     */
    private static final Set<IffTransponderBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * An empty channel means disabled.
     */
    private String channel = "";
    /**
     * Counts other matching transponders only; this one is excluded.
     */
    private int friendlyTransponderCount;

    public IffTransponderBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.IFF_TRANSPONDER.get(), pos, state);
    }

    public String getChannel() { return channel; }
    public boolean isEnabled() { return !channel.isEmpty(); }
    public int getFriendlyTransponderCount() { return friendlyTransponderCount; }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server instances register, so client copies never count toward any channel.
        if (level != null && !level.isClientSide) {
            LOADED.add(this);
            refreshLoadedTranspondersInWorld();
        }
    }

    @Override
    public void setRemoved() {
        // Leaving the registry before the refresh makes the other transponders recount without
        // this one.
        LOADED.remove(this);
        refreshLoadedTranspondersInWorld();
        super.setRemoved();
    }

    @Nullable
    public UUID subLevelId() {
        // Null when the block is not inside any sub-level.
        final SubLevel sub = Sable.HELPER.getContaining(this);
        return sub == null ? null : sub.getUniqueId();
    }

    @Nullable
    public static IffTransponderBlockEntity findLoaded(final ServerPlayer player, final BlockPos pos,
                                                       final @Nullable UUID subLevelId) {
        if (player == null || pos == null) return null;
        // A match needs the player's server and dimension, the same block position and the same
        // sub-level id; a null subLevelId matches only transponders outside every sub-level.
        for (final IffTransponderBlockEntity transponder : Set.copyOf(LOADED)) {
            if (transponder == null || transponder.isRemoved() || transponder.getLevel() == null) continue;
            if (transponder.getLevel().getServer() != player.getServer()) continue;
            if (!transponder.getLevel().dimension().equals(player.level().dimension())) continue;
            if (transponder.getBlockPos().equals(pos) && Objects.equals(subLevelId,
                    transponder.subLevelId())) return transponder;
        }
        return null;
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final IffTransponderBlockEntity transponder) {
        // Staggered per position: gameTime 103 with pos.asLong() 7 gives floorMod(110, 10) = 0, so
        // it refreshes; floorMod keeps the result non-negative for negative packed positions.
        if (level.isClientSide || Math.floorMod(level.getGameTime() + pos.asLong(), 10L) != 0L) return;
        transponder.refreshDetectionStatus();
    }

    public void setChannel(final String nextChannel) {
        // Invalid or unchanged channels are ignored, so no save or client update is sent for them.
        if (!isValidChannel(nextChannel) || channel.equals(nextChannel)) return;
        channel = nextChannel;
        // The count restarts at zero and is then recomputed by the refresh below.
        friendlyTransponderCount = 0;
        setChanged();
        refreshLoadedTranspondersInWorld();
        if (level != null) {
            final BlockState state = getBlockState();
            // Resending the same state pushes the new channel to clients through the update
            // packet.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Accepts only ASCII letters and digits, up to the maximum length; the empty string is valid
     * and disables the transponder.
     */
    public static boolean isValidChannel(final String value) {
        if (value == null || value.length() > MAX_CHANNEL_LENGTH) return false;
        for (int i = 0; i < value.length(); i++) {
            final char character = value.charAt(i);
            if ((character < 'A' || character > 'Z') && (character < 'a' || character > 'z')
                    && (character < '0' || character > '9')) return false;
        }
        return true;
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putString("Channel", channel);
        tag.putInt("FriendlyTransponderCount", friendlyTransponderCount);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        final String saved = tag.getString("Channel");
        // A missing or invalid saved channel falls back to empty, which disables the transponder.
        channel = isValidChannel(saved) ? saved : "";
        // Negative stored counts are clamped to zero.
        friendlyTransponderCount = Math.max(0, tag.getInt("FriendlyTransponderCount"));
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider provider) { return saveWithoutMetadata(provider); }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public void onDataPacket(final Connection connection, final ClientboundBlockEntityDataPacket packet,
                              final HolderLookup.Provider provider) {
        // Clients apply the packet through loadAdditional, so the same channel validation and
        // clamping apply.
        if (packet.getTag() != null) loadAdditional(packet.getTag(), provider);
    }

    private void refreshDetectionStatus() {
        if (level == null || level.isClientSide) return;
        final int detected = isEnabled() ? countMatchingLoadedTransponders() : 0;
        // OFF when disabled, otherwise GREEN with at least one match and RED with none, so a lone
        // transponder on a channel shows RED.
        final IffTransponderBlock.Indicator indicator = !isEnabled() ? IffTransponderBlock.Indicator.OFF
                : detected > 0 ? IffTransponderBlock.Indicator.GREEN : IffTransponderBlock.Indicator.RED;
        final BlockState oldState = getBlockState();
        // States without the indicator property are left unchanged, while the count still updates.
        final BlockState newState = oldState.hasProperty(IffTransponderBlock.INDICATOR)
                ? oldState.setValue(IffTransponderBlock.INDICATOR, indicator) : oldState;
        final boolean countChanged = friendlyTransponderCount != detected;
        friendlyTransponderCount = detected;
        if (!newState.equals(oldState)) level.setBlock(worldPosition, newState, Block.UPDATE_CLIENTS);
        // A count change alone still marks the entity dirty and syncs clients even when the
        // indicator stays the same.
        if (countChanged || !newState.equals(oldState)) {
            setChanged();
            level.sendBlockUpdated(worldPosition, oldState, newState, Block.UPDATE_CLIENTS);
        }
    }

    private int countMatchingLoadedTransponders() {
        if (level == null || channel.isEmpty()) return 0;
        int count = 0;
        for (final IffTransponderBlockEntity other : Set.copyOf(LOADED)) {
            // The check other == this excludes the transponder itself from the count.
            if (other == null || other == this || other.isRemoved() || other.level == null) continue;
            if (other.level.getServer() != level.getServer()) continue;
            if (!other.level.dimension().equals(level.dimension())) continue;
            if (channel.equals(other.channel)) count++;
        }
        return count;
    }

    private void refreshLoadedTranspondersInWorld() {
        // Does nothing on the client; refreshes every registered transponder in this server and
        // dimension, including the caller while it is still registered.
        if (level == null || level.isClientSide) return;
        for (final IffTransponderBlockEntity transponder : Set.copyOf(LOADED)) {
            if (transponder == null || transponder.isRemoved() || transponder.level == null) continue;
            if (transponder.level.getServer() != level.getServer()) continue;
            if (transponder.level.dimension().equals(level.dimension())) transponder.refreshDetectionStatus();
        }
    }
}
