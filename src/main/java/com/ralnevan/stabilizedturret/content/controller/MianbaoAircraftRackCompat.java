/*
 * Lets a stabilizer controller read and fire the multi-slot missile racks of the Mianbaos mod,
 * whose methods are found by reflection and cached per class. read builds an immutable Loadout
 * snapshot of a rack's slots. weaponAt, weaponsAt and ammoCount answer from that snapshot and fall
 * back to MianbaoAircraftCompat when the block is not a mixed rack or the snapshot cannot be read.
 * fireOne stores a Launch in a thread-local for the length of the native fire or launch call, so
 * missile hooks that run while the entity spawns (currentLaunch, flightModelOffset,
 * alignLaunchOrigin) can tie the new missile to its controller, slot and layout.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat.WeaponType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Mixed Mianbaos racks: stacked and air-to-air racks with several source
/// slots. Each shot goes through Mianbaos' own fire/launch methods; this layer
/// only chooses the slot and provides the launch origin for that slot.
public final class MianbaoAircraftRackCompat {
    /**
     * Slot count per rack block id; it doubles as the test isMixedRack uses, so read's lookup only
     * runs for ids present here.
     */
    private static final Map<ResourceLocation, Integer> RACK_CAPACITIES = Map.of(
            id("stacked_double_rack"), 2,
            id("stacked_triple_rack"), 3,
            id("dual_air_to_air_rack"), 2,
            id("quad_air_to_air_rack"), 4);
    /**
     * Passed as the last argument of the native point call for air-to-air weapons only; other
     * weapon types pass null.
     */
    private static final Vec3 AIR_TO_AIR_MOTOR = new Vec3(0.0, 0.0, -2.5);
    /**
     * Persistent-data keys that currentLaunch checks on a missile: the slot must equal the launch
     * slot and the source, if present, must equal the rack position packed with asLong.
     */
    private static final String RACK_SLOT_TAG = "MianbaoQuadRackSlot";
    private static final String RACK_SOURCE_TAG = "MianbaoQuadRackSource";

    /**
     * One slot's resolved weapon type, its missile entity id and the native layout object for that
     * slot index.
     */
    private record Round(WeaponType type, ResourceLocation entity, Object layout) {}

    /**
     * A copied stack plus its Round, which is null for an empty slot or a stack no weapon type
     * maps to.
     */
    private record Slot(net.minecraft.world.item.ItemStack stack, @Nullable Round round) {
        @Nullable public Round round() {
            return round;
        }
    }

    /**
     * Reflective handles bound once per rack class; round turns one slot's stack into a Round, or
     * null when the stack is empty, the native type lookup returns null, or the entity id has no
     * WeaponType.
     */
    private record Access(Method nextSlot, Method missile, Method fire, Method launch,
                          Method sync, Method roundType, Method layouts, Method entity, Method point) {
        @Nullable
        Round round(BlockEntity rack, net.minecraft.world.item.ItemStack stack, int slot)
                throws ReflectiveOperationException {
            if (stack.isEmpty()) return null;
            // The type method may take (rack, stack) or just (stack); ACCESS picks whichever
            // exists, and the parameter count tells which argument list to pass.
            Object nativeRound = roundType.getParameterCount() == 2
                    ? roundType.invoke(null, rack, stack) : roundType.invoke(null, stack);
            if (nativeRound == null) return null;
            // The native round exposes one layout per slot index; an index past its array throws,
            // which read catches and turns into null.
            Object layout = ((Object[]) layouts.invoke(nativeRound))[slot];
            ResourceLocation id = id((String) entity.invoke(layout));
            WeaponType type = MianbaoAircraftCompat.weaponForEntityId(id);
            return type == null ? null : new Round(type, id, layout);
        }
    }

    /// Access is bound to each loaded Mianbaos type on first use. The offset and
    /// layout calls therefore use that mod's own geometry rather than a
    /// duplicate implementation in this compat class.
    private record LaunchGeometry(Method forEntity, Method visualOffset) {}

    /**
     * Cached per missile class; a missing geometry class or method caches an empty Optional, so
     * the lookup is not repeated for that class.
     */
    private static final ClassValue<Optional<LaunchGeometry>> LAUNCH_GEOMETRY = new ClassValue<>() {
        @Override protected Optional<LaunchGeometry> computeValue(Class<?> type) {
            try {
                Class<?> geometry = Class.forName("net.mcreator.myfirstmod.util.RackLaunchGeometry",
                        false, type.getClassLoader());
                Method forEntity = geometry.getMethod("forEntity", Entity.class);
                return Optional.of(new LaunchGeometry(forEntity,
                        geometry.getMethod("visualOffset", forEntity.getReturnType(), Vec3.class)));
            } catch (ReflectiveOperationException | LinkageError ignored) {}
            return Optional.empty();
        }
    };

    /**
     * Cached per rack block-entity class and resolved through that class's own loader. The native
     * rack type is taken from where fire is declared, so a subclass still matches the support
     * signatures. Any missing class or method caches empty, and read then returns null for every
     * rack of that class.
     */
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override protected Optional<Access> computeValue(Class<?> type) {
            try {
                ClassLoader loader = type.getClassLoader();
                Class<?> support = Class.forName(
                        "net.mcreator.myfirstmod.util.QuadAirToAirRackSupport", true, loader);
                Class<?> geometry = Class.forName(
                        "net.mcreator.myfirstmod.util.RackLaunchGeometry", true, loader);
                Class<?> layout = Class.forName(
                        "net.mcreator.myfirstmod.util.RackLaunchGeometry$Layout", true, loader);
                Method fire = type.getMethod("fire");
                Class<?> nativeRack = fire.getDeclaringClass();
                Method roundType;
                try {
                    roundType = support.getMethod("type", nativeRack, net.minecraft.world.item.ItemStack.class);
                } catch (NoSuchMethodException ignored) {
                    roundType = support.getMethod("type", net.minecraft.world.item.ItemStack.class);
                }
                // sync is looked up as declared on the native rack, not as public, so it has to be
                // made accessible before fireOne can call it.
                Method sync = nativeRack.getDeclaredMethod("sync");
                sync.setAccessible(true);
                return Optional.of(new Access(
                        type.getMethod("nextSlot"), type.getMethod("missile", int.class), fire,
                        support.getMethod("launch", nativeRack, int.class, net.minecraft.world.item.ItemStack.class),
                        sync,
                        roundType,
                        roundType.getReturnType().getMethod("slots"), layout.getMethod("entity"),
                        geometry.getMethod("point", Level.class, layout, BlockState.class, BlockPos.class, Vec3.class)));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return Optional.empty();
            }
        }
    };

    /**
     * Immutable view of one rack; next is the native next-slot index, or -1 when the rack is
     * empty.
     */
    private record Loadout(Access access, List<Slot> slots, int next) {
        @Nullable Round nextRound() { return next < 0 ? null : slots.get(next).round(); }
        int ammo(WeaponType expected) {
            int count = 0;
            for (Slot slot : slots) {
                Round round = slot.round();
                if (round != null && round.type() == expected) count++;
            }
            return count;
        }
        /**
         * Scans downward from next, so it returns the highest matching slot at or below next.
         * Example: rounds [air-to-air, air-to-ground, air-to-air] with next 2, asking for
         * air-to-ground, returns 1. Because read requires next to be the highest loaded slot, no
         * loaded slot lies above it.
         */
        int slot(WeaponType expected) {
            for (int i = next; i >= 0; i--) {
                Round round = slots.get(i).round();
                if (round != null && round.type() == expected) return i;
            }
            return -1;
        }
    }

    /**
     * Context for one fire call: the originating controller and binding, the expected entity id,
     * the slot, its local muzzle point and its native layout.
     */
    record Launch(StabilizerControllerBlockEntity controller, BindingRef rack,
                  ResourceLocation entity, int slot, Vec3 localMuzzle, Object layout) {}
    /**
     * Set only inside fireOne's try block and removed in its finally, so it is non-null only while
     * a launch is running on this thread.
     */
    private static final ThreadLocal<Launch> LAUNCH = new ThreadLocal<>();

    public static boolean isMixedRack(BlockState state) {
        return isMixedRackId(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    static boolean isMixedRackId(@Nullable ResourceLocation id) {
        return id != null && RACK_CAPACITIES.containsKey(id);
    }

    /**
     * Gives the weapon in the rack's next slot; it falls back to the aircraft compat when the
     * block is not a mixed rack, the loadout is unreadable, or the next slot holds no recognized
     * round.
     */
    @Nullable public static WeaponType weaponAt(Level level, BindingRef ref) {
        BlockEntity rack = resolveMixed(level, ref);
        if (rack == null) return MianbaoAircraftCompat.weaponAt(level, ref);
        Loadout loadout = read(rack);
        Round round = loadout == null ? null : loadout.nextRound();
        return round == null ? MianbaoAircraftCompat.weaponAt(level, ref) : round.type();
    }

    /**
     * Union of every recognized slot's weapon, plus the native answer when the next slot gives no
     * weapon.
     */
    public static EnumSet<WeaponType> weaponsAt(Level level, BindingRef ref) {
        EnumSet<WeaponType> result = EnumSet.noneOf(WeaponType.class);
        BlockEntity rack = resolveMixed(level, ref);
        Loadout loadout = rack == null ? null : read(rack);
        if (loadout == null || loadout.nextRound() == null) {
            WeaponType nativeType = MianbaoAircraftCompat.weaponAt(level, ref);
            if (nativeType != null) result.add(nativeType);
        }
        if (loadout != null) {
            for (Slot slot : loadout.slots()) {
                if (slot.round() != null) result.add(slot.round().type());
            }
        }
        return result;
    }

    public static int ammoCount(Level level, BindingRef ref, WeaponType expected) {
        BlockEntity rack = resolveMixed(level, ref);
        // Bombs are always counted and fired by the aircraft compat, even on a mixed rack.
        if (rack == null || MianbaoBombCompat.isBomb(expected)) {
            return MianbaoAircraftCompat.ammoCount(level, ref, expected);
        }
        Loadout loadout = read(rack);
        // An unreadable loadout counts as zero rounds, not as a fallback.
        return loadout == null ? 0 : loadout.ammo(expected);
    }

    public static boolean fireOne(StabilizerControllerBlockEntity controller,
                                  BindingRef ref, WeaponType expected) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide()) return false;
        BlockEntity rack = resolveMixed(level, ref);
        if (rack == null || MianbaoBombCompat.isBomb(expected)) {
            return MianbaoAircraftCompat.fireOne(level, ref, expected);
        }
        // Refuses a nested fire while a launch is already active on this thread, a weapon the
        // controller has not selected, or one whose guidance is not ready.
        if (LAUNCH.get() != null
                || controller.getSelectedAircraftWeapon() != expected
                || !controller.isAircraftWeaponGuidanceReady(expected)) return false;

        Loadout before = read(rack);
        int selected = before == null ? -1 : before.slot(expected);
        if (selected < 0) return false;
        Slot shot = before.slots().get(selected);
        Round round = shot.round();
        try (FireControlMissileCommandGuard.Scope ignored =
                     FireControlMissileCommandGuard.enter(ref)) {
            Access access = before.access();
            // The muzzle point is computed from the slot's layout before firing so missile hooks
            // can read it from the Launch during spawn.
            Vec3 motorOverride = MianbaoAircraftCompat.isAirToAir(expected) ? AIR_TO_AIR_MOTOR : null;
            Vec3 localMuzzle = (Vec3) access.point().invoke(null, rack.getLevel(), round.layout(),
                    rack.getBlockState(), rack.getBlockPos(), motorOverride);
            // Must be set before the native call, because the missile is created inside it and its
            // hooks query currentLaunch.
            LAUNCH.set(new Launch(controller, ref, round.entity(), selected, localMuzzle, round.layout()));
            // The native next slot goes through the rack's own fire method; any other slot goes
            // through the support class's per-slot launch.
            if (selected == before.next()) {
                if (!Boolean.TRUE.equals(access.fire().invoke(rack))) return false;
            } else {
                // The tag saved before the launch gets its item list replaced by the earlier
                // stacks with only the selected slot emptied, then is loaded back and synced. The
                // rack therefore ends in its pre-launch state minus the fired round.
                CompoundTag saved = rack.saveWithoutMetadata(level.registryAccess());
                if (!Boolean.TRUE.equals(access.launch().invoke(null, rack, selected, shot.stack()))) {
                    return false;
                }
                NonNullList<net.minecraft.world.item.ItemStack> remaining =
                        NonNullList.withSize(before.slots().size(), net.minecraft.world.item.ItemStack.EMPTY);
                for (int i = 0; i < remaining.size(); i++) {
                    if (i != selected) remaining.set(i, before.slots().get(i).stack());
                }
                ContainerHelper.saveAllItems(saved, remaining, level.registryAccess());
                rack.loadWithComponents(saved, level.registryAccess());
                access.sync().invoke(rack);
            }
            // Confirms the shot: the selected slot must now be empty and every other slot must
            // match its earlier stack, otherwise the call reports failure.
            Loadout after = read(rack);
            if (after == null || !after.slots().get(selected).stack().isEmpty()) return false;
            for (int i = 0; i < before.slots().size(); i++) {
                if (i != selected && !net.minecraft.world.item.ItemStack.matches(
                        before.slots().get(i).stack(), after.slots().get(i).stack())) {
                    StabilizedTurret.LOGGER.error(
                            "Mixed aircraft rack changed an unselected slot at {}", ref.pos());
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            StabilizedTurret.LOGGER.error("Unable to fire mixed aircraft rack at {}", ref.pos(), error);
            return false;
        } finally {
            LAUNCH.remove();
        }
    }

    /// Returns the fire command currently running only for the exact source
    /// rack/slot/entity assigned to this missile. Passing a different slot's
    /// entity, or a missile from another rack entry, yields null.
    @Nullable
    static Launch currentLaunch(Entity missile) {
        // The slot tag is required, while the source tag is optional: a missile without it matches
        // any rack as long as its entity type and slot agree.
        Launch launch = LAUNCH.get();
        CompoundTag data = missile.getPersistentData();
        return launch != null
                && launch.entity().equals(BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType()))
                && data.contains(RACK_SLOT_TAG, net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                && data.getInt(RACK_SLOT_TAG) == launch.slot()
                && (!data.contains(RACK_SOURCE_TAG, net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                || data.getLong(RACK_SOURCE_TAG) == launch.rack().pos().asLong()) ? launch : null;
    }

    /// True when a missile launched from a rack slot has already had the
    /// carrier's motion applied to it.
    static boolean hasInheritedRackMotion(Entity missile) {
        // A missing motion flag reads as false, and a missile without a rack slot tag never
        // counts, whatever its flag.
        CompoundTag data = missile.getPersistentData();
        return data.contains(RACK_SLOT_TAG, net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                && data.getBoolean("MianbaoCarrierMotionApplied");
    }

    /**
     * True only when all three rack-center coordinates are stored as numbers and no far-release
     * compound is present.
     */
    static boolean usesImmediateRackRelease(Entity missile) {
        CompoundTag data = missile.getPersistentData();
        return data.contains("MianbaoRackCenterX", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                && data.contains("MianbaoRackCenterY", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                && data.contains("MianbaoRackCenterZ", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                && !data.contains("MianbaoFarRackRelease", net.minecraft.nbt.Tag.TAG_COMPOUND);
    }

    /**
     * Runs only on the spawn tick. It moves the missile so its offset model sits on the stored
     * rack center; for example, center (10, 64, 5) with offset (0, 0, 1.5) gives origin (10, 64,
     * 3.5).
     */
    static void alignLaunchOrigin(Entity missile, Vec3 renderDirection) {
        if (missile.tickCount != 0 || !usesImmediateRackRelease(missile)) return;
        CompoundTag data = missile.getPersistentData();
        @Nullable Vec3 offset = flightModelOffset(missile, renderDirection);
        if (offset == null) return;
        Vec3 origin = new Vec3(
                data.getDouble("MianbaoRackCenterX"),
                data.getDouble("MianbaoRackCenterY"),
                data.getDouble("MianbaoRackCenterZ"))
                .subtract(offset);
        if (MianbaoMissileCompat.setWorldPosition(missile, origin)) {
            // Copies the new position into the previous-tick position so interpolation does not
            // draw the missile moving from where it spawned.
            missile.setOldPosAndRot();
        }
    }

    /// Offset of the missile's rail position for the given heading, taken from
    /// Mianbaos' rack geometry; null when that geometry is unavailable.
    @Nullable
    static Vec3 flightModelOffset(Entity missile, Vec3 heading) {
        // While a launch is running, the Launch's layout for the fired slot is used; otherwise the
        // native geometry derives a layout from the entity itself.
        LaunchGeometry geometry = LAUNCH_GEOMETRY.get(missile.getClass()).orElse(null);
        if (geometry == null) return null;
        try {
            Launch launch = currentLaunch(missile);
            Object layout = launch == null
                    ? geometry.forEntity().invoke(null, missile) : launch.layout();
            if (layout == null) return null;
            // Scale the rack-space offset by the missile's rack scale.
            return ((Vec3) geometry.visualOffset().invoke(null, layout, heading))
                    .scale(MianbaoRackScale.get(missile));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Null for a null level or binding, an unresolvable binding, or a block that is not a listed
     * mixed rack.
     */
    @Nullable private static BlockEntity resolveMixed(Level level, BindingRef ref) {
        if (level == null || ref == null) return null;
        BlockEntity rack = ref.resolve(level);
        return rack == null || !isMixedRack(rack.getBlockState()) ? null : rack;
    }

    /**
     * Null whenever access is unavailable, the native next index is outside -1 to size-1, a slot
     * call does not return an ItemStack, or any reflective or runtime error occurs; callers then
     * fall back or report zero.
     */
    @Nullable private static Loadout read(BlockEntity rack) {
        Access access = ACCESS.get(rack.getClass()).orElse(null);
        if (access == null) return null;
        try {
            int size = RACK_CAPACITIES.get(BuiltInRegistries.BLOCK.getKey(rack.getBlockState().getBlock()));
            int next = (int) access.nextSlot().invoke(rack);
            if (next < -1 || next >= size) return null;
            List<Slot> slots = new ArrayList<>(size);
            int highest = -1;
            for (int i = 0; i < size; i++) {
                Object value = access.missile().invoke(rack, i);
                if (!(value instanceof net.minecraft.world.item.ItemStack stack)) return null;
                // Stacks are copied so the before snapshot in fireOne is not changed by the launch
                // that follows.
                slots.add(new Slot(stack.copy(), access.round(rack, stack, i)));
                if (!stack.isEmpty()) highest = i;
            }
            // The native next slot must be the highest non-empty slot, or -1 for an empty rack;
            // for example, a four-slot rack loaded in slots 0 and 1 needs next equal to 1.
            return highest == next ? new Loadout(access, List.copyOf(slots), next) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Every rack id here lives in the rack mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
    }

    private MianbaoAircraftRackCompat() {}
}
