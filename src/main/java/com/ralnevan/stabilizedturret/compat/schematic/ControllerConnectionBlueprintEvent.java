/*
 * Saves and restores the link between a controller-type block and the wireless signal processor it
 * uses as its hub, across blueprint save and place. On save, each stabilizer controller, gas
 * turbine using the wireless terminal type, and wireless lectern controller yields its hub
 * binding. If that binding resolves to a WirelessSignalProcessorBlockEntity that has a blueprint
 * reference, the owner and terminal are stored as a pair in the Connections list. On place, each
 * pair is mapped to new positions, and the owner is rebound to the terminal unless it already
 * points there.
 */
package com.ralnevan.stabilizedturret.compat.schematic;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteTerminalDetector;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.WirelessSignalProcessorBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSavedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Carries wireless controller hub bindings through blueprints as blueprint block references. */
final class ControllerConnectionBlueprintEvent implements SableBlueprintEvent {
    @Override
    public ResourceLocation id() {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", "keyboard_connections");
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag extraData) {
        ListTag connections = new ListTag();
        for (BlueprintSavedBlock saved : session.savedBlocks().blocks()) {
            var entity = saved.blockEntity();
            // top stays null for any other kind of block entity, and that block is then skipped.
            BindingRef top = null;
            if (entity instanceof StabilizerControllerBlockEntity blockComputer) top = blockComputer.getBinding(BindingSlot.WIRELESS_CONTROLLER_HUB);
            else if (entity instanceof GasTurbineBlockEntity engine && engine.getTerminalType() == RemoteControllerCompat.Type.WIRELESS) top = engine.getAdvancedHub();
            else if (entity instanceof WirelessLecternControllerBlockEntity lecternComputer) {
                // The lectern keeps its hub inside its controller settings data, so the terminal
                // is resolved from that data and captured as a binding at the resolved position.
                var data = ControllerSettings.data(lecternComputer.controller());
                var selected = ControllerSessions.apiResolveTerminal(session.level(), data);
                if (selected.isPresent()) top = BindingRef.capture(session.level(), selected.get());
            }
            // Skips hubs that do not currently resolve to a wireless signal processor.
            if (top == null || !(top.resolve(session.level()) instanceof WirelessSignalProcessorBlockEntity)) continue;
            var terminal = session.blockRef(top.pos());
            // An empty blockRef means the terminal has no blueprint reference, so the connection
            // is not stored.
            if (terminal.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.put("Owner", saveRef(saved.ref()));
            tag.put("Terminal", saveRef(terminal.get()));
            connections.add(tag);
        }
        // The list is written only when non-empty; on place, a missing key reads as an empty list
        // and nothing happens.
        if (!connections.isEmpty()) extraData.put("Connections", connections);
    }

    @Override
    public void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag extraData) {
        var connections = extraData.getList("Connections", Tag.TAG_COMPOUND);
        for (int i = 0; i < connections.size(); i++) {
            CompoundTag tag = connections.getCompound(i);
            BlockPos owner = mapRef(session, tag.getCompound("Owner"));
            BlockPos terminalPos = mapRef(session, tag.getCompound("Terminal"));
            // Skips connections whose references do not map or whose chunks are not loaded, and
            // also skips them when the placed terminal is not a wireless signal processor.
            if (owner == null || terminalPos == null || !session.level().hasChunkAt(owner) || !session.level().hasChunkAt(terminalPos)) continue;
            if (!(session.level().getBlockEntity(terminalPos) instanceof WirelessSignalProcessorBlockEntity terminal)) continue;
            // The binding is captured from the placed terminal, so it carries the new position.
            BindingRef ref = BindingRef.capture(session.level(), terminalPos);
            var entity = session.level().getBlockEntity(owner);
            if (entity instanceof StabilizerControllerBlockEntity blockComputer) {
                // Each owner type is rebound only when it does not already own or point at this
                // terminal, so placing never replaces a link that is already correct.
                if (!RemoteTerminalDetector.ownsTerminal(blockComputer, session.level(), terminalPos, RemoteControllerCompat.Type.WIRELESS))
                    blockComputer.bind(BindingSlot.WIRELESS_CONTROLLER_HUB, ref);
            } else if (entity instanceof GasTurbineBlockEntity engine) {
                if (!engine.hasValidAdvancedHub() || !engine.getAdvancedHub().pos().equals(terminalPos))
                    engine.bindAdvancedHub(ref);
            } else if (entity instanceof WirelessLecternControllerBlockEntity lecternComputer) {
                var data = ControllerSettings.data(lecternComputer.controller());
                boolean existing = ControllerSessions.apiResolveTerminal(session.level(), data)
                        .filter(terminalPos::equals).isPresent();
                // Lectern data stores both the hub binding and the processor's identity UUID, and
                // is then pushed back through updateControllerData.
                if (!existing) {
                    data.put("Hub", ref.save());
                    data.putUUID("Processor", terminal.identity());
                    lecternComputer.updateControllerData(data);
                }
            }
        }
    }

    private static CompoundTag saveRef(BlueprintBlockRef ref) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SubLevelId", ref.subLevelId());
        tag.putLong("LocalPos", ref.localPos().asLong());
        return tag;
    }

    private static BlockPos mapRef(BlueprintPlaceSession session, CompoundTag tag) {
        // Returns null when either field is missing or has the wrong tag type. TAG_ANY_NUMERIC
        // accepts any numeric tag for the sub-level id.
        if (!tag.contains("SubLevelId", Tag.TAG_ANY_NUMERIC) || !tag.contains("LocalPos", Tag.TAG_LONG)) return null;
        return session.mapBlock(new BlueprintBlockRef(tag.getInt("SubLevelId"), BlockPos.of(tag.getLong("LocalPos"))));
    }
}
