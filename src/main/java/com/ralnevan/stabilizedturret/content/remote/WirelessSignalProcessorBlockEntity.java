/*
 * Keeps a wireless signal processor's persistent UUID identity and a static server-side directory
 * that maps each identity to loaded processors, so `findLoaded` can resolve a UUID back to a
 * single live processor. `onLoad` registers the entity, and `loadAdditional` moves that
 * registration when a saved identity replaces the random one. Wire records that could not yet be
 * reattached are saved under `PORTABLE_WIRES`. `serverTick` retries them through
 * `ControllerWireBridge` and keeps whatever the bridge hands back. The hover tooltip counts the
 * distinct channels reachable from this position.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.simibubi.create.api.equipment.goggles.IHaveHoveringInformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class WirelessSignalProcessorBlockEntity extends BlockEntity implements IHaveHoveringInformation {
    /**
     * Random until `loadAdditional` finds a saved ProcessorIdentity, so a fresh placement gets a
     * new identity and a reloaded block keeps its old one.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * NBT key for unrestored wire records; `getUpdateTag` reuses the full save, so clients receive
     * them under the same key.
     */
    public static final String PORTABLE_WIRES = "create_fire_control:processor_wires";
    private ListTag pendingWires = new ListTag();
    /**
     * Ticks left before the next restore attempt; at zero or below, `serverTick` tries on its next
     * call.
     */
    private int wireRestoreCooldown;
    /**
     * Shared by every processor on the server. The weak references let unloaded entities be
     * collected, and the list per UUID lets `findLoaded` notice duplicates.
     */
    private static final Map<UUID, List<WeakReference<WirelessSignalProcessorBlockEntity>>> LOADED = new HashMap<>();
    public WirelessSignalProcessorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WIRELESS_SIGNAL_PROCESSOR.get(), pos, state);
    }
    public UUID identity() {
        return identity;
    }
    @Override
    public boolean addToTooltip(List<Component> tooltip, boolean sneaking) {
        tooltip.add(Component.translatable("block.create_fire_control.wireless_signal_processor"));
        tooltip.add(Component.translatable("remote.create_fire_control.processor_connect_hint").withStyle(ChatFormatting.GRAY));
        if (level != null) {
            // A set merges the turbine terminal's channels with the controller's chord inputs, so
            // the count shows each name once.
            Set<String> channels = new HashSet<>(GasTurbineBlockEntity.channelsForTerminal(level, worldPosition));
            StabilizerControllerBlockEntity controller = ControllerTracker.findForRemoteTerminal(level, worldPosition, RemoteControllerCompat.Type.WIRELESS);
            if (controller != null)
                for (String key : controller.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS))
                    channels.addAll(ControllerInput.chordInputs(key));
            tooltip.add(Component.translatable("remote.create_fire_control.processor_keys", channels.size())
                .withStyle(ChatFormatting.GOLD));
        }
        return true;
    }
    @Override
    public void onLoad() {
        super.onLoad();
        registerLoaded();
    }
    private void registerLoaded() {
        // Client copies and removed entities never enter the directory.
        if (level == null || level.isClientSide || isRemoved()) return;
        List<WeakReference<WirelessSignalProcessorBlockEntity>> entries =
            LOADED.computeIfAbsent(identity, ignored -> new ArrayList<>());
        // Prunes collected or removed entries on every call, so stale copies do not pile up under
        // one identity.
        entries.removeIf(ref -> ref.get() == null || ref.get().isRemoved());
        // Repeated `onLoad` calls for the same object add it only once.
        if (entries.stream().noneMatch(ref -> ref.get() == this)) entries.add(new WeakReference<>(this));
    }
    public static WirelessSignalProcessorBlockEntity findLoaded(Level world, UUID id) {
        List<WeakReference<WirelessSignalProcessorBlockEntity>> entries = LOADED.get(id);
        if (entries == null) return null;
        entries.removeIf(ref -> ref.get() == null || ref.get().isRemoved());
        WirelessSignalProcessorBlockEntity found = null;
        // Identity-based set, so one object listed twice is not mistaken for two processors.
        Set<WirelessSignalProcessorBlockEntity> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var ref : entries) {
            WirelessSignalProcessorBlockEntity processor = ref.get();
            // Skips entries from another level, in unloaded chunks, or no longer the block entity
            // at their own position, such as an old object replaced by a newer one.
            if (processor == null || processor.level != world || !world.hasChunkAt(processor.worldPosition)
                || world.getBlockEntity(processor.worldPosition) != processor || !unique.add(processor))
                continue;
            // more than one live processor shares this identity: treat as ambiguous
            if (found != null) return null;
            found = processor;
        }
        return found;
    }

    /**
     * Empties the directory for every identity; lookups return null until processors register
     * again.
     */
    static void clearDirectory() {
        LOADED.clear();
    }
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("ProcessorIdentity", identity);
        if (!pendingWires.isEmpty()) tag.put(PORTABLE_WIRES, pendingWires.copy());
    }
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key yields an empty list, which matches `saveAdditional` omitting it when
        // empty. The cooldown reset makes `serverTick` try on its first tick after load.
        pendingWires = tag.getList(PORTABLE_WIRES, Tag.TAG_COMPOUND).copy();
        wireRestoreCooldown = 0;
        if (tag.hasUUID("ProcessorIdentity") && !identity.equals(tag.getUUID("ProcessorIdentity"))) {
            if (level != null && !level.isClientSide) {
                List<WeakReference<WirelessSignalProcessorBlockEntity>> entries = LOADED.get(identity);
                // Drops this entity from the list of its old random UUID, so it cannot be found
                // under two identities.
                if (entries != null) entries.removeIf(ref -> ref.get() == null || ref.get() == this);
            }
            identity = tag.getUUID("ProcessorIdentity");
            // Re-registers only when this object is the live entity at its position; otherwise
            // `onLoad` registers it later under the new identity.
            if (level != null && !level.isClientSide && level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this) registerLoaded();
        }
    }
    public static void serverTick(Level level, BlockPos pos, BlockState state, WirelessSignalProcessorBlockEntity processor) {
        // Returns before touching the cooldown, so none is used up while nothing is stored or the
        // bridge is unavailable.
        if (processor.pendingWires.isEmpty() || !ControllerWireBridge.available()) return;
        // retry restoring stored wires once per second
        if (processor.wireRestoreCooldown-- > 0) return;
        // With the post-decrement test, a cooldown of 20 returns on 20 ticks and tries again on
        // the 21st.
        processor.wireRestoreCooldown = 20;
        int before = processor.pendingWires.size();
        // `restore` returns the records it could not reattach, so a shorter list means some wires
        // came back.
        processor.pendingWires = ControllerWireBridge.restore(level, pos, processor.pendingWires);
        // Only a size change marks the entity dirty and tells `ControllerSessions` that mappings
        // at this position changed.
        if (before != processor.pendingWires.size()) {
            processor.setChanged();
            ControllerSessions.mappingsChanged(level, pos);
        }
    }
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
