/*
 * Keeps server-side wireless controller sessions, at most one per player, keyed by player UUID in
 * SESSIONS. A session is started by a right-click (use, useLectern) or by the API (apiStart), and
 * it must pass startSession's lectern and processor exclusivity checks. Inputs from client
 * payloads or API calls pass through Session.apply, which drives Create redstone-link
 * transmitters, the processor's wire bridge and its action registry. The server tick stops
 * sessions that are invalid or have had no input for over 30 game ticks, refreshes bindings every
 * 5 ticks and moves transmitters with the player or lectern. EDITORS holds a per-player token that
 * a config screen must echo back for SAVE and UNPAIR to apply.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.NativeInputSnapshot;
import com.ralnevan.stabilizedturret.content.controller.RemoteControlTracker;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.network.WirelessControllerActionPayload;
import com.ralnevan.stabilizedturret.network.WirelessControllerStatePayload;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.ralnevan.stabilizedturret.registry.ModSounds;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control")
public final class ControllerSessions {
    /**
     * Player UUID to that player's single live session. Sessions leave this map only through stop,
     * which closes them, or all together on server stop.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Player UUID to the edit token from the last openConfig call. Starting or pairing a session
     * clears it, so does SAVE, and tick drops entries for players no longer online.
     */
    private static final Map<UUID, UUID> EDITORS = new HashMap<>();

    /**
     * HIGHEST priority plus cancellation with SUCCESS keeps any other handler or the clicked block
     * from acting on a click made with a wireless controller. The cancel happens on both sides,
     * but only a server player goes on to use.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getItemStack().getItem() instanceof WirelessControllerItem)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player) use(player, event.getHand(), event.getPos());
    }

    /**
     * Handles the clicked block first: placing the controller into a lectern, then using or
     * swapping with a mounted controller, then pairing with a processor. Only after those does it
     * open config (shift) or start a hand session.
     */
    public static void use(ServerPlayer player, InteractionHand hand, BlockPos clicked) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(ModItems.WIRELESS_CONTROLLER.get()) || player.isSpectator()) return;
        Session existing = SESSIONS.get(player.getUUID());
        // A valid running session makes the click a no-op. An invalid one is replaced, because
        // stop is called before any new session or screen.
        if (existing != null && existing.valid()) return;
        if (clicked != null) {
            // A true result means the held controller was placed into a lectern, so any session
            // tied to it is ended.
            if (WirelessLecternControllerBlock.placeController(player, hand, clicked)) {
                stop(player, true);
                return;
            }
            if (player.level().getBlockEntity(clicked) instanceof WirelessLecternControllerBlockEntity mounted) {
                if (player.isShiftKeyDown()) WirelessLecternControllerBlock.swapControllers(player, hand, mounted);
                else useLectern(player, mounted);
                return;
            }
        }
        // The id must exist before Session is built, since its constructor reads "Id" from the
        // data.
        ControllerSettings.ensureId(stack);
        stop(player, true);
        CompoundTag data = ControllerSettings.data(stack);
        // Pairing stores both the processor's position and its identity. resolveHub uses the
        // identity to find the processor again if it no longer sits at the stored position.
        if (clicked != null && player.level().getBlockEntity(clicked) instanceof WirelessSignalProcessorBlockEntity processor) {
            EDITORS.remove(player.getUUID());
            data.put("Hub", BindingRef.capture(player.level(), clicked).save());
            data.putUUID("Processor", processor.identity());
            data.remove("Pairing");
            ControllerSettings.write(stack, data);
            // Pushes the rewritten stack to the client's open menu.
            player.containerMenu.broadcastChanges();
            player.level().playSound(null, clicked, ModSounds.CONTROLLER_PLUG_IN.get(), SoundSource.BLOCKS, 1f, 1f);
            player.displayClientMessage(text("paired"), true);
            return;
        }
        // The stack is only rewritten when there was a Pairing entry to remove.
        if (data.contains("Pairing")) {
            data.remove("Pairing");
            ControllerSettings.write(stack, data);
        }
        if (player.isShiftKeyDown()) {
            openConfig(player, hand, data);
            return;
        }
        EDITORS.remove(player.getUUID());
        Session session = new Session(player, hand, data);
        startSession(session);
    }

    /** Starts an operate session on the controller mounted in a lectern. */
    public static void useLectern(ServerPlayer player, WirelessLecternControllerBlockEntity mounted) {
        // Rejects spectators, lecterns in another level, lecterns holding no wireless controller
        // and players out of range.
        if (player.isSpectator() || mounted.getLevel() != player.level()
                || !mounted.controller().is(ModItems.WIRELESS_CONTROLLER.get())
                || !WirelessLecternControllerBlockEntity.playerInRange(player, player.level(), mounted.getBlockPos())) return;
        Session existing = SESSIONS.get(player.getUUID());
        // Clicking the lectern the player already operates keeps the session. Any other session of
        // the player is stopped before the new one starts.
        if (existing != null && existing.lectern != null && existing.lectern.matches(player.level(), mounted.getBlockPos())
                && existing.valid()) return;
        stop(player, true);
        EDITORS.remove(player.getUUID());
        // The hand is fixed to MAIN_HAND, which has no effect here because valid() checks lectern
        // sessions without looking at the hand.
        startSession(new Session(player, InteractionHand.MAIN_HAND, ControllerSettings.data(mounted.controller()), BindingRef.capture(player.level(), mounted.getBlockPos())));
    }

    /**
     * Refuses a second session on the same lectern position or the same processor in the same
     * level, returning false without registering anything. Registration comes before started is
     * set and before sync, because refresh only syncs registered sessions and apply only updates
     * the action registry once started is true.
     */
    private static boolean startSession(Session session) {
        ServerPlayer player = session.player;
        if (session.lectern != null && SESSIONS.values().stream().anyMatch(other -> other.level == session.level && other.lectern != null && other.lectern.pos().equals(session.lectern.pos()))) {
            if (!session.apiControlled) {
                player.displayClientMessage(text("busy"), true);
            }
            return false;
        }
        if (session.hub != null && SESSIONS.values().stream().anyMatch(other -> other.level == session.level && Objects.equals(other.hub, session.hub))) {
            if (!session.apiControlled) {
                player.displayClientMessage(text("busy"), true);
            }
            return false;
        }
        SESSIONS.put(player.getUUID(), session);
        session.started = true;
        if (session.hub != null) {
            // Marks the player as remotely controlling this processor; tick repeats the update
            // every 5 ticks.
            RemoteControlTracker.update(player, true, RemoteControllerCompat.Type.WIRELESS, session.hub);
        }
        player.containerMenu.broadcastChanges();
        // Transmitters join the link network only after the session is registered; their isAlive
        // follows the session's alive flag and valid().
        session.transmitters.values().forEach(transmitter -> Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(session.level, transmitter));
        // Only native lectern sessions mark the lectern as in use; close calls endUsing under the
        // same condition.
        if (!session.apiControlled && session.mounted() != null) session.mounted().beginUsing(player.getUUID());
        session.sync(WirelessControllerStatePayload.ACTIVE);
        return true;
    }

    /**
     * Starts, or renews, an API-controlled session for the held or lectern-mounted controller and
     * returns its token.
     */
    public static Optional<UUID> apiStart(ServerPlayer player, InteractionHand hand, BlockPos lecternPos) {
        // Returns empty without starting anything for a dead, spectating or disconnected player.
        if (!player.isAlive() || player.isSpectator() || player.hasDisconnected()) return Optional.empty();
        BindingRef lectern = null;
        ItemStack stack;
        if (lecternPos != null) {
            if (!player.serverLevel().hasChunkAt(lecternPos) || !(player.level().getBlockEntity(lecternPos) instanceof WirelessLecternControllerBlockEntity mounted)
                    || !WirelessLecternControllerBlockEntity.playerInRange(player, player.level(), lecternPos)) return Optional.empty();
            lectern = BindingRef.capture(player.level(), lecternPos);
            stack = mounted.controller();
        } else {
            stack = player.getItemInHand(hand);
        }
        if (!stack.is(ModItems.WIRELESS_CONTROLLER.get())) return Optional.empty();
        UUID id = ControllerSettings.ensureId(stack);
        Session existing = SESSIONS.get(player.getUUID());
        if (existing != null && !existing.valid()) {
            // Drop a session that is no longer valid before starting a new one.
            stop(player, true);
            existing = null;
        }
        if (existing != null) {
            // An existing valid session is renewed only if it is an API session for the same
            // controller id and lectern (or for the same hand when there is no lectern). Any other
            // session, native ones included, blocks the start.
            if (!existing.apiControlled || !existing.id.equals(id)
                    || !Objects.equals(existing.lectern, lectern)
                    || lectern == null && existing.hand != hand) return Optional.empty();
            // Renewal resets the idle clock so the 30-tick timeout in tick does not stop the
            // session, and it returns the existing token.
            existing.lastInput = existing.level.getGameTime();
            return Optional.of(existing.nonce);
        }
        Session session = new Session(player, hand, ControllerSettings.data(stack), lectern, true);
        if (!startSession(session)) return Optional.empty();
        // The edit token is dropped only after the session actually started.
        EDITORS.remove(player.getUUID());
        return Optional.of(session.nonce);
    }

    /**
     * terminal is the session's resolved processor position, held the last accepted physical
     * inputs, and outputs the output channels currently driven (pressed), not every available
     * output.
     */
    public record ApiState(UUID controller, UUID token, BlockPos lectern, BlockPos terminal,
                           Set<String> effective, Set<String> held, Set<String> outputs, boolean apiControlled) {}

    public static Optional<ApiState> apiState(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return Optional.empty();
        // Querying a session that is no longer valid also stops it.
        if (!session.valid()) {
            stop(player, true);
            return Optional.empty();
        }
        return Optional.of(new ApiState(session.id, session.nonce, session.lectern == null ? null : session.lectern.pos(),
                session.hub, Set.copyOf(session.effective), Set.copyOf(session.held), Set.copyOf(session.pressed),
                session.apiControlled));
    }

    /** Replaces the complete transient input only for the exact API owner of a still-valid session. */
    public static boolean apiInput(ServerPlayer player, UUID token, Set<String> physical) {
        // Accepts input only from an API session whose token matches. A set containing the exit
        // channel ends the session instead of applying.
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.apiControlled || !session.nonce.equals(token)) return false;
        if (!session.valid() || physical.contains(ControllerSettings.exitChannel(session.data))) {
            stop(player, true);
            return false;
        }
        // Refreshing first means the effective filter uses the current processor mappings.
        session.refresh();
        // Inputs outside effective are dropped silently: physical {a, x} with effective {a}
        // applies {a} and still returns true.
        Set<String> accepted = new HashSet<>(physical);
        accepted.retainAll(session.effective);
        session.lastInput = session.level.getGameTime();
        session.apply(accepted);
        return true;
    }

    public static boolean apiStop(ServerPlayer player, UUID token) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.apiControlled || !session.nonce.equals(token)) return false;
        stop(player, true);
        return true;
    }

    /** Applies scroll steps only for the exact API owner of a still-valid session. */
    public static boolean apiScroll(ServerPlayer player, UUID token, String channel, int steps) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.apiControlled || !session.nonce.equals(token) || !session.valid()) return false;
        session.refresh();
        return session.scroll(channel, steps);
    }

    /** Stops every session running the given controller. */
    public static void apiConfigurationChanged(ServerLevel level, UUID controller) {
        if (controller == null) return;
        // Sessions are matched by server, so those in every dimension stop; the copied list lets
        // stop remove entries while the loop runs.
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.level.getServer() == level.getServer() && session.id.equals(controller)) stop(session.player, true);
        }
    }

    /** Opens the same Controller Settings screen as Shift+right-click. */
    public static boolean apiOpenConfiguration(ServerPlayer player, InteractionHand hand) {
        // Unlike the CONFIG payload path, this stops any running session of the player and then
        // opens the screen.
        ItemStack stack = player.getItemInHand(hand);
        if (player.isSpectator() || !stack.is(ModItems.WIRELESS_CONTROLLER.get())) return false;
        ControllerSettings.ensureId(stack);
        stop(player, true);
        openConfig(player, hand, ControllerSettings.data(stack));
        return true;
    }

    /** Resolves the position of the paired processor, if it can be found. */
    public static Optional<BlockPos> apiResolveTerminal(ServerLevel level, CompoundTag data) {
        // resolveHub may rewrite the Hub entry in the given data when the processor is found
        // elsewhere in the same dimension.
        return Optional.ofNullable(resolveHub(level, data));
    }

    public static void stopLectern(Level level, BlockPos pos) {
        // Iterates a copy because stop removes from SESSIONS.
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.level == level && session.lectern != null && session.lectern.pos().equals(pos)) stop(session.player, true);
        }
    }

    /**
     * Dispatches on action: CONFIG opens the settings screen; INPUT, STOP and SCROLL need the
     * player's native session and its Session token; SAVE and UNPAIR need the current edit token
     * and the matching controller id.
     */
    public static void handle(ServerPlayer player, WirelessControllerActionPayload payload) {
        CompoundTag incoming = payload.data();
        if (payload.action() == WirelessControllerActionPayload.CONFIG) {
            // This path opens the Controller Settings screen. Ignore it while an operate session is active.
            Session openingOperateSession = SESSIONS.get(player.getUUID());
            if (openingOperateSession != null && openingOperateSession.valid()) return;
            InteractionHand configHand = incoming.getBoolean("Offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack held = player.getItemInHand(configHand);
            // The screen's Id must equal the held stack's id, so a request for a controller since
            // swapped out is ignored.
            if (player.isSpectator() || !held.is(ModItems.WIRELESS_CONTROLLER.get()) || !incoming.hasUUID("Id") || !incoming.getUUID("Id").equals(ControllerSettings.id(held))) return;
            // Keep no stale operating session when switching from another hand straight to config.
            stop(player, true);
            openConfig(player, configHand, ControllerSettings.data(held));
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (payload.action() == WirelessControllerActionPayload.INPUT || payload.action() == WirelessControllerActionPayload.STOP || payload.action() == WirelessControllerActionPayload.SCROLL) {
            // API sessions ignore client payloads, and a stale token from an earlier session is
            // dropped.
            if (session == null || session.apiControlled || !incoming.hasUUID("Session") || !session.nonce.equals(incoming.getUUID("Session"))) return;
            if (payload.action() == WirelessControllerActionPayload.STOP) {
                stop(player, true);
                return;
            }
            if (!session.valid()) {
                stop(player, true);
                return;
            }
            session.refresh();
            if (payload.action() == WirelessControllerActionPayload.SCROLL) {
                session.scroll(incoming.getString("Wheel"), incoming.getInt("Steps"));
                return;
            }
            Set<String> pressed = new HashSet<>();
            ListTag keys = incoming.getList("Pressed", Tag.TAG_STRING);
            // A list longer than the total number of inputs is rejected whole rather than
            // truncated.
            if (keys.size() > ControllerInput.ALL.size()) return;
            for (int i = 0; i < keys.size(); i++) {
                // Only effective inputs survive, so an unknown or unbound key name never reaches
                // apply.
                if (session.effective.contains(keys.getString(i))) pressed.add(keys.getString(i));
            }
            session.lastInput = session.level.getGameTime();
            // The lectern's visual state takes the separate VisualPressed list, limited by
            // readStrings to known channel names.
            if (session.mounted() != null) session.mounted().updateVisualInputs(readStrings(incoming, "VisualPressed"));
            session.apply(pressed);
            return;
        }
        // Only the screen opened by the latest openConfig call can save or unpair.
        if (!incoming.hasUUID("EditToken") || !Objects.equals(EDITORS.get(player.getUUID()), incoming.getUUID("EditToken"))) return;
        InteractionHand hand = incoming.getBoolean("Offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(ModItems.WIRELESS_CONTROLLER.get()) || !incoming.hasUUID("Id") || !incoming.getUUID("Id").equals(ControllerSettings.id(stack))) return;
        CompoundTag data = ControllerSettings.data(stack);
        if (payload.action() == WirelessControllerActionPayload.SAVE) {
            // Each field goes through ControllerSettings readers instead of being copied from the
            // payload as is.
            data.putString("ExitChannel", ControllerSettings.exitChannel(incoming));
            data.putString("Color", ControllerSettings.color(incoming));
            ControllerSettings.putBindings(data, ControllerSettings.bindings(incoming, player.registryAccess()), player.registryAccess());
            ControllerSettings.write(stack, data);
            // Removing the token makes a save single-use; a later SAVE from the same screen is
            // ignored.
            EDITORS.remove(player.getUUID());
        } else if (payload.action() == WirelessControllerActionPayload.UNPAIR) {
            // The processor is resolved before the pairing keys are removed, so the plug-out sound
            // plays at its real position, or not at all if it cannot be found.
            BlockPos previousHub = resolveHub(player.serverLevel(), data);
            data.remove("Hub");
            data.remove("Processor");
            data.remove("Pairing");
            ControllerSettings.write(stack, data);
            if (previousHub != null) player.level().playSound(null, previousHub, ModSounds.CONTROLLER_PLUG_OUT.get(), SoundSource.BLOCKS, 1f, 1f);
            CompoundTag state = state(player, hand, data);
            // UNPAIR keeps the edit token and resends the state with it, so the open screen stays
            // able to save.
            state.putUUID("EditToken", incoming.getUUID("EditToken"));
            PacketDistributor.sendToPlayer(player, new WirelessControllerStatePayload(WirelessControllerStatePayload.CONFIG, state));
        }
    }

    private static void openConfig(ServerPlayer player, InteractionHand hand, CompoundTag data) {
        // A fresh random token per opening makes SAVE or UNPAIR from any earlier screen fail the
        // EDITORS check.
        UUID token = UUID.randomUUID();
        EDITORS.put(player.getUUID(), token);
        CompoundTag state = state(player, hand, data);
        state.putUUID("EditToken", token);
        player.containerMenu.broadcastChanges();
        PacketDistributor.sendToPlayer(player, new WirelessControllerStatePayload(WirelessControllerStatePayload.CONFIG, state));
    }

    private static CompoundTag state(ServerPlayer player, InteractionHand hand, CompoundTag data) {
        // Resolving first lets a relocated processor's new Hub land in data before the copy is
        // taken.
        BlockPos hub = resolveHub(player.serverLevel(), data);
        CompoundTag state = data.copy();
        state.putBoolean("Offhand", hand == InteractionHand.OFF_HAND);
        // Without a resolved processor the screen gets empty Wired and Actions lists and HubValid
        // false.
        Set<String> wired = hub == null ? Set.of() : ControllerWireBridge.connected(player.level(), hub);
        state.putBoolean("WireAvailable", ControllerWireBridge.available());
        state.putBoolean("HubValid", hub != null);
        state.put("Wired", strings(wired));
        state.put("Actions", strings(hub == null ? Set.of() : ControllerActionRegistry.channels(player.serverLevel(), hub)));
        return state;
    }

    private static BlockPos resolveHub(ServerLevel level, CompoundTag data) {
        // Both the stored binding and the processor identity are required; either one missing
        // yields null.
        if (!data.contains("Hub") || !data.hasUUID("Processor")) return null;
        BindingRef ref = BindingRef.loadTag(data.getCompound("Hub"));
        // The stored position is accepted only if the processor there still has the recorded
        // identity.
        if (ref.resolve(level) instanceof WirelessSignalProcessorBlockEntity processor
                && data.getUUID("Processor").equals(processor.identity())) return ref.pos();
        // Otherwise, within the same dimension, loaded processors are searched by identity, and a
        // match rewrites Hub in data to its new position. A processor in another dimension is
        // never found this way.
        if (ref.isInDimension(level)) {
            WirelessSignalProcessorBlockEntity relocated = WirelessSignalProcessorBlockEntity.findLoaded(level, data.getUUID("Processor"));
            if (relocated != null) {
                data.put("Hub", BindingRef.capture(level, relocated.getBlockPos()).save());
                return relocated.getBlockPos();
            }
        }
        return null;
    }

    /** Whether the player is live-operating a session bound to the given processor. */
    public static boolean controls(ServerPlayer player, BlockPos hub) {
        Session session = SESSIONS.get(player.getUUID());
        // Needs input within the last 30 game ticks, the same window after which tick stops a
        // session.
        return session != null && session.valid()
                && session.level.getGameTime() - session.lastInput <= 30L && Objects.equals(session.hub, hub);
    }

    /** Whether the player operates a controller session of his own, not one started through the API. */
    public static boolean hasNativeSession(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.valid() && !session.apiControlled;
    }

    /** Snapshot of the pressed action outputs of the live session bound to the given processor. */
    public static NativeInputSnapshot inputSnapshot(Level level, BlockPos hub) {
        // Returns the first session bound to this processor that is valid, recently used and still
        // paired to it by a fresh resolveHub.
        for (Session session : SESSIONS.values()) {
            if (session.level == level && Objects.equals(session.hub, hub)
                    && session.valid() && level.getGameTime() - session.lastInput <= 30L
                    && Objects.equals(resolveHub(session.level, session.data), hub)) {
                // observed is the processor's action channels that this session can output. Each
                // pressed observed channel reports strength 16, whatever its configured strength:
                // actions {fire, aim}, outputs {fire}, pressed {fire} give observed {fire} and
                // signals {fire=16}.
                Set<String> observed = new HashSet<>(session.actions);
                observed.retainAll(session.outputs);
                Map<String, Integer> signals = new HashMap<>();
                for (String key : session.pressed) {
                    if (observed.contains(key)) signals.put(key, 16);
                }
                return new NativeInputSnapshot(session.nonce, signals, observed, Set.of());
            }
        }
        return NativeInputSnapshot.EMPTY;
    }


    /**
     * Refreshes a Processor/Controller mapping mutation immediately instead of waiting for the
     * five-tick maintenance cadence.
     */
    public static void mappingsChanged(Level level, BlockPos hub) {
        // Client levels and null arguments are ignored; refresh runs only for valid sessions on
        // this processor.
        if (level == null || level.isClientSide || hub == null) return;
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.level == level && Objects.equals(session.hub, hub) && session.valid()) {
                session.refresh();
            }
        }
    }

    public static ListTag strings(Collection<String> strings) {
        ListTag list = new ListTag();
        // Sorting keeps list order the same for equal sets.
        strings.stream().sorted().forEach(s -> list.add(StringTag.valueOf(s)));
        return list;
    }

    public static Set<String> readStrings(CompoundTag data, String field) {
        Set<String> result = new HashSet<>();
        ListTag values = data.getList(field, Tag.TAG_STRING);
        // Reads at most as many entries as there are inputs and keeps only names that map to an
        // input, returning an immutable set.
        for (int i = 0; i < Math.min(values.size(), ControllerInput.ALL.size()); i++) {
            if (ControllerInput.fromChannel(values.getString(i)) != null) result.add(values.getString(i));
        }
        return Set.copyOf(result);
    }

    private static Component text(String suffix) {
        return Component.translatable("remote.create_fire_control." + suffix);
    }

    /**
     * The session is removed before close, so refresh during close cannot sync it. Only native
     * sessions tell the client, with the session token so the client can match the stop.
     */
    private static void stop(ServerPlayer player, boolean notify) {
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        session.close();
        if (notify && !session.apiControlled) {
            CompoundTag data = new CompoundTag();
            data.putUUID("Session", session.nonce);
            PacketDistributor.sendToPlayer(player, new WirelessControllerStatePayload(WirelessControllerStatePayload.STOPPED, data));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Session session : List.copyOf(SESSIONS.values())) {
            // Stops on invalidity or more than 30 ticks without input: with lastInput 100, the
            // session stops at game time 131.
            if (!session.valid() || session.level.getGameTime() - session.lastInput > 30L) {
                stop(session.player, true);
                continue;
            }
            // While wheel pulses are pending, re-applying the held set each tick lets them start
            // and expire on time.
            if (!session.wheelPulses.idle()) session.apply(session.held);
            // Every 5th game tick the bindings are refreshed and the controlling-player record
            // renewed or cleared.
            if (session.level.getGameTime() % 5L == 0L) {
                session.refresh();
                if (session.hub != null) RemoteControlTracker.update(
                        session.player, true, RemoteControllerCompat.Type.WIRELESS, session.hub);
                else RemoteControlTracker.clear(session.player);
            }
            // Transmitters follow the player, or stay at the lectern; only a changed position
            // triggers updateNetworkOf.
            BlockPos position = session.origin();
            for (Transmitter transmitter : session.transmitters.values()) {
                if (!transmitter.pos.equals(position)) {
                    transmitter.pos = position;
                    Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(session.level, transmitter);
                }
            }
        }
        // Edit tokens of players no longer on the server are dropped.
        EDITORS.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Sessions are closed without notifying clients, and shared registries in other classes
        // are cleared too.
        for (Session session : List.copyOf(SESSIONS.values())) session.close();
        SESSIONS.clear();
        EDITORS.clear();
        WirelessSignalProcessorBlockEntity.clearDirectory();
        ControllerActionRegistry.clearInputs();
    }

    /** One player's active controller session, held in hand or mounted in a lectern. */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final InteractionHand hand;
        /**
         * Hotbar slot selected at creation; a main-hand session becomes invalid once the player
         * selects another slot.
         */
        final int slot;
        final BindingRef lectern;
        final boolean apiControlled;
        final UUID id;
        /**
         * Random token for this session, checked against client payloads and API calls.
         */
        final UUID nonce = UUID.randomUUID();
        /**
         * A copy of the controller data; refresh may rewrite its Hub entry and write it back to
         * the controller.
         */
        final CompoundTag data;
        /**
         * One transmitter per wireless binding except the exit channel, keyed by channel, in
         * binding order.
         */
        final Map<String, Transmitter> transmitters = new LinkedHashMap<>();
        /**
         * Position of the paired processor as last resolved, or null when it cannot be found.
         */
        BlockPos hub;
        /**
         * wired holds channels connected through the processor's wire bridge, actions its action
         * registry channels, and effective the physical inputs accepted from clients and the API.
         */
        Set<String> wired = Set.of(), actions = Set.of(), effective = Set.of();
        /**
         * pressed holds output channels currently driven, outputs every output this session can
         * drive, and held the last accepted physical inputs.
         */
        Set<String> pressed = Set.of(), outputs = Set.of(), held = Set.of();
        final Map<String, String> chords;
        /**
         * Configured strength per channel; channels without one use 16 wherever strength is read.
         */
        final Map<String, Integer> signalStrengths = new HashMap<>();
        final ControllerPulseQueue wheelPulses = new ControllerPulseQueue();
        long lastInput;
        /**
         * alive turns false only in close; started is set by startSession and gates action
         * registry updates.
         */
        boolean alive = true, started;

        Session(ServerPlayer player, InteractionHand hand, CompoundTag data) { this(player, hand, data, null); }

        Session(ServerPlayer player, InteractionHand hand, CompoundTag data, BindingRef lectern) {
            this(player, hand, data, lectern, false);
        }

        /**
         * The final refresh fills the channel sets. Since the session is not yet registered or
         * started, it neither syncs nor touches the action registry.
         */
        Session(ServerPlayer player, InteractionHand hand, CompoundTag data, BindingRef lectern, boolean apiControlled) {
            this.player = player;
            this.level = player.serverLevel();
            this.hand = hand;
            this.lectern = lectern;
            this.apiControlled = apiControlled;
            this.slot = player.getInventory().selected;
            this.data = data.copy();
            this.id = data.getUUID("Id");
            lastInput = level.getGameTime();
            hub = resolveHub(level, this.data);
            chords = ControllerSettings.chords(data);
            for (ControllerSettings.Binding binding : ControllerSettings.bindings(data, player.registryAccess())) {
                signalStrengths.put(binding.channel(), binding.signalStrength());
                if (binding.wireless() && !binding.channel().equals(ControllerSettings.exitChannel(data))) {
                    transmitters.put(binding.channel(), new Transmitter(this, binding));
                }
            }
            refresh();
        }

        /**
         * Lectern sessions need the lectern to still hold the same controller id with the player
         * in range. Hand sessions need the same item and id in that hand, and for the main hand
         * the same hotbar slot.
         */
        boolean valid() {
            if (!player.isAlive() || player.hasDisconnected() || player.isSpectator()
                    || player.serverLevel() != level) return false;
            if (lectern != null) {
                WirelessLecternControllerBlockEntity mounted = mounted();
                return mounted != null && id.equals(ControllerSettings.id(mounted.controller()))
                        && WirelessLecternControllerBlockEntity.playerInRange(player, level, lectern.pos());
            }
            return (hand != InteractionHand.MAIN_HAND || player.getInventory().selected == slot)
                    && player.getItemInHand(hand).is(ModItems.WIRELESS_CONTROLLER.get())
                    && id.equals(ControllerSettings.id(player.getItemInHand(hand)));
        }

        WirelessLecternControllerBlockEntity mounted() {
            return lectern != null && lectern.resolve(level) instanceof WirelessLecternControllerBlockEntity mounted ? mounted : null;
        }

        BlockPos origin() { return lectern == null ? player.blockPosition() : lectern.pos(); }

        /**
         * Recomputes processor, wired, action, output and effective sets. When anything changed,
         * it releases inputs no longer effective and pushes the new state to the client.
         */
        void refresh() {
            BlockPos newHub = resolveHub(level, data);
            boolean hubChanged = !Objects.equals(hub, newHub);
            // On a processor change the old processor's actions and wires are cleared, and the new
            // Hub is written back to the controller (lectern or hand) while the session is valid.
            if (hubChanged) {
                if (hub != null) {
                    ControllerActionRegistry.update(level, hub, Set.of());
                    ControllerWireBridge.clear(level, hub);
                }
                hub = newHub;
                if (valid()) {
                    if (mounted() != null) mounted().updateControllerData(data);
                    else ControllerSettings.write(player.getItemInHand(hand), data);
                }
            }
            Set<String> nextWired = hub == null ? Set.of() : ControllerWireBridge.connected(level, hub);
            Set<String> nextActions = hub == null ? Set.of() : ControllerActionRegistry.channels(level, hub);
            Set<String> nextOutputs = ControllerInput.effective(transmitters.keySet(), nextWired, nextActions,
                    ControllerSettings.exitChannel(data));
            Set<String> nextEffective = ControllerChords.physicalUses(nextOutputs, chords,
                    ControllerSettings.exitChannel(data));
            // Nothing changed, so no signals are touched and no update is sent.
            if (!hubChanged && nextWired.equals(wired) && nextActions.equals(actions)
                    && nextEffective.equals(effective) && nextOutputs.equals(outputs)) return;
            // Wires leaving the wired set are zeroed here, because apply only drives channels in
            // the current wired set.
            if (hub != null) for (String channel : pressed) {
                if (wired.contains(channel) && !nextWired.contains(channel)) ControllerWireBridge.set(level, hub, channel, 0);
            }
            Set<String> previousWired = wired;
            wired = nextWired;
            actions = nextActions;
            effective = nextEffective;
            outputs = nextOutputs;
            // Held inputs that are no longer effective are released through apply.
            Set<String> retained = new HashSet<>(held);
            retained.retainAll(effective);
            apply(retained);
            // A newly connected action is a level, not an edge. Replay its preserved held state.
            if (hubChanged && hub != null) for (String channel : pressed) {
                if (wired.contains(channel)) ControllerWireBridge.set(level, hub, channel, signalStrengths.getOrDefault(channel, 16));
            }
            // apply only drives channels whose state changed, so a channel that was already
            // pressed and becomes newly wired at the same processor is set here explicitly.
            if (hub != null) for (String channel : pressed) {
                if (nextWired.contains(channel) && !previousWired.contains(channel)) {
                    ControllerWireBridge.set(level, hub, channel, signalStrengths.getOrDefault(channel, 16));
                }
            }
            // Only a registered session syncs, which skips the refresh run from the constructor.
            if (SESSIONS.get(player.getUUID()) == this) sync(WirelessControllerStatePayload.UPDATE);
        }

        boolean scroll(String channel, int clicks) {
            ControllerInput input = ControllerInput.fromChannel(channel);
            // Only scroll-type inputs with 1 to 16 clicks are accepted.
            if (input == null || !input.scroll() || clicks < 1 || clicks > 16) return false;
            if (channel.equals(ControllerSettings.exitChannel(data))) {
                stop(player, true);
                return false;
            }
            if (!effective.contains(channel)) return false;
            Set<String> snapshot = new HashSet<>(held);
            snapshot.add(channel);
            // Outputs are evaluated as if the wheel channel were held alongside the current
            // inputs, then kept only if they are that channel itself or a chord whose chords entry
            // names it.
            Set<String> triggered = new HashSet<>(ControllerChords.outputs(snapshot, outputs, chords, ControllerSettings.exitChannel(data)));
            triggered.removeIf(output -> !output.equals(channel) && !channel.equals(chords.get(output)));
            // The outputs are queued as pulses and then applied with the current held set, which
            // adds the active pulses.
            wheelPulses.add(triggered, clicks);
            lastInput = level.getGameTime();
            apply(held);
            return true;
        }

        /**
         * Computes the driven outputs from the held inputs through chords plus active wheel
         * pulses, restricted to outputs, and signals only the changes: previous {a} and next {b}
         * set a to 0 and b to its strength, 16 if none is configured.
         */
        void apply(Set<String> physical) {
            held = Set.copyOf(physical);
            Set<String> next = new HashSet<>(ControllerChords.outputs(held, outputs, chords, ControllerSettings.exitChannel(data)));
            next.addAll(wheelPulses.active(level.getGameTime()));
            next.retainAll(outputs);
            Set<String> changed = new HashSet<>(pressed);
            changed.addAll(next);
            Set<String> previous = pressed;
            pressed = Set.copyOf(next);
            for (String channel : changed) {
                boolean value = next.contains(channel);
                if (value == previous.contains(channel)) continue;
                int strength = value ? signalStrengths.getOrDefault(channel, 16) : 0;
                Transmitter transmitter = transmitters.get(channel);
                if (transmitter != null) {
                    transmitter.value = strength;
                    Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
                }
                if (hub != null && wired.contains(channel)) ControllerWireBridge.set(level, hub, channel, strength);
            }
            // The action registry receives the full pressed set, but only after startSession has
            // set started.
            if (started && hub != null) ControllerActionRegistry.update(level, hub, pressed);
        }

        void sync(int mode) {
            // API sessions get no client state packets.
            if (apiControlled) return;
            CompoundTag state = ControllerSessions.state(player, hand, data);
            state.putUUID("Session", nonce);
            state.put("Effective", strings(effective));
            state.put("EffectiveOutputs", strings(outputs));
            if (lectern != null) state.put("Lectern", lectern.save());
            PacketDistributor.sendToPlayer(player, new WirelessControllerStatePayload(mode, state));
        }

        /**
         * Pulses are cleared and an empty set applied first, so every driven output drops to 0
         * before transmitters leave the network and the processor's wires are cleared.
         */
        void close() {
            RemoteControlTracker.clear(player);
            wheelPulses.clear();
            apply(Set.of());
            transmitters.values().forEach(transmitter -> Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitter));
            if (hub != null) ControllerWireBridge.clear(level, hub);
            if (!apiControlled && mounted() != null) mounted().endUsing(player.getUUID());
            alive = false;
        }
    }

    /**
     * Send-only link endpoint: it transmits value, ignores received strength and never listens;
     * its location is the session origin that tick keeps current.
     */
    private static final class Transmitter implements IRedstoneLinkable {
        final Session session;
        final Couple<RedstoneLinkNetworkHandler.Frequency> frequencies;
        BlockPos pos;
        int value;

        Transmitter(Session session, ControllerSettings.Binding binding) {
            this.session = session;
            this.pos = session.origin();
            // The two frequencies come from the binding's first and second items.
            frequencies = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(binding.first()),
                    RedstoneLinkNetworkHandler.Frequency.of(binding.second()));
        }

        @Override public int getTransmittedStrength() { return value; }
        @Override public void setReceivedStrength(int power) { }
        @Override public boolean isListening() { return false; }
        /**
         * The link stays alive only while the session is open and valid.
         */
        @Override public boolean isAlive() { return session.alive && session.valid(); }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return frequencies; }
        @Override public BlockPos getLocation() { return pos; }
    }

    private ControllerSessions() {}
}
