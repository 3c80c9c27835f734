/*
 * Exposes a server-side facade over the wireless controller: it validates arguments, converts
 * between the public value types (Key, Chord, Binding, Configuration, Terminal, ControlState) and
 * the string channels and NBT fields of the internal controller classes, and then delegates.
 * Stack-level operations edit the controller's data tag through ControllerSettings, and the held
 * and lectern variants wrap them, then sync the player's menu or the lectern block entity. Control
 * sessions go through ControllerSessions by token: every input change reads the current held set,
 * edits it and writes the full set back with setInputs. Most level-taking methods first pass the
 * thread check.
 */
package com.ralnevan.stabilizedturret.api.remote;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.ControllerActionRegistry;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.content.remote.ControllerWireBridge;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlock;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.WirelessSignalProcessorBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * External API for the universal wireless controller.
 *
 * <p>Methods taking a level or player must be called on the Minecraft server thread.
 * Methods taking a controller {@link ItemStack} modify the supplied stack in place.</p>
 *
 * <p>Use {@link #startControl} (or {@link #startLecternControl}) {@code →}
 * {@link #setInputs}/{@link #press}/{@link #release} {@code →}
 * {@link #stopControl}. A {@code false} result of {@code press}, {@code release} or
 * {@code keepAlive}, and the absence of returned state, may mean that the
 * session is gone; start a new session in that case.
 * {@code setInputs} takes the provided collection as the complete held set.
 * {@code keepAlive} preserves the exact held set.</p>
 */
public final class RemoteControllerApi {
	/**
	 * Version number of this API surface, exposed as a constant.
	 */
	public static final int API_LEVEL = 1;

	/** A controller input channel. */
	public record Key(boolean mouse, int code) {
		/**
		 * Rejects any mouse/code pair for which ControllerInput yields an empty channel name, so
		 * every Key instance maps to a real controller channel.
		 */
		public Key {
			if(ControllerInput.channel(mouse, code).isEmpty())
				throw new IllegalArgumentException("Unsupported controller key: " + mouse + ":" + code);
		}

		public static Key keyboard(int code) {
			return new Key(false, code);
		}

		public static Key mouse(int button) {
			return new Key(true, button);
		}

		/**
		 * Scroll is modelled as two mouse codes: up becomes mouse code 8 and down becomes mouse
		 * code 9.
		 */
		public static Key scroll(boolean up) {
			return new Key(true, up ? 8 : 9);
		}

		/**
		 * Inverse of channel(): throws IllegalArgumentException for a null-checked but unknown
		 * channel string instead of returning null.
		 */
		public static Key parse(String channel) {
			var input = ControllerInput.fromChannel(Objects.requireNonNull(channel));
			if(input == null) throw new IllegalArgumentException("Unknown controller input: " + channel);
			return new Key(input.mouse(), input.code());
		}

		public String channel() {return ControllerInput.channel(mouse, code);}
	}

	/** One-key input, or a two-key chord in the controller mapping UI. */
	public record Chord(List<Key> keys) {
		/**
		 * The list is copied before validation, so a caller keeps no reference to it. Sizes 0 or
		 * 3+ are rejected, and so is a repeated key: for example, [A, A] has size 2 but a set size
		 * of 1.
		 */
		public Chord {
			keys = List.copyOf(keys);
			if(keys.isEmpty() || keys.size() > 2 || new HashSet<>(keys).size() != keys.size())
				throw new IllegalArgumentException("A controller chord needs one or two distinct keys");
		}

		/**
		 * The varargs allow more than one extra key, but the canonical constructor then rejects
		 * any chord longer than two.
		 */
		public static Chord of(Key first, Key... second) {
			var keys = new ArrayList<Key>();
			keys.add(first);
			keys.addAll(List.of(second));
			return new Chord(keys);
		}

		public Key primary() {return keys.getFirst();}
		public Optional<Key> secondary() {return keys.size() == 2 ? Optional.of(keys.get(1)) : Optional.empty();}
		/**
		 * Joins the key channels with "+", so a two-key chord becomes "first+second"; this is the
		 * form stored by mapFireControl.
		 */
		public String channel() {return String.join("+", keys.stream().map(Key::channel).toList());}
	}

	/**
	 * Each constant carries the string id stored in the controller's Color field.
	 */
	public enum Color {
		ORIGINAL("default"), RED_YELLOW("red"), PURPLE_GREEN("green"), BLUE_RED("blue");
		private final String id;
		Color(String id) {this.id = id;}
		public String id() {return id;}
		/**
		 * Wraps around: BLUE_RED has ordinal 3, and (3 + 1) % 4 = 0 gives ORIGINAL.
		 */
		public Color next() {return values()[(ordinal() + 1) % values().length];}
		/**
		 * Any id that matches no constant, including a missing one, falls back to ORIGINAL instead
		 * of failing.
		 */
		private static Color from(String id) {return Arrays.stream(values()).filter(c -> c.id.equals(id)).findFirst().orElse(ORIGINAL);}
	}

	/** A one-chord mapping; its item stacks are copied on access. */
	public record Binding(Chord input, String label, ItemStack first, ItemStack second,
			boolean enabled, int signalStrength) {
		/**
		 * Shorthand that uses the maximum signal strength of 16.
		 */
		public Binding(Chord input, String label, ItemStack first, ItemStack second, boolean enabled) {
			this(input, label, first, second, enabled, 16);
		}

		/**
		 * Label length is capped at 48 and signal strength must lie in 0..16 inclusive. Both
		 * stacks are null-checked and passed through ControllerSettings.normalize before they are
		 * stored.
		 */
		public Binding {
			Objects.requireNonNull(input);
			Objects.requireNonNull(label);
			if(label.length() > 48) throw new IllegalArgumentException("Controller labels are limited to 48 characters");
			if(signalStrength < 0 || signalStrength > 16) throw new IllegalArgumentException("Controller signal strength must be between 0 and 16");
			first = ControllerSettings.normalize(Objects.requireNonNull(first));
			second = ControllerSettings.normalize(Objects.requireNonNull(second));
		}

		/**
		 * Each read returns a fresh copy, so a caller cannot change the stored stack through the
		 * record.
		 */
		public ItemStack first() {return first.copy();}
		public ItemStack second() {return second.copy();}
		/**
		 * Stacks are compared with ItemStack.matches, not by identity, because the record holds
		 * separate stack instances.
		 */
		@Override public boolean equals(Object value) {
			return value instanceof Binding other && enabled == other.enabled && signalStrength == other.signalStrength && input.equals(other.input)
					&& label.equals(other.label) && ItemStack.matches(first, other.first)
					&& ItemStack.matches(second, other.second);
		}

		/**
		 * Hashes only the items of the stacks. Stacks that match under equals share an item, so
		 * equal bindings still get equal hashes.
		 */
		@Override public int hashCode() {return Objects.hash(input, label, first.getItem(), second.getItem(), enabled, signalStrength);}
	}

	public record Configuration(Key exit, Color color, List<Binding> bindings) {
		/**
		 * Bindings are copied and must have distinct primary keys. A binding on A and a chord on
		 * A+B are rejected together, while two chords that share only their second key are
		 * allowed.
		 */
		public Configuration {
			Objects.requireNonNull(exit);
			Objects.requireNonNull(color);
			bindings = List.copyOf(bindings);
			var keys = new HashSet<Key>();
			for(var binding : bindings)
				if(!keys.add(binding.input().primary()))
					throw new IllegalArgumentException("Two bindings cannot have the same primary key");
		}

		public static Configuration defaults() {
			// Default exit channel, ORIGINAL color and no bindings.
			return new Configuration(Key.parse(ControllerInput.DEFAULT_EXIT), Color.ORIGINAL, List.of());
		}
	}

	/** Stable, immutable remote processor handle. Coordinates alone are not an identity. */
	public record Terminal(ResourceLocation dimension, BlockPos position, UUID identity) {
		/**
		 * The position is stored as an immutable copy so a mutable BlockPos passed in cannot
		 * change the handle later.
		 */
		public Terminal {
			Objects.requireNonNull(dimension);
			position = position.immutable();
			Objects.requireNonNull(identity);
		}
	}

	/** Capability for one active control session. */
	public record ControlHandle(UUID player, UUID token) {
		/**
		 * Pairs the controlling player with the session token returned by ControllerSessions; API
		 * calls reject a handle whose player differs from the caller.
		 */
		public ControlHandle {
			Objects.requireNonNull(player);
			Objects.requireNonNull(token);
		}
	}

	public record ControlState(ControlHandle handle, UUID controller, Optional<BlockPos> lectern,
			Optional<Terminal> terminal, Set<Key> effectiveInputs, Set<Key> heldInputs,
			Set<Key> activeOutputs, boolean apiControlled) {
		/**
		 * The lectern position and the three key sets are stored as immutable copies, so a
		 * snapshot does not change when the session does.
		 */
		public ControlState {
			lectern = lectern.map(BlockPos::immutable);
			effectiveInputs = Set.copyOf(effectiveInputs);
			heldInputs = Set.copyOf(heldInputs);
			activeOutputs = Set.copyOf(activeOutputs);
		}
	}

	/** Stored remote-key indices of the fire control computer. */
	public enum FireControlAction {
		SCOPE(0), THERMAL(1), OPTICAL_LOCK(2), ANTI_TANK_MISSILE(3), ANTI_AIR_MISSILE(4), RADAR_LOCK(5), AIRCRAFT_WEAPON(6),
		CYCLE_AIRCRAFT_WEAPON(7), CYCLE_AIRCRAFT_RADAR_TARGET(8), POD_VIEW(9), AIR_TO_GROUND_LOCK(10), COUNTERMEASURE(11),
		FREE_LOOK(12), TELEVISION_GUIDANCE(13), MACHINE_GUN(14), LASER_RANGE(15), CYCLE_AIRCRAFT_WEAPON_UP(16),
		CYCLE_GROUND_RADAR_TARGET(43);

		private final int index;
		FireControlAction(int index) {this.index = index;}
	}

	/**
	 * Implemented by callers to supply synthetic inputs per owner block. registerActions adapts it
	 * to the string-channel registry.
	 */
	public interface ActionProvider {
		Set<Key> inputs(ServerLevel level, BlockPos owner);
		void input(ServerLevel level, BlockPos owner, Key key, boolean pressed);
	}

	public interface Registration extends AutoCloseable {
		ResourceLocation id();
		@Override void close();
	}

	/**
	 * Keyed by registration id. It is used to reject duplicate ids and to make close() remove only
	 * the adapter it registered.
	 */
	private static final Map<ResourceLocation, ControllerActionRegistry.Provider> PROVIDERS = new ConcurrentHashMap<>();

	public static List<Key> supportedInputs() {
		// Converts every known input into a Key. Each one passes the Key constructor check because
		// it comes from ControllerInput.ALL.
		return ControllerInput.ALL.stream().map(key -> new Key(key.mouse(), key.code())).toList();
	}

	public static boolean isController(ItemStack stack) {
		// Null-tolerant, and it returns false for null. The other methods use it for a yes/no
		// check and call requireController when they need to throw.
		return stack != null && stack.is(ModItems.WIRELESS_CONTROLLER.get());
	}

	public static ItemStack createController() {
		// A new stack gets an identity right away, so identity() on it is not empty.
		var stack = ModItems.WIRELESS_CONTROLLER.get().getDefaultInstance();
		ControllerSettings.ensureId(stack);
		return stack;
	}

	public static Optional<UUID> identity(ItemStack stack) {
		requireController(stack);
		// Empty when the stack has not yet been given an identity, for example before configure or
		// bindTerminal call ensureId.
		return Optional.ofNullable(ControllerSettings.id(stack));
	}

	/** Durable settings only: exit key, color and bindings. */
	public static Configuration configuration(ItemStack stack, HolderLookup.Provider registries) {
		requireController(stack);
		var data = ControllerSettings.data(stack);
		// Each stored binding becomes a chord. An empty second input gives a one-key chord. An
		// unknown stored channel makes Key.parse throw, so this method fails on such data instead
		// of skipping the entry.
		var bindings = ControllerSettings.bindings(data, registries).stream().map(binding -> {
			var primary = Key.parse(binding.channel());
			var chord = binding.secondInput().isEmpty() ? Chord.of(primary) : Chord.of(primary, Key.parse(binding.secondInput()));
			return new Binding(chord, binding.label(), binding.first(), binding.second(), binding.enabled(), binding.signalStrength());
		}).toList();
		// Color.from maps an unknown color id to ORIGINAL, while an unknown exit channel throws.
		return new Configuration(Key.parse(ControllerSettings.exitChannel(data)), Color.from(ControllerSettings.color(data)), bindings);
	}

	/**
	 * Replaces durable settings while preserving identity, paired processor and
	 * any wired-control target.
	 */
	public static void configure(ServerLevel level, ItemStack stack, Configuration config) {
		thread(level);
		requireController(stack);
		Objects.requireNonNull(config);
		// Assigns an identity if needed, so the sessions hook always receives a non-null id here.
		var id = ControllerSettings.ensureId(stack);
		ControllerSessions.apiConfigurationChanged(level, id);
		var data = ControllerSettings.data(stack);
		// Only ExitChannel, Color and the bindings are rewritten. Other fields of the data tag,
		// such as Hub, Processor and Pairing, stay as read.
		data.putString("ExitChannel", config.exit().channel());
		data.putString("Color", config.color().id());
		// Each binding is flattened into the primary channel and the optional second channel; a
		// one-key chord stores an empty second channel.
		var saved = config.bindings().stream()
				.map(binding -> new ControllerSettings.Binding(binding.input().primary().channel(),
						binding.label(), binding.first(), binding.second(), binding.enabled(),
						binding.input().secondary().map(Key::channel).orElse(""),
						binding.signalStrength()))
				.toList();
		ControllerSettings.putBindings(data, saved, level.registryAccess());
		// The edited tag only takes effect once it is written back to the stack.
		ControllerSettings.write(stack, data);
	}

	/** Applies a settings update to the exact live held-controller stack instance. */
	public static boolean configureHeld(ServerPlayer player, InteractionHand hand, Configuration config) {
		thread(player.serverLevel());
		var stack = player.getItemInHand(hand);
		if(!isController(stack)) return false;
		configure(player.serverLevel(), stack, config);
		// Pushes the changed stack to the player's open menu so the client sees the new settings.
		player.containerMenu.broadcastChanges();
		return true;
	}

	/** Applies a settings update to the controller stored directly in a lectern. */
	public static boolean configureLectern(ServerLevel level, BlockPos lectern, Configuration config) {
		thread(level);
		var mounted = lectern(level, lectern);
		// Fails with false, not an exception, when the position holds no wireless lectern in a
		// loaded chunk or the lectern holds no controller.
		if(mounted == null || !isController(mounted.controller())) return false;
		configure(level, mounted.controller(), config);
		// Copies the new stack data into the lectern block entity after the stack itself was
		// rewritten.
		mounted.updateControllerData(ControllerSettings.data(mounted.controller()));
		return true;
	}

	public static CompoundTag saveController(ItemStack stack, HolderLookup.Provider registries) {
		requireController(stack);
		// Serializes the whole stack, including its components, for the caller to store.
		return (CompoundTag)stack.saveOptional(registries);
	}

	public static ItemStack loadController(CompoundTag saved, HolderLookup.Provider registries) {
		// Parses a copy, so the caller's tag is left untouched; a tag for any other item makes
		// requireController throw.
		var stack = ItemStack.parseOptional(registries, saved.copy());
		requireController(stack);
		ControllerSettings.ensureId(stack);
		return stack;
	}

	public static Optional<Terminal> terminal(ServerLevel level, BlockPos processor) {
		thread(level);
		// Both an unloaded chunk and a block of the wrong kind give empty, and the chunk is
		// checked first so the block entity is only read when loaded.
		if(!level.hasChunkAt(processor) || !(level.getBlockEntity(processor) instanceof WirelessSignalProcessorBlockEntity remote))
			return Optional.empty();
		// The identity comes from the processor block entity, which is why a Terminal is more than
		// its coordinates.
		return Optional.of(new Terminal(level.dimension().location(), processor, remote.identity()));
	}

	public static Optional<Terminal> boundTerminal(ServerLevel level, ItemStack controller) {
		thread(level);
		requireController(controller);
		// ControllerSessions resolves the stored data to a position, and terminal() then confirms
		// a processor is still there.
		return ControllerSessions.apiResolveTerminal(level, ControllerSettings.data(controller))
				.flatMap(pos -> terminal(level, pos));
	}

	/** Binds {@code controller} to the processor and clears any pending pairing. */
	public static boolean bindTerminal(ServerLevel level, ItemStack controller, BlockPos processor) {
		thread(level);
		requireController(controller);
		var target = terminal(level, processor);
		// Returns before the stack is touched, so a failed bind leaves the controller unchanged.
		if(target.isEmpty()) return false;
		ControllerSessions.apiConfigurationChanged(level, ControllerSettings.ensureId(controller));
		var data = ControllerSettings.data(controller);
		// Stores both a positional reference and the processor's identity, and drops any pending
		// pairing so it cannot override the explicit bind.
		data.put("Hub", BindingRef.capture(level, processor).save());
		data.putUUID("Processor", target.get().identity());
		data.remove("Pairing");
		ControllerSettings.write(controller, data);
		return true;
	}

	/** Removes the bound processor and any pending pairing. */
	public static void unbindTerminal(ServerLevel level, ItemStack controller) {
		thread(level);
		requireController(controller);
		// Uses id() rather than ensureId(), so unbinding does not give a controller a new
		// identity.
		ControllerSessions.apiConfigurationChanged(level, ControllerSettings.id(controller));
		var data = ControllerSettings.data(controller);
		data.remove("Hub");
		data.remove("Processor");
		data.remove("Pairing");
		ControllerSettings.write(controller, data);
	}

	public static boolean bindHeldTerminal(ServerPlayer player, InteractionHand hand, BlockPos processor) {
		thread(player.serverLevel());
		var stack = player.getItemInHand(hand);
		// Short-circuits: the menu is only synced when the stack is a controller and the bind
		// succeeded.
		if(!isController(stack) || !bindTerminal(player.serverLevel(), stack, processor)) return false;
		player.containerMenu.broadcastChanges();
		return true;
	}

	public static boolean unbindHeldTerminal(ServerPlayer player, InteractionHand hand) {
		thread(player.serverLevel());
		var stack = player.getItemInHand(hand);
		if(!isController(stack)) return false;
		unbindTerminal(player.serverLevel(), stack);
		player.containerMenu.broadcastChanges();
		return true;
	}

	public static boolean bindLecternTerminal(ServerLevel level, BlockPos lectern, BlockPos processor) {
		thread(level);
		var mounted = lectern(level, lectern);
		// Lectern variant: the bind happens on the mounted stack, and the lectern data is
		// refreshed only on success.
		if(mounted == null || !isController(mounted.controller())
				|| !bindTerminal(level, mounted.controller(), processor)) return false;
		mounted.updateControllerData(ControllerSettings.data(mounted.controller()));
		return true;
	}

	public static boolean unbindLecternTerminal(ServerLevel level, BlockPos lectern) {
		thread(level);
		var mounted = lectern(level, lectern);
		if(mounted == null || !isController(mounted.controller())) return false;
		unbindTerminal(level, mounted.controller());
		mounted.updateControllerData(ControllerSettings.data(mounted.controller()));
		return true;
	}

	public static Set<Key> wiredInputs(ServerLevel level, BlockPos processor) {
		thread(level);
		// Empty unless the position holds a wireless processor; the connected channels are
		// converted into Keys.
		return terminal(level, processor).isEmpty() ? Set.of() : keys(ControllerWireBridge.connected(level, processor));
	}

	public static Set<Key> actionInputs(ServerLevel level, BlockPos owner) {
		thread(level);
		// The owner position itself must be a wireless processor, otherwise the result is empty.
		return terminal(level, owner).isEmpty() ? Set.of() : keys(ControllerActionRegistry.channels(level, owner));
	}

	public static boolean wiresAvailable() {return ControllerWireBridge.available();}

	public static boolean connectWire(ServerLevel level, BlockPos processor, BlockPos owner, Direction side, Key key) {
		thread(level);
		Objects.requireNonNull(side);
		Objects.requireNonNull(key);
		// Rejects a non-processor, an unloaded or air owner block, and an owner that is the
		// processor itself before delegating.
		if(terminal(level, processor).isEmpty() || !level.hasChunkAt(owner) || level.getBlockState(owner).isAir()
				|| processor.equals(owner)) return false;
		return ControllerWireBridge.connect(level, processor, owner, side, key.channel());
	}

	public static boolean disconnectWire(ServerLevel level, BlockPos processor, BlockPos owner, Direction side, Key key) {
		thread(level);
		Objects.requireNonNull(side);
		Objects.requireNonNull(key);
		// Only checks the processor; the owner is passed on unchecked, so wires to a block that
		// has since been removed can still be disconnected.
		if(terminal(level, processor).isEmpty()) return false;
		return ControllerWireBridge.disconnect(level, processor, owner, side, key.channel());
	}

	public static boolean bindFireControl(ServerLevel level, BlockPos computer, BlockPos processor) {
		thread(level);
		var fcc = computer(level, computer);
		// Requires both a stabilizer controller at computer and a wireless processor at processor.
		if(fcc == null || terminal(level, processor).isEmpty()) return false;
		fcc.bind(BindingSlot.WIRELESS_CONTROLLER_HUB, BindingRef.capture(level, processor));
		return true;
	}

	public static boolean unbindFireControl(ServerLevel level, BlockPos computer) {
		thread(level);
		var fcc = computer(level, computer);
		if(fcc == null) return false;
		var binding = fcc.getBinding(BindingSlot.WIRELESS_CONTROLLER_HUB);
		// False when nothing is bound in the wireless hub slot; otherwise the result comes from
		// unbindDevice at index 0.
		return binding != null && fcc.unbindDevice(BindingSlot.WIRELESS_CONTROLLER_HUB, 0, binding.pos());
	}

	public static Optional<Terminal> fireControlTerminal(ServerLevel level, BlockPos computer) {
		thread(level);
		var fcc = computer(level, computer);
		if(fcc == null) return Optional.empty();
		var binding = fcc.getBinding(BindingSlot.WIRELESS_CONTROLLER_HUB);
		// A stored binding that does not refer to this level, or whose processor is gone, gives
		// empty.
		return binding == null || !binding.isSameTarget(level) ? Optional.empty()
				: terminal(level, binding.pos());
	}

	public static boolean mapFireControl(ServerLevel level, BlockPos computer, FireControlAction action, Chord chord) {
		thread(level);
		Objects.requireNonNull(action);
		Objects.requireNonNull(chord);
		var fcc = computer(level, computer);
		// Stores the chord as its joined channel string in the slot given by the action's index.
		return fcc != null && fcc.setRemoteKey(RemoteControllerCompat.Type.WIRELESS, action.index, chord.channel());
	}

	/** Empty means intentionally unassigned. */
	public static boolean clearFireControlMapping(ServerLevel level, BlockPos computer, FireControlAction action) {
		thread(level);
		Objects.requireNonNull(action);
		var fcc = computer(level, computer);
		// Writes an empty channel string, which fireControlMappings then leaves out of the map.
		return fcc != null && fcc.setRemoteKey(RemoteControllerCompat.Type.WIRELESS, action.index, "");
	}

	public static Map<FireControlAction, Chord> fireControlMappings(ServerLevel level, BlockPos computer) {
		thread(level);
		var fcc = computer(level, computer);
		if(fcc == null) return Map.of();
		var keys = fcc.getRemoteKeys(RemoteControllerCompat.Type.WIRELESS);
		var result = new EnumMap<FireControlAction, Chord>(FireControlAction.class);
		for(var action : FireControlAction.values()) {
			// Splits each stored string into channels. An empty result means unassigned and is
			// skipped, and an unknown channel makes Key.parse throw.
			var channels = ControllerInput.chordInputs(keys.get(action.index));
			if(channels.isEmpty()) continue;
			result.put(action, new Chord(channels.stream().map(Key::parse).toList()));
		}
		// The EnumMap is copied into an immutable map, so iteration order is not kept.
		return Map.copyOf(result);
	}

	public static boolean bindEngine(ServerLevel level, BlockPos turbine, BlockPos processor) {
		thread(level);
		// Chained conditions: a processor must exist, the turbine chunk must be loaded and hold a
		// gas turbine, and the result is whatever bindAdvancedHub reports.
		return terminal(level, processor).isPresent() && level.hasChunkAt(turbine)
				&& level.getBlockEntity(turbine) instanceof GasTurbineBlockEntity turbineBlock
				&& turbineBlock.bindAdvancedHub(BindingRef.capture(level, processor));
	}

	public static Optional<Terminal> engineTerminal(ServerLevel level, BlockPos turbine) {
		thread(level);
		// A turbine that is not in wireless terminal mode, or whose advanced hub is invalid,
		// reports no terminal even if a hub position is stored.
		return !level.hasChunkAt(turbine)
				|| !(level.getBlockEntity(turbine) instanceof GasTurbineBlockEntity turbineBlock)
				|| turbineBlock.getTerminalType() != RemoteControllerCompat.Type.WIRELESS
				|| !turbineBlock.hasValidAdvancedHub()
				? Optional.empty() : terminal(level, turbineBlock.getAdvancedHub().pos());
	}

	public static boolean unbindEngine(ServerLevel level, BlockPos turbine) {
		thread(level);
		if(!level.hasChunkAt(turbine) || !(level.getBlockEntity(turbine) instanceof GasTurbineBlockEntity turbineBlock)
				|| turbineBlock.getTerminalType() != RemoteControllerCompat.Type.WIRELESS) return false;
		// Once the turbine is in wireless mode this reports true whether or not a hub was bound.
		turbineBlock.unbindAdvancedHub();
		return true;
	}

	public static boolean mount(ServerPlayer player, InteractionHand hand, BlockPos lectern) {
		thread(player.serverLevel());
		// Spectators, unloaded lecterns and players out of the lectern's range are refused before
		// placeController is tried.
		if(player.isSpectator() || !player.serverLevel().hasChunkAt(lectern)
				|| !WirelessLecternControllerBlockEntity.playerInRange(player, player.level(), lectern)) return false;
		return WirelessLecternControllerBlock.placeController(player, hand, lectern, false);
	}

	public static Optional<ItemStack> lecternController(ServerLevel level, BlockPos lectern) {
		thread(level);
		var mounted = lectern(level, lectern);
		return mounted != null && isController(mounted.controller())
				? Optional.of(mounted.controller().copy()) : Optional.empty();
	}

	public static Optional<ItemStack> retrieve(ServerPlayer player, BlockPos lectern) {
		thread(player.serverLevel());
		var mounted = lectern(player.serverLevel(), lectern);
		// Needs a non-spectator who may build, a wireless lectern that holds a controller, and a
		// player in range.
		if(player.isSpectator() || !player.mayBuild() || mounted == null || !isController(mounted.controller())
				|| !WirelessLecternControllerBlockEntity.playerInRange(player, player.level(), lectern)) return Optional.empty();
		var controller = mounted.controller().copy();
		var previous = mounted.getBlockState();
		// The slot is cleared before the block is swapped back to a plain vanilla lectern with the
		// same facing.
		mounted.setController(ItemStack.EMPTY);
		if(!player.serverLevel().setBlockAndUpdate(lectern, Blocks.LECTERN.defaultBlockState()
				.setValue(LecternBlock.FACING, previous.getValue(WirelessLecternControllerBlock.FACING)))) {
			// If the block change fails, the copied controller is put back so the item is not
			// lost.
			mounted.setController(controller);
			return Optional.empty();
		}
		return Optional.of(controller);
	}

	public static boolean swapLectern(ServerPlayer player, InteractionHand hand, BlockPos lectern) {
		thread(player.serverLevel());
		var mounted = lectern(player.serverLevel(), lectern);
		var held = player.getItemInHand(hand);
		if(player.isSpectator() || !player.mayBuild() || mounted == null || !isController(held)
				|| !isController(mounted.controller())
				|| !WirelessLecternControllerBlockEntity.playerInRange(player, player.level(), lectern)) return false;
		var previous = mounted.controller().copy();
		// The held stack instance itself moves into the lectern, and the player receives a copy of
		// the previous controller.
		mounted.setController(held);
		player.setItemInHand(hand, previous);
		player.containerMenu.broadcastChanges();
		return true;
	}

	/** Starts an API control session with the controller in {@code hand}. */
	public static Optional<ControlHandle> startControl(ServerPlayer player, InteractionHand hand) {
		thread(player.serverLevel());
		// A null lectern tells ControllerSessions to use the controller in hand; the returned
		// token becomes the handle.
		return ControllerSessions.apiStart(player, hand, null).map(token -> new ControlHandle(player.getUUID(), token));
	}

	/** Starts an API control session with the controller mounted at {@code lectern}. */
	public static Optional<ControlHandle> startLecternControl(ServerPlayer player, BlockPos lectern) {
		thread(player.serverLevel());
		// The hand argument is fixed to MAIN_HAND here, since the controller is taken from the
		// lectern instead.
		return ControllerSessions.apiStart(player, InteractionHand.MAIN_HAND, lectern)
				.map(token -> new ControlHandle(player.getUUID(), token));
	}

	public static Optional<ControlState> controlState(ServerPlayer player) {
		thread(player.serverLevel());
		// Maps the internal session state into a snapshot. The terminal is checked again through
		// terminal(), so a removed processor shows up as empty.
		return ControllerSessions.apiState(player).map(state -> new ControlState(
				new ControlHandle(player.getUUID(), state.token()), state.controller(),
				Optional.ofNullable(state.lectern()),
				Optional.ofNullable(state.terminal()).flatMap(pos -> terminal(player.serverLevel(), pos)),
				keys(state.effective()), keys(state.held()), keys(state.outputs()), state.apiControlled()));
	}

	/** Sends {@code steps} discrete scroll impulses to the session. */
	public static boolean scroll(ServerPlayer player, ControlHandle handle, boolean up, int steps) {
		thread(player.serverLevel());
		Objects.requireNonNull(handle);
		// Steps outside 1..16 are a caller error and throw, while a handle of another player only
		// returns false.
		if(steps < 1 || steps > 16) throw new IllegalArgumentException("Scroll steps must be between 1 and 16");
		return handle.player().equals(player.getUUID())
				&& ControllerSessions.apiScroll(player, handle.token(), Key.scroll(up).channel(), steps);
	}

	/** Replaces the complete set of inputs held by the session. */
	public static boolean setInputs(ServerPlayer player, ControlHandle handle, Collection<Key> heldInputs) {
		thread(player.serverLevel());
		Objects.requireNonNull(handle);
		Objects.requireNonNull(heldInputs);
		if(!handle.player().equals(player.getUUID())) return false;
		// More entries than there are inputs cannot all be distinct, so such a collection is
		// rejected up front.
		if(heldInputs.size() > ControllerInput.ALL.size())
			throw new IllegalArgumentException("Too many controller inputs");
		var channels = new HashSet<String>();
		// Keys are reduced to channel strings in a set, so duplicates collapse. A null key throws
		// NullPointerException.
		for(var key : heldInputs) channels.add(Objects.requireNonNull(key).channel());
		return ControllerSessions.apiInput(player, handle.token(), channels);
	}

	/** Adds {@code key} to the session's held input set. */
	public static boolean press(ServerPlayer player, ControlHandle handle, Key key) {
		return changeInput(player, handle, key, true);
	}

	/** Removes {@code key} from the session's held input set. */
	public static boolean release(ServerPlayer player, ControlHandle handle, Key key) {
		return changeInput(player, handle, key, false);
	}

	/** Refreshes the session without changing its held input set. */
	public static boolean keepAlive(ServerPlayer player, ControlHandle handle) {
		// Re-sends the current held set unchanged. It fails when the session has gone, was started
		// under another handle, or is no longer under API control.
		var state = controlState(player).filter(value -> value.handle().equals(handle) && value.apiControlled());
		return state.isPresent() && setInputs(player, handle, state.get().heldInputs());
	}

	public static boolean stopControl(ServerPlayer player, ControlHandle handle) {
		thread(player.serverLevel());
		Objects.requireNonNull(handle);
		return handle.player().equals(player.getUUID()) && ControllerSessions.apiStop(player, handle.token());
	}

	public static boolean openConfiguration(ServerPlayer player, InteractionHand hand) {
		thread(player.serverLevel());
		return ControllerSessions.apiOpenConfiguration(player, hand);
	}

	/**
	 * Registers synthetic controller actions owned by a server-side device.
	 * {@link Registration#close()} unregisters them again.
	 */
	public static Registration registerActions(ResourceLocation id, ActionProvider provider) {
		Objects.requireNonNull(id);
		Objects.requireNonNull(provider);
		var adapter = new ControllerActionRegistry.Provider() {
			@Override public Set<String> channels(ServerLevel level, BlockPos owner) {
				var result = new HashSet<String>();
				for(var key : Objects.requireNonNull(provider.inputs(level, owner))) result.add(key.channel());
				return result;
			}

			@Override public void input(ServerLevel level, BlockPos owner, String channel, boolean pressed) {
				provider.input(level, owner, Key.parse(channel), pressed);
			}
		};
		if(PROVIDERS.putIfAbsent(id, adapter) != null)
			throw new IllegalArgumentException("Controller provider already registered: " + id);
		ControllerActionRegistry.register(adapter);
		return new Registration() {
			@Override public ResourceLocation id() {return id;}
			@Override public void close() {
				// Closing with no running server is allowed from any thread; with a server running
				// it must be the server thread.
				var server = ServerLifecycleHooks.getCurrentServer();
				if(server != null && !server.isSameThread())
					throw new IllegalStateException("Close a controller registration on the server thread");
				// Removes only when the id still maps to this adapter, so a second close, or a
				// close after the id was registered again, leaves the registry alone.
				if(PROVIDERS.remove(id, adapter)) ControllerActionRegistry.unregister(adapter);
			}
		};
	}

	/**
	 * Read-modify-write of the full held set: for example, with {A} held, pressing B sends {A, B}
	 * and releasing A then sends {B}. Pressing a key that is already held re-sends the same set.
	 */
	private static boolean changeInput(ServerPlayer player, ControlHandle handle, Key key, boolean held) {
		Objects.requireNonNull(key);
		var state = controlState(player).filter(value -> value.handle().equals(handle) && value.apiControlled());
		if(state.isEmpty()) return false;
		var keys = new HashSet<>(state.get().heldInputs());
		if(held) keys.add(key);
		else keys.remove(key);
		return setInputs(player, handle, keys);
	}

	/**
	 * Each channel is parsed strictly, so one unknown channel makes the whole conversion throw.
	 */
	private static Set<Key> keys(Collection<String> channels) {
		var result = new HashSet<Key>();
		for(var channel : channels) result.add(Key.parse(channel));
		return Set.copyOf(result);
	}

	private static void requireController(ItemStack stack) {
		if(!isController(stack))
			throw new IllegalArgumentException("Expected a create_fire_control wireless controller");
	}

	private static void thread(ServerLevel level) {
		Objects.requireNonNull(level);
		// Compares against the level's own server thread; any other thread gets
		// IllegalStateException.
		if(!level.getServer().isSameThread()) throw new IllegalStateException("Call the controller API on the server thread");
	}

	private static WirelessLecternControllerBlockEntity lectern(ServerLevel level, BlockPos pos) {
		// Null for unloaded chunks or other block entities; callers turn that into false or empty.
		return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof WirelessLecternControllerBlockEntity be
				? be : null;
	}

	private static StabilizerControllerBlockEntity computer(ServerLevel level, BlockPos pos) {
		return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity be
				? be : null;
	}

	private RemoteControllerApi() {}
}
