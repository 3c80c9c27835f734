/*
 * Carries this mod's block-entity links through a blueprint save and a later placement. On save,
 * each mapper rewrites links stored as absolute positions into a portable pair of blueprint
 * sub-level id and local position under a separate key, and strips the absolute key. Links whose
 * target the save context cannot place inside the blueprint are dropped. On placement,
 * beforeLoadBlockEntity maps each pair back through the place context, adds the placed sub-level
 * UUID when there is one, and writes the absolute form back before the block entity reads its tag.
 * UUID identities for custom bearings, wireless processors and lectern controllers are swapped for
 * mapped UUIDs, and one event suspends and restores bearing no-contact pairs around each save.
 */
package com.ralnevan.stabilizedturret.compat.schematic;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.loader.CannonAutoLoader;
import com.ralnevan.stabilizedturret.content.remote.ControllerWireBridge;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Registers Fire Control mappers and Simulated bearing compatibility with Sable Schematic API. */
public final class FireControlBlueprintCompat {
    /**
     * Set only after every registration below has run, so a throw partway through leaves it false
     * and a later call starts again from the first mapper.
     */
    private static boolean registered;

    /** Installs all mappers and events once; later calls do nothing. */
    public static void register() {
        // Repeat calls return here, so no mapper or event is registered twice.
        if (registered) return;
        // The controller mapper rewrites single-slot bindings, launcher and bearing lists, and
        // bearing settings.
        SableBlueprintMapperRegistry.register(ModBlockEntities.STABILIZER_CONTROLLER.get(), new ControllerMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.CONNECTED_DISPLAY.get(), new DisplayMapper());
        // Three loader types each get their own LoaderMapper instance; its save leaves the tag
        // untouched unless the block entity is a CannonAutoLoader.
        SableBlueprintMapperRegistry.register(ModBlockEntities.MZ_LOADER.get(), new LoaderMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.TYPE_10_LOADER.get(), new LoaderMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.AZ_LOADER.get(), new LoaderMapper());
        // Three engine types share TurbineMapper, whose save returns the original tag unless the
        // block entity is a GasTurbineBlockEntity.
        SableBlueprintMapperRegistry.register(ModBlockEntities.GAS_TURBINE.get(), new TurbineMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.ZTZ99A_DIESEL_ENGINE.get(), new TurbineMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.TIGER_I_ENGINE.get(), new TurbineMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.WIRELESS_SIGNAL_PROCESSOR.get(), new ProcessorMapper());
        SableBlueprintMapperRegistry.register(ModBlockEntities.WIRELESS_LECTERN_CONTROLLER.get(), new LecternMapper());
        // Events run once per session rather than per block: one rewires controller connections
        // and the other manages bearing no-contact pairs.
        SableBlueprintEventRegistry.register(new ControllerConnectionBlueprintEvent());
        SableBlueprintEventRegistry.register(new PlacementStabilityEvent());
        // Simulated owns the swivel bearing type; wrap its existing mapper when the type is registered.
        ResourceLocation swivel = ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing");
        // When the swivel bearing type is not in the registry, nothing is wrapped and the lookup
        // returns an empty Optional.
        BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(swivel).ifPresent(type -> {
            // The wrapper accepts a null previous mapper and then falls back to copying the tag
            // itself.
            SableBlueprintBlockMapper previous = SableBlueprintMapperRegistry.get(type);
            // The wrapper is registered for the same type and keeps the earlier mapper as its
            // delegate, so that mapper's work still runs first.
            SableBlueprintMapperRegistry.register(type, new SwivelBearingMapper(previous));
        });
        registered = true;
    }

    /** Wraps the existing swivel bearing mapper and strips the assembly pivot fields. */
    private static final class SwivelBearingMapper implements SableBlueprintBlockMapper {
        /**
         * These three keys may sit at the top level of the tag or inside its NeoForgeData
         * compound, and both places are cleared.
         */
        private static final String PIVOT_X = "CreateFireControlAssemblyPivotX";
        private static final String PIVOT_Y = "CreateFireControlAssemblyPivotY";
        private static final String PIVOT_Z = "CreateFireControlAssemblyPivotZ";
        /**
         * May be null; every method checks it before calling through.
         */
        private final SableBlueprintBlockMapper delegate;

        private SwivelBearingMapper(SableBlueprintBlockMapper delegate) { this.delegate = delegate; }

        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Without a delegate, a copy is taken so the caller's tag is never edited.
            CompoundTag tag = delegate == null ? original.copy() : delegate.save(context, original);
            // The delegate's result is copied again because it may be the original tag itself or
            // null, and removing keys from it would otherwise change the caller's data.
            if (tag == null) tag = original.copy(); else tag = tag.copy();
            // Removing the pivot keys here keeps them out of the blueprint whatever the delegate
            // returned.
            removePivotData(tag);
            return tag;
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // The delegate runs first, so pivot keys it leaves in the tag are still removed before
            // the block entity loads.
            if (delegate != null) delegate.beforeLoadBlockEntity(context, tag);
            removePivotData(tag);
        }

        @Override
        public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity target, CompoundTag tag) {
            // Only forwards; the pivot keys were already removed in beforeLoadBlockEntity.
            if (delegate != null) delegate.afterLoadBlockEntity(context, target, tag);
        }

        /**
         * Clears both the top level and the nested NeoForgeData compound; type id 10 is the NBT
         * compound type, so a NeoForgeData entry of another type is left alone.
         */
        private static void removePivotData(CompoundTag tag) {
            removePivotFields(tag);
            if (tag.contains("NeoForgeData", 10)) removePivotFields(tag.getCompound("NeoForgeData"));
        }

        /**
         * CompoundTag.remove is a no-op for absent keys, so this holds for tags with none, some or
         * all three pivot keys.
         */
        private static void removePivotFields(CompoundTag tag) {
            tag.remove(PIVOT_X);
            tag.remove(PIVOT_Y);
            tag.remove(PIVOT_Z);
        }
    }

    /** Maps controller bindings and wireless receivers inside copied or moving sub-levels. */
    private static final class ControllerMapper implements SableBlueprintBlockMapper {
        /**
         * Combined with a slot name to form the blueprint key of that single-slot binding, for
         * example the prefix followed by the slot name.
         */
        private static final String PORTABLE_PREFIX = "stabilized_turret:portable_binding_";
        /**
         * Each list binding has a world key that the controller reads and a namespaced portable
         * key that only lives inside the blueprint; save moves data from the first to the second
         * and load moves it back.
         */
        private static final String MISSILE_BINDINGS = "MissileLauncherBindings";
        private static final String CANNON_BINDINGS = "CannonMountBindings";
        private static final String PORTABLE_CANNON_BINDINGS = "stabilized_turret:portable_cannon_mounts";
        private static final String PORTABLE_MISSILE_BINDINGS = "stabilized_turret:portable_missile_launchers";
        private static final String AA_MISSILE_BINDINGS = "AaMissileLauncherBindings";
        private static final String PORTABLE_AA_MISSILE_BINDINGS = "stabilized_turret:portable_aa_missile_launchers";
        private static final String AIRCRAFT_RACK_BINDINGS = "AircraftMissileRackBindings";
        private static final String PORTABLE_AIRCRAFT_RACK_BINDINGS = "stabilized_turret:portable_aircraft_missile_racks";
        private static final String COUNTERMEASURE_BINDINGS = "CountermeasureLauncherBindings";
        private static final String PORTABLE_COUNTERMEASURE_BINDINGS = "stabilized_turret:portable_countermeasure_launchers";
        private static final String YAW_BEARING_BINDINGS = "YawBearingBindings";
        private static final String PITCH_BEARING_BINDINGS = "PitchBearingBindings";
        private static final String PORTABLE_YAW_BEARING_BINDINGS = "stabilized_turret:portable_yaw_bearings";
        private static final String PORTABLE_PITCH_BEARING_BINDINGS = "stabilized_turret:portable_pitch_bearings";
        private static final String REMOTE_WEAPON_STATION_BINDINGS = "RemoteWeaponStationBindings";
        private static final String PORTABLE_REMOTE_WEAPON_STATION_BINDINGS = "stabilized_turret:portable_remote_weapon_stations";
        private static final String CANNON_TURRET_POD_BINDINGS = "CannonTurretPodBindings";
        private static final String PORTABLE_CANNON_TURRET_POD_BINDINGS = "stabilized_turret:portable_cannon_turret_pods";
        private static final String IFF_TRANSPONDER_BINDINGS = "IffTransponderBindings";
        private static final String PORTABLE_IFF_TRANSPONDER_BINDINGS = "stabilized_turret:portable_iff_transponders";

        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Any other block entity under this type gets its original tag back unchanged and
            // uncopied.
            if (!(context.blockEntity() instanceof StabilizerControllerBlockEntity controller)) return original;
            // All edits go to this copy so the live block entity's data is not touched.
            CompoundTag copy = original.copy();
            // Walks the single-slot bindings; each one ends with at most its portable key set and
            // never with its absolute key.
            for (BindingSlot slot : BindingSlot.values()) {
                // These ten slots are skipped here because they are written as lists further down;
                // yaw and pitch also have their own load step.
                if (slot == BindingSlot.MISSILE_LAUNCHER
                        || slot == BindingSlot.AA_MISSILE_LAUNCHER
                        || slot == BindingSlot.AIRCRAFT_MISSILE_RACK
                        || slot == BindingSlot.COUNTERMEASURE_LAUNCHER
                        || slot == BindingSlot.CANNON_MOUNT
                        || slot == BindingSlot.REMOTE_WEAPON_STATION
                        || slot == BindingSlot.CANNON_TURRET_POD
                        || slot == BindingSlot.IFF_TRANSPONDER
                        || slot == BindingSlot.YAW
                        || slot == BindingSlot.PITCH) continue;
                // The world key holds the absolute binding, and the portable key holds the
                // blueprint-relative one.
                String key = "Binding_" + slot.name();
                String portableKey = PORTABLE_PREFIX + slot.name();
                BindingRef binding = controller.getBinding(slot);
                // Cleared up front so a stale portable entry from the source tag cannot outlive a
                // binding that is now null or unmapped.
                copy.remove(portableKey);
                // An unbound slot leaves neither key in the blueprint.
                if (binding == null) {
                    copy.remove(key);
                    continue;
                }
                // The live binding position is turned into a blueprint ref; when the context
                // returns empty, the target is not part of the blueprint and the binding is
                // dropped.
                Optional<BlueprintBlockRef> mapped = context.blockRef(binding.pos());
                if (mapped.isEmpty()) {
                    copy.remove(key);
                    continue;
                }
                BlueprintBlockRef ref = mapped.get();
                // The portable entry starts with only SubLevelId and LocalPos.
                CompoundTag portable = writeBlockRef(ref);
                // Extra fields are added only when the source tag carried the world key; a live
                // binding without that key is saved as a bare position pair.
                if (copy.contains(key)) {
                    CompoundTag tag = binding.save();
                    // The wireless processor UUID travels with the binding so load can remap it
                    // for the placed copy.
                    copyProcessorIdentity(tag, portable);
                    if (tag.contains("Block")) portable.putString("Block", tag.getString("Block"));
                    portable.putBoolean("HasBlockEntity", tag.getBoolean("HasBlockEntity"));
                }
                copy.put(portableKey, portable);
                // The absolute key always goes, so no world position is left in the blueprint for
                // this slot.
                copy.remove(key);
            }
            // Missile launchers are handled inline; unlike savePortableLauncherList, this looks
            // targets up through context.blockRef directly and copies no custom bearing identity.
            copy.remove(MISSILE_BINDINGS);
            // The single-slot missile key is removed as well, so only the list form reaches the
            // blueprint.
            copy.remove("Binding_" + BindingSlot.MISSILE_LAUNCHER.name());
            copy.remove(PORTABLE_MISSILE_BINDINGS);
            ListTag launchers = new ListTag();
            for (BindingRef binding : controller.getMissileLaunchers()) {
                Optional<BlueprintBlockRef> mapped = context.blockRef(binding.pos());
                if (mapped.isEmpty()) continue;
                BlueprintBlockRef ref = mapped.get();
                CompoundTag portable = writeBlockRef(ref);
                CompoundTag tag = binding.save();
                if (tag.contains("Block")) portable.putString("Block", tag.getString("Block"));
                portable.putBoolean("HasBlockEntity", tag.getBoolean("HasBlockEntity"));
                launchers.add(portable);
            }
            // An empty result writes no key, so load finds no list and restores nothing.
            if (!launchers.isEmpty()) copy.put(PORTABLE_MISSILE_BINDINGS, launchers);
            // Each helper call clears both keys of its pair before writing, so only the targets
            // that map survive.
            savePortableLauncherList(context, copy, CANNON_BINDINGS, PORTABLE_CANNON_BINDINGS, controller.getCannonMountBindings());
            savePortableLauncherList(context, copy, YAW_BEARING_BINDINGS, PORTABLE_YAW_BEARING_BINDINGS, controller.getYawBearingBindings());
            savePortableLauncherList(context, copy, PITCH_BEARING_BINDINGS, PORTABLE_PITCH_BEARING_BINDINGS, controller.getPitchBearingBindings());
            // Bearing settings are saved with the same target mapping as the bearing lists,
            // through the shared codec.
            savePortableBearingSettings(context, copy);
            savePortableLauncherList(context, copy, AA_MISSILE_BINDINGS, PORTABLE_AA_MISSILE_BINDINGS, controller.getAaMissileLaunchers());
            savePortableLauncherList(context, copy, AIRCRAFT_RACK_BINDINGS, PORTABLE_AIRCRAFT_RACK_BINDINGS, controller.getAircraftMissileRacks());
            // Countermeasure launchers are saved as a list, so any single-slot key for them is
            // removed.
            copy.remove("Binding_" + BindingSlot.COUNTERMEASURE_LAUNCHER.name());
            savePortableLauncherList(context, copy, COUNTERMEASURE_BINDINGS, PORTABLE_COUNTERMEASURE_BINDINGS, controller.getCountermeasureLaunchers());
            savePortableLauncherList(context, copy, REMOTE_WEAPON_STATION_BINDINGS, PORTABLE_REMOTE_WEAPON_STATION_BINDINGS, controller.getRemoteWeaponStations());
            savePortableLauncherList(context, copy, CANNON_TURRET_POD_BINDINGS, PORTABLE_CANNON_TURRET_POD_BINDINGS, controller.getCannonTurretPods());
            savePortableLauncherList(context, copy, IFF_TRANSPONDER_BINDINGS, PORTABLE_IFF_TRANSPONDER_BINDINGS, controller.getIffTransponderBindings());
            // The returned copy holds only portable forms for every binding handled above.
            return copy;
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // Yaw and pitch are skipped in the loop below, so their single-compound portable form
            // is converted here, before the list forms are loaded.
            loadLegacyBearingBinding(context, tag, BindingSlot.YAW, PORTABLE_YAW_BEARING_BINDINGS);
            loadLegacyBearingBinding(context, tag, BindingSlot.PITCH, PORTABLE_PITCH_BEARING_BINDINGS);
            // Mirrors the save loop over the same set of single-slot bindings.
            for (BindingSlot slot : BindingSlot.values()) {
                if (slot == BindingSlot.MISSILE_LAUNCHER
                        || slot == BindingSlot.AA_MISSILE_LAUNCHER
                        || slot == BindingSlot.AIRCRAFT_MISSILE_RACK
                        || slot == BindingSlot.COUNTERMEASURE_LAUNCHER
                        || slot == BindingSlot.CANNON_MOUNT
                        || slot == BindingSlot.REMOTE_WEAPON_STATION
                        || slot == BindingSlot.CANNON_TURRET_POD
                        || slot == BindingSlot.IFF_TRANSPONDER
                        || slot == BindingSlot.YAW
                        || slot == BindingSlot.PITCH) continue;
                String portableKey = PORTABLE_PREFIX + slot.name();
                String key = "Binding_" + slot.name();
                // Any absolute key in the blueprint tag is removed, so a binding can only come
                // back through a mapped portable entry.
                tag.remove(key);
                if (!tag.contains(portableKey)) continue;
                CompoundTag portable = tag.getCompound(portableKey);
                // Read from the portable entry before mapping, because it also selects the placed
                // sub-level whose UUID is added.
                int subLevelId = portable.getInt("SubLevelId");
                BlueprintBlockRef local = readBlockRef(portable);
                // Maps the blueprint ref to the placed position; a null result means the target
                // was not placed, and no world key is written for the slot.
                BlockPos placed = context.mapBlock(local);
                if (placed != null) {
                    CompoundTag remapped = new CompoundTag();
                    remapped.putLong("Pos", placed.asLong());
                    if (portable.contains("Block")) remapped.putString("Block", portable.getString("Block"));
                    remapped.putBoolean("HasBlockEntity", portable.getBoolean("HasBlockEntity"));
                    // Carry the wireless processor identity over, remapped to the placed copy's UUID.
                    remapProcessorIdentity(context, portable, remapped);
                    // When the context has no placed sub-level for this id, the binding is written
                    // without a SubLevel UUID.
                    ServerSubLevel target = context.session().placedSubLevel(subLevelId);
                    if (target != null) remapped.putUUID("SubLevel", target.getUniqueId());
                    tag.put(key, remapped);
                    // The portable key is removed only after a successful mapping.
                    tag.remove(portableKey);
                }
            }
            // The world list is rebuilt from scratch, so only remapped launchers end up in it.
            tag.remove(MISSILE_BINDINGS);
            tag.remove("Binding_" + BindingSlot.MISSILE_LAUNCHER.name());
            ListTag launchers = new ListTag();
            // Type 10 asks for a list of compounds; a missing key or a list of another type gives
            // an empty list, so the loop does not run.
            ListTag portableLaunchers = tag.getList(PORTABLE_MISSILE_BINDINGS, 10);
            for (int i = 0; i < portableLaunchers.size(); i++) {
                CompoundTag portable = portableLaunchers.getCompound(i);
                BlueprintBlockRef local = readBlockRef(portable);
                BlockPos placed = context.mapBlock(local);
                // A launcher that was not placed is dropped, leaving the rest of the list in
                // order.
                if (placed == null) continue;
                int subLevelId = portable.getInt("SubLevelId");
                CompoundTag remapped = new CompoundTag();
                remapped.putLong("Pos", placed.asLong());
                if (portable.contains("Block")) remapped.putString("Block", portable.getString("Block"));
                remapped.putBoolean("HasBlockEntity", portable.getBoolean("HasBlockEntity"));
                ServerSubLevel target = context.session().placedSubLevel(subLevelId);
                if (target != null) remapped.putUUID("SubLevel", target.getUniqueId());
                launchers.add(remapped);
            }
            // Just as on save, an empty result leaves the world key absent.
            if (!launchers.isEmpty()) tag.put(MISSILE_BINDINGS, launchers);
            // Removed whether or not any launcher mapped.
            tag.remove(PORTABLE_MISSILE_BINDINGS);
            // Each helper removes the world key, rebuilds it from its portable list and then drops
            // the portable key.
            loadPortableLauncherList(context, tag, AA_MISSILE_BINDINGS, PORTABLE_AA_MISSILE_BINDINGS);
            loadPortableLauncherList(context, tag, AIRCRAFT_RACK_BINDINGS, PORTABLE_AIRCRAFT_RACK_BINDINGS);
            loadPortableLauncherList(context, tag, CANNON_BINDINGS, PORTABLE_CANNON_BINDINGS);
            loadPortableLauncherList(context, tag, YAW_BEARING_BINDINGS, PORTABLE_YAW_BEARING_BINDINGS);
            loadPortableLauncherList(context, tag, PITCH_BEARING_BINDINGS, PORTABLE_PITCH_BEARING_BINDINGS);
            // Settings are loaded after the bearing lists, using the same placed-position mapping.
            loadPortableBearingSettings(context, tag);
            tag.remove("Binding_" + BindingSlot.COUNTERMEASURE_LAUNCHER.name());
            loadPortableLauncherList(context, tag, COUNTERMEASURE_BINDINGS, PORTABLE_COUNTERMEASURE_BINDINGS);
            loadPortableLauncherList(context, tag, REMOTE_WEAPON_STATION_BINDINGS, PORTABLE_REMOTE_WEAPON_STATION_BINDINGS);
            loadPortableLauncherList(context, tag, CANNON_TURRET_POD_BINDINGS, PORTABLE_CANNON_TURRET_POD_BINDINGS);
            loadPortableLauncherList(context, tag, IFF_TRANSPONDER_BINDINGS, PORTABLE_IFF_TRANSPONDER_BINDINGS);
        }

        /**
         * Converts a single bearing binding stored as a compound under the per-slot portable key
         * into the world key for that slot.
         */
        private static void loadLegacyBearingBinding(BlueprintBlockPlaceContext context, CompoundTag tag, BindingSlot slot, String newPrefix) {
            String key = "Binding_" + slot.name();
            String oldPortableKey = PORTABLE_PREFIX + slot.name();
            tag.remove(key);
            // Type 9 is the NBT list type; when the list form is present it takes over and the
            // single compound is discarded, since loadPortableLauncherList restores the list
            // later.
            if (tag.contains(newPrefix, 9)) { tag.remove(oldPortableKey); return; }
            // Type 10 is compound; without one under the old key there is nothing to convert.
            if (!tag.contains(oldPortableKey, 10)) return;
            CompoundTag portable = tag.getCompound(oldPortableKey);
            int subLevelId = portable.getInt("SubLevelId");
            BlueprintBlockRef local = readBlockRef(portable);
            BlockPos placed = context.mapBlock(local);
            // An unplaced target drops the entry entirely, leaving neither key.
            if (placed == null) { tag.remove(oldPortableKey); return; }
            CompoundTag remapped = new CompoundTag();
            remapped.putLong("Pos", placed.asLong());
            if (portable.contains("Block")) remapped.putString("Block", portable.getString("Block"));
            remapped.putBoolean("HasBlockEntity", portable.getBoolean("HasBlockEntity"));
            ServerSubLevel target = context.session().placedSubLevel(subLevelId);
            if (target != null) remapped.putUUID("SubLevel", target.getUniqueId());
            // Both the mapped and the unmapped case end with the old portable key removed.
            tag.put(key, remapped); tag.remove(oldPortableKey);
        }

        /**
         * Writes one list of portable entries; targetRef resolves custom bearings through the
         * session frames, and copyCustomBearingIdentity carries their id and face.
         */
        private static void savePortableLauncherList(BlueprintBlockSaveContext context, CompoundTag copy, String oldKey, String key, List<BindingRef> bindings) {
            copy.remove(oldKey); copy.remove(key); ListTag out = new ListTag();
            for (BindingRef binding : bindings) {
                Optional<BlueprintBlockRef> ref = targetRef(context, binding);
                // Targets outside the blueprint are skipped without affecting the others.
                if (ref.isEmpty()) continue;
                CompoundTag item = writeBlockRef(ref.get());
                CompoundTag tag = binding.save();
                if (tag.contains("Block")) item.putString("Block", tag.getString("Block"));
                item.putBoolean("HasBlockEntity", tag.getBoolean("HasBlockEntity"));
                copyCustomBearingIdentity(tag, item); out.add(item);
            }
            // No key is written for an empty list, including when every binding failed to map.
            if (!out.isEmpty()) copy.put(key, out);
        }

        /**
         * Rebuilds the world list under oldKey from the portable list under key, remapping each
         * custom bearing UUID on the way.
         */
        private static void loadPortableLauncherList(BlueprintBlockPlaceContext context, CompoundTag tag, String oldKey, String key) {
            tag.remove(oldKey); ListTag out = new ListTag(); ListTag portable = tag.getList(key, 10);
            for (int i = 0; i < portable.size(); i++) {
                CompoundTag item = portable.getCompound(i); int subLevelId = item.getInt("SubLevelId");
                // A missing SubLevelId or LocalPos reads as 0, so such an entry maps as sub-level
                // 0 at origin 0,0,0.
                BlockPos placed = context.mapBlock(readBlockRef(item)); if (placed == null) continue;
                CompoundTag remapped = new CompoundTag(); remapped.putLong("Pos", placed.asLong());
                if (item.contains("Block")) remapped.putString("Block", item.getString("Block"));
                remapped.putBoolean("HasBlockEntity", item.getBoolean("HasBlockEntity"));
                // For custom bearing entries this adds the mapped bearing UUID, the face byte and
                // the placing level's dimension.
                remapCustomBearingIdentity(context, item, remapped);
                ServerSubLevel target = context.session().placedSubLevel(subLevelId);
                if (target != null) remapped.putUUID("SubLevel", target.getUniqueId());
                out.add(remapped);
            }
            // The portable key is removed on every call, even when nothing mapped.
            if (!out.isEmpty()) tag.put(oldKey, out); tag.remove(key);
        }

        /**
         * The codec gets a mapper that turns each binding into a portable ref, or null when
         * targetRef finds nothing.
         */
        private static void savePortableBearingSettings(BlueprintBlockSaveContext context, CompoundTag tag) {
            BearingSettingsBlueprintCodec.saveBindings(tag, ref -> portableBearingSettingsRef(context, ref));
        }

        /**
         * The reverse mapper yields null for bearings that were not placed.
         */
        private static void loadPortableBearingSettings(BlueprintBlockPlaceContext context, CompoundTag tag) {
            BearingSettingsBlueprintCodec.load(tag, ref -> placedBearingSettingsRef(context, ref));
        }
    }

    /**
     * Rewrites a connected display's device bindings: one radar bearing slot and seven device
     * lists, plus two sets of per-bearing settings.
     */
    private static final class DisplayMapper implements SableBlueprintBlockMapper {
        /**
         * Prefix for every portable key of this mapper, so its keys stay apart from the
         * controller's keys in the blueprint.
         */
        private static final String PREFIX = "stabilized_turret:portable_display_binding_";
        /**
         * World keys of the display's device lists; each is paired with a portable key built from
         * PREFIX.
         */
        private static final String CANNON = "CannonMounts", YAW = "YawBearings", PITCH = "PitchBearings";
        private static final String AA = "AaLaunchers", CRUISE = "CruiseLaunchers", BALLISTIC = "BallisticLaunchers", IFF = "IffTransponders";
        private static final String PORTABLE_CANNON = PREFIX + "cannon_mounts", PORTABLE_YAW = PREFIX + "yaw_bearings", PORTABLE_PITCH = PREFIX + "pitch_bearings";
        private static final String PORTABLE_AA = PREFIX + "aa_launchers", PORTABLE_CRUISE = PREFIX + "cruise_launchers";
        private static final String PORTABLE_BALLISTIC = PREFIX + "ballistic_launchers", PORTABLE_IFF = PREFIX + "iff_transponders";
        /**
         * SETTINGS and NEUTRAL_ANGLES use the same codec with different key pairs.
         */
        private static final String SETTINGS = "PreviewBearingSettings";
        private static final String PORTABLE_SETTINGS = PREFIX + "bearing_settings";
        private static final String NEUTRAL_ANGLES = "BearingNeutralAngles";
        private static final String PORTABLE_NEUTRAL_ANGLES = PREFIX + "bearing_neutral_angles";

        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Any other block entity keeps its original tag, uncopied.
            if (!(context.blockEntity() instanceof ConnectedDisplayBlockEntity display)) return original;
            CompoundTag copy = original.copy();
            // Only the radar bearing is kept as a single binding; the loop allows more single
            // slots to be added to this list.
            for (BindingSlot slot : List.of(BindingSlot.RADAR_BEARING)) {
                String key = "Binding_" + slot.name(), portableKey = PREFIX + slot.name();
                copy.remove(portableKey); copy.remove(key);
                // When several devices share the slot, only the first in the display's device
                // order is saved.
                ConnectedDisplayBlockEntity.Device device = display.getDevices().stream().filter(d -> d.slot() == slot).findFirst().orElse(null);
                if (device != null) savePortableRef(context, copy, portableKey, device.ref());
            }
            // Yaw and pitch travel only as lists, so their single-slot world and portable keys are
            // removed.
            copy.remove("Binding_" + BindingSlot.YAW.name());
            copy.remove("Binding_" + BindingSlot.PITCH.name());
            copy.remove(PREFIX + BindingSlot.YAW.name());
            copy.remove(PREFIX + BindingSlot.PITCH.name());
            // Each call filters the display's devices by one slot, so a device appears only in the
            // list for its own slot.
            savePortableList(context, copy, CANNON, PORTABLE_CANNON, display, BindingSlot.CANNON_MOUNT);
            savePortableList(context, copy, YAW, PORTABLE_YAW, display, BindingSlot.YAW);
            savePortableList(context, copy, PITCH, PORTABLE_PITCH, display, BindingSlot.PITCH);
            savePortableList(context, copy, AA, PORTABLE_AA, display, BindingSlot.AA_MISSILE_LAUNCHER);
            savePortableList(context, copy, CRUISE, PORTABLE_CRUISE, display, BindingSlot.CRUISE_MISSILE_LAUNCHER);
            savePortableList(context, copy, BALLISTIC, PORTABLE_BALLISTIC, display, BindingSlot.BALLISTIC_MISSILE_LAUNCHER);
            savePortableList(context, copy, IFF, PORTABLE_IFF, display, BindingSlot.IFF_TRANSPONDER);
            // Bearing settings are keyed by bearing; entries whose bearing cannot be placed in the
            // blueprint are left out by the mapper returning null.
            BearingSettingsBlueprintCodec.saveBindings(copy, SETTINGS, PORTABLE_SETTINGS,
                    ref -> portableBearingSettingsRef(context, ref));
            BearingSettingsBlueprintCodec.saveBindings(copy, NEUTRAL_ANGLES, PORTABLE_NEUTRAL_ANGLES,
                    ref -> portableBearingSettingsRef(context, ref));
            // Transient radar and aiming state is not carried into the blueprint.
            copy.remove("Contacts"); copy.remove("CruiseTelemetry"); copy.remove("SelectedTarget");
            copy.remove("ManualAimX"); copy.remove("ManualAimY"); copy.remove("ManualAimZ");
            return copy;
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // Mirrors save: the world key is cleared and then rebuilt from the portable entry when
            // mapping succeeds.
            for (BindingSlot slot : List.of(BindingSlot.RADAR_BEARING)) {
                String key = "Binding_" + slot.name(), portableKey = PREFIX + slot.name();
                tag.remove(key);
                if (tag.contains(portableKey)) {
                    // mapPortableRef returns null for an unplaced target, and then the slot stays
                    // empty.
                    CompoundTag remapped = mapPortableRef(context, tag.getCompound(portableKey));
                    if (remapped != null) tag.put(key, remapped);
                }
                // Removed whether or not the mapping succeeded.
                tag.remove(portableKey);
            }
            // Single-slot yaw and pitch keys are cleared so only the lists below restore those
            // bearings.
            tag.remove("Binding_" + BindingSlot.YAW.name());
            tag.remove("Binding_" + BindingSlot.PITCH.name());
            tag.remove(PREFIX + BindingSlot.YAW.name());
            tag.remove(PREFIX + BindingSlot.PITCH.name());
            // Each list is restored independently, so a failed mapping in one list does not affect
            // the others.
            loadPortableList(context, tag, CANNON, PORTABLE_CANNON);
            loadPortableList(context, tag, YAW, PORTABLE_YAW);
            loadPortableList(context, tag, PITCH, PORTABLE_PITCH);
            loadPortableList(context, tag, AA, PORTABLE_AA);
            loadPortableList(context, tag, CRUISE, PORTABLE_CRUISE);
            loadPortableList(context, tag, BALLISTIC, PORTABLE_BALLISTIC);
            loadPortableList(context, tag, IFF, PORTABLE_IFF);
            // The settings are restored with positions, sub-level UUIDs and bearing UUIDs mapped
            // for the placed copy.
            BearingSettingsBlueprintCodec.load(tag, SETTINGS, PORTABLE_SETTINGS,
                    ref -> placedBearingSettingsRef(context, ref));
            BearingSettingsBlueprintCodec.load(tag, NEUTRAL_ANGLES, PORTABLE_NEUTRAL_ANGLES,
                    ref -> placedBearingSettingsRef(context, ref));
        }

        /**
         * Both keys are cleared before writing, so the blueprint ends up with either a non-empty
         * portable list or no key at all.
         */
        private static void savePortableList(BlueprintBlockSaveContext context, CompoundTag copy, String key, String portableKey, ConnectedDisplayBlockEntity display, BindingSlot slot) {
            copy.remove(key);
            copy.remove(portableKey);
            ListTag portable = new ListTag();
            for (ConnectedDisplayBlockEntity.Device device : display.getDevices()) {
                if (device.slot() != slot) continue;
                CompoundTag item = portableRef(context, device.ref());
                if (item != null) portable.add(item);
            }
            // Devices that could not be mapped are skipped, so the list can be shorter than the
            // display's device count.
            if (!portable.isEmpty()) copy.put(portableKey, portable);
        }

        /**
         * Clears the world key and rebuilds it only from entries that map to a placed position.
         */
        private static void loadPortableList(BlueprintBlockPlaceContext context, CompoundTag tag, String key, String portableKey) {
            tag.remove(key);
            ListTag out = new ListTag();
            ListTag portable = tag.getList(portableKey, 10);
            for (int i = 0; i < portable.size(); i++) {
                CompoundTag remapped = mapPortableRef(context, portable.getCompound(i));
                if (remapped != null) out.add(remapped);
            }
            // An empty result leaves the world key absent rather than writing an empty list.
            if (!out.isEmpty()) tag.put(key, out);
            tag.remove(portableKey);
        }

        /**
         * Writes nothing when the target cannot be placed in the blueprint.
         */
        private static void savePortableRef(BlueprintBlockSaveContext context, CompoundTag copy, String portableKey, BindingRef ref) {
            CompoundTag portable = portableRef(context, ref);
            if (portable != null) copy.put(portableKey, portable);
        }

        /**
         * Builds one portable entry from a binding, or returns null when targetRef finds no
         * blueprint ref for it.
         */
        private static CompoundTag portableRef(BlueprintBlockSaveContext context, BindingRef ref) {
            Optional<BlueprintBlockRef> local = targetRef(context, ref);
            if (local.isEmpty()) return null;
            CompoundTag portable = writeBlockRef(local.get());
            CompoundTag tag = ref.save();
            // Block and HasBlockEntity are copied from the binding's own saved form;
            // HasBlockEntity reads false when absent.
            if (tag.contains("Block")) portable.putString("Block", tag.getString("Block"));
            portable.putBoolean("HasBlockEntity", tag.getBoolean("HasBlockEntity"));
            // Only bindings that carry a CustomBearingId UUID gain the id and face here.
            copyCustomBearingIdentity(tag, portable);
            return portable;
        }

        /**
         * Returns the absolute binding compound for the placed target, or null when the blueprint
         * ref does not map to a placed block.
         */
        @Nullable
        private static CompoundTag mapPortableRef(BlueprintBlockPlaceContext context, CompoundTag portable) {
            // Read before mapping, because the same id is used to look up the placed sub-level
            // below.
            int subLevelId = portable.getInt("SubLevelId");
            BlockPos mapped = context.mapBlock(readBlockRef(portable));
            if (mapped == null) return null;
            CompoundTag tag = new CompoundTag();
            tag.putLong("Pos", mapped.asLong());
            if (portable.contains("Block")) tag.putString("Block", portable.getString("Block"));
            tag.putBoolean("HasBlockEntity", portable.getBoolean("HasBlockEntity"));
            // A custom bearing id is replaced by its mapped UUID, so the placed copy does not
            // point at the source bearing.
            remapCustomBearingIdentity(context, portable, tag);
            // When there is no placed sub-level for the id, SubLevel is left out.
            ServerSubLevel target = context.session().placedSubLevel(subLevelId);
            if (target != null) tag.putUUID("SubLevel", target.getUniqueId());
            return tag;
        }
    }


    /**
     * Saves the wires leading out of a wireless signal processor as blueprint-relative sinks and
     * turns them back into pending wires when placed.
     */
    private static final class ProcessorMapper implements SableBlueprintBlockMapper {
        /**
         * WIRES holds the portable wire list in the blueprint; PROCESSOR_WIRES holds pending wires
         * in the block entity tag, read on save and written on load.
         */
        private static final String WIRES = "create_fire_control:portable_processor_wires";
        private static final String PROCESSOR_WIRES = "create_fire_control:processor_wires";
        /**
         * Identity of one wire for deduplication: the sink's absolute position, the side index and
         * the channel name.
         */
        private record WireKey(long pos, int side, String channel) {}

        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Both keys are removed from the copy and WIRES is rebuilt below; pending wires are
            // still read from the original.
            CompoundTag copy = original.copy(); copy.remove(WIRES); copy.remove(PROCESSOR_WIRES);
            // Live wires from the level at this processor's position come first in the list.
            ListTag wires = ControllerWireBridge.snapshot(context.session().level(), context.blockEntity().getBlockPos());
            // Include wires still pending from an earlier placement.
            ListTag pending = original.getList(PROCESSOR_WIRES, Tag.TAG_COMPOUND);
            // Pending wires are appended after the live ones, so on a duplicate key the live wire
            // wins.
            for (int i = 0; i < pending.size(); i++) wires.add(pending.getCompound(i).copy());
            // unique.add returns false for a key already seen, which is how duplicates are
            // detected.
            ListTag out = new ListTag(); Set<WireKey> unique = new HashSet<>();
            for (int i = 0; i < wires.size(); i++) {
                // The wire is copied, and sink is a compound nested inside that copy, so edits to
                // sink change the wire added to out.
                CompoundTag wire = wires.getCompound(i).copy(); CompoundTag sink = wire.getCompound("Sink");
                // Wires without a long sink Pos, a string Channel or a numeric Side are skipped.
                if (!sink.contains("Pos", Tag.TAG_LONG) || !wire.contains("Channel", Tag.TAG_STRING) || !wire.contains("Side", Tag.TAG_ANY_NUMERIC)) continue;
                int side = wire.getInt("Side"); String channel = wire.getString("Channel");
                // Sides outside 0 to 5 and empty channels are skipped; for example a live and a
                // pending wire with the same sink, side 2 and channel "a" keep only the live one.
                if (side < 0 || side > 5 || channel.isEmpty() || !unique.add(new WireKey(sink.getLong("Pos"), side, channel))) continue;
                // Wires whose sink lies outside the blueprint are dropped.
                Optional<BlueprintBlockRef> ref = context.blockRef(BlockPos.of(sink.getLong("Pos"))); if (ref.isEmpty()) continue;
                // The absolute position, sub-level and dimension are replaced by the blueprint
                // sub-level id and local position.
                sink.remove("Pos"); sink.remove("SubLevel"); sink.remove("Dimension"); sink.putInt("SubLevelId", ref.get().subLevelId()); sink.putLong("LocalPos", ref.get().localPos().asLong()); out.add(wire);
            }
            // No key is written when no wire survived.
            if (!out.isEmpty()) copy.put(WIRES, out); return copy;
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // Each placed processor gets a mapped identity UUID, so a placed copy does not share
            // the source processor's identity.
            if (tag.hasUUID("ProcessorIdentity"))
                tag.putUUID("ProcessorIdentity",
                        context.allocateMappedUuid(tag.getUUID("ProcessorIdentity")));
            // Pending wires from the blueprint tag are removed; only remapped wires are written
            // back below.
            tag.remove(PROCESSOR_WIRES); ListTag in = tag.getList(WIRES, Tag.TAG_COMPOUND); ListTag out = new ListTag();
            for (int i = 0; i < in.size(); i++) {
                CompoundTag wire = in.getCompound(i).copy(); CompoundTag sink = wire.getCompound("Sink");
                // Entries without SubLevelId and a long LocalPos are skipped.
                if (!sink.contains("SubLevelId", Tag.TAG_ANY_NUMERIC) || !sink.contains("LocalPos", Tag.TAG_LONG)) continue;
                int id = sink.getInt("SubLevelId"); BlockPos pos = context.mapBlock(new BlueprintBlockRef(id, BlockPos.of(sink.getLong("LocalPos"))));
                // Sinks that were not placed are dropped; the others get their blueprint fields
                // replaced by the placed absolute position.
                if (pos == null) continue; sink.remove("SubLevelId"); sink.remove("LocalPos"); sink.putLong("Pos", pos.asLong());
                ServerSubLevel target = context.session().placedSubLevel(id); if (target != null) sink.putUUID("SubLevel", target.getUniqueId());
                // Source and target are the same sink compound, so a WirelessProcessorIdentity in
                // it is replaced in place by its mapped UUID.
                remapProcessorIdentity(context, sink, sink); out.add(wire);
            }
            // The portable list is always removed; the pending list is written only when it has
            // entries.
            if (!out.isEmpty()) tag.put(PROCESSOR_WIRES, out); tag.remove(WIRES);
        }
    }

    /**
     * Rewrites the hub binding held inside a wireless lectern controller's stored item data.
     */
    private static final class LecternMapper implements SableBlueprintBlockMapper {
        private static final String PORTABLE = "create_fire_control:portable_lectern_hub";
        /**
         * Each getCompound returns a new, detached empty compound when its key is missing, so
         * edits to the result reach the tag only when the whole Controller path exists.
         */
        private static CompoundTag settings(CompoundTag tag) {
            return tag.getCompound("Controller").getCompound("components").getCompound("minecraft:custom_data").getCompound("WirelessController");
        }

        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Any stale portable hub key is cleared from the copy before a fresh one is written.
            CompoundTag copy = original.copy(); copy.remove(PORTABLE); CompoundTag data = settings(copy);
            // The hub binding lives in the controller item's custom data.
            if (!data.contains("Hub")) return copy;
            // The hub is removed from the item data so the blueprint never carries its absolute
            // position.
            BindingRef ref = BindingRef.loadTag(data.getCompound("Hub")); data.remove("Hub");
            Optional<BlueprintBlockRef> mapped = context.blockRef(ref.pos());
            // When the hub is outside the blueprint, the Processor entry is removed along with it.
            if (mapped.isEmpty()) { data.remove("Processor"); return copy; }
            // The portable form keeps every other field of the saved binding and swaps only the
            // position fields for blueprint ones.
            CompoundTag portable = ref.save(); portable.remove("Pos"); portable.remove("SubLevel"); portable.remove("Dimension");
            // The portable hub sits at the top level of the tag, not inside the item data.
            portable.putInt("SubLevelId", mapped.get().subLevelId()); portable.putLong("LocalPos", mapped.get().localPos().asLong()); copy.put(PORTABLE, portable);
            return copy;
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            CompoundTag data = settings(tag);
            // The controller's own Id becomes a mapped UUID so the placed copy has a separate
            // identity.
            if (data.hasUUID("Id"))
                data.putUUID("Id", context.allocateMappedUuid(data.getUUID("Id")));
            // Without a portable hub there is nothing to bind to, so Processor is also removed.
            data.remove("Hub"); if (!tag.contains(PORTABLE)) { data.remove("Processor"); return; }
            // A missing SubLevelId or LocalPos reads as 0, giving the ref sub-level 0 at the
            // origin.
            CompoundTag portable = tag.getCompound(PORTABLE); int id = portable.getInt("SubLevelId"); BlockPos pos = context.mapBlock(new BlueprintBlockRef(id, BlockPos.of(portable.getLong("LocalPos"))));
            if (pos != null) {
                // Copied so the extra fields from the saved binding stay, with only the blueprint
                // position replaced by the placed one.
                CompoundTag remapped = portable.copy(); remapped.remove("SubLevelId"); remapped.remove("LocalPos"); remapped.putLong("Pos", pos.asLong());
                remapProcessorIdentity(context, portable, remapped); ServerSubLevel target = context.session().placedSubLevel(id);
                if (target != null) remapped.putUUID("SubLevel", target.getUniqueId()); data.put("Hub", remapped);
                // Processor is remapped only when the hub mapped; otherwise it is removed.
                if (data.hasUUID("Processor")) data.putUUID("Processor", context.allocateMappedUuid(data.getUUID("Processor")));
            } else data.remove("Processor");
            // The portable key is removed in both the mapped and unmapped cases.
            tag.remove(PORTABLE);
        }
    }

    /**
     * Keeps a cannon loader's link to its cannon mount when both are inside the blueprint.
     */
    private static final class LoaderMapper implements SableBlueprintBlockMapper {
        private static final String BINDING = "CannonMountBinding", PORTABLE = "stabilized_turret:portable_loader_cannon_mount";
        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            // Any other block entity keeps its original tag, uncopied.
            if (!(context.blockEntity() instanceof CannonAutoLoader loader)) return original;
            CompoundTag copy = original.copy(); copy.remove(PORTABLE);
            // Pending animation and automatic loading cycle state is not saved into the blueprint.
            for (String key : List.of("PlayUntilTick", "ConsumePending", "AutomaticOpenPending", "AutomaticOpenAtTick",
                    "AutomaticLoadPending", "AutomaticLoadAtTick", "AutomaticClosePending", "AutomaticCloseAtTick",
                    "AutomaticCannon", "AutomaticBreechOpenedByLoader")) copy.remove(key);
            // With no binding, both keys are absent from the blueprint.
            BindingRef binding = loader.getCannonMountBinding(); if (binding == null) { copy.remove(BINDING); return copy; }
            // The world key is removed before the mapping check, so a mount outside the blueprint
            // leaves the loader unbound.
            Optional<BlueprintBlockRef> mapped = context.blockRef(binding.pos()); copy.remove(BINDING); if (mapped.isEmpty()) return copy;
            // Only position, block id and HasBlockEntity are kept; other fields of the saved
            // binding are not.
            CompoundTag portable = new CompoundTag(); portable.putInt("SubLevelId", mapped.get().subLevelId()); portable.putLong("LocalPos", mapped.get().localPos().asLong());
            CompoundTag tag = binding.save(); if (tag.contains("Block")) portable.putString("Block", tag.getString("Block")); portable.putBoolean("HasBlockEntity", tag.getBoolean("HasBlockEntity"));
            copy.put(PORTABLE, portable); return copy;
        }
        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // Any absolute binding in the blueprint is discarded; without a portable entry the
            // loader loads unbound.
            tag.remove(BINDING); if (!tag.contains(PORTABLE)) return; CompoundTag portable = tag.getCompound(PORTABLE);
            // A mount that was not placed leaves the loader unbound; the portable key is removed
            // either way.
            int id = portable.getInt("SubLevelId"); BlockPos pos = context.mapBlock(new BlueprintBlockRef(id, BlockPos.of(portable.getLong("LocalPos")))); if (pos != null) {
                CompoundTag remapped = new CompoundTag(); remapped.putLong("Pos", pos.asLong()); if (portable.contains("Block")) remapped.putString("Block", portable.getString("Block"));
                remapped.putBoolean("HasBlockEntity", portable.getBoolean("HasBlockEntity")); ServerSubLevel target = context.session().placedSubLevel(id); if (target != null) remapped.putUUID("SubLevel", target.getUniqueId());
                tag.put(BINDING, remapped);
            } tag.remove(PORTABLE);
        }
    }

    /**
     * Keeps an engine's advanced hub link when the hub is inside the blueprint.
     */
    private static final class TurbineMapper implements SableBlueprintBlockMapper {
        private static final String BINDING = "AdvancedHub", PORTABLE = "create_fire_control:portable_gas_turbine_advanced_hub";
        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag original) {
            if (!(context.blockEntity() instanceof GasTurbineBlockEntity turbine)) return original;
            // The stale portable key is cleared before the live hub binding is read.
            CompoundTag copy = original.copy(); copy.remove(PORTABLE); BindingRef ref = turbine.getAdvancedHub();
            // The absolute key never reaches the blueprint; a null hub leaves both keys absent.
            copy.remove(BINDING); if (ref == null) return copy;
            Optional<BlueprintBlockRef> mapped = context.blockRef(ref.pos()); if (mapped.isEmpty()) return copy;
            BlueprintBlockRef local = mapped.get();
            CompoundTag portable = new CompoundTag(); portable.putInt("SubLevelId", local.subLevelId()); portable.putLong("LocalPos", local.localPos().asLong());
            // A WirelessProcessorIdentity in the hub binding is copied so load can remap it for
            // the placed copy.
            CompoundTag nested = ref.save(); copyProcessorIdentity(nested, portable);
            if (nested.contains("Block")) portable.putString("Block", nested.getString("Block"));
            portable.putBoolean("HasBlockEntity", nested.getBoolean("HasBlockEntity")); copy.put(PORTABLE, portable);
            return copy;
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            // The portable entry must be a compound (TAG_COMPOUND); otherwise the engine loads
            // with no hub.
            tag.remove(BINDING); if (!tag.contains(PORTABLE, Tag.TAG_COMPOUND)) return;
            CompoundTag portable = tag.getCompound(PORTABLE); int id = portable.getInt("SubLevelId");
            BlockPos pos = context.mapBlock(new BlueprintBlockRef(id, BlockPos.of(portable.getLong("LocalPos"))));
            if (pos != null) {
                CompoundTag remapped = new CompoundTag(); remapped.putLong("Pos", pos.asLong());
                if (portable.contains("Block")) remapped.putString("Block", portable.getString("Block"));
                remapped.putBoolean("HasBlockEntity", portable.getBoolean("HasBlockEntity"));
                // The hub's processor identity is swapped for its mapped UUID.
                remapProcessorIdentity(context, portable, remapped);
                ServerSubLevel target = context.session().placedSubLevel(id); if (target != null) remapped.putUUID("SubLevel", target.getUniqueId());
                tag.put(BINDING, remapped);
            }
            // The portable key is removed whether or not the hub mapped.
            tag.remove(PORTABLE);
        }
    }

    /** Suspends owned bearing no-contact pairs while a blueprint is saved and refreshes them after placement. */
    private static final class PlacementStabilityEvent implements SableBlueprintEvent {
        /**
         * Identifies this event to the event registry.
         */
        private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("create_fire_control", "placement_stability");
        /**
         * Keyed by object identity; an entry exists only between the start and end of a save that
         * suspended at least one pair.
         */
        private final Map<BlueprintSaveSession, List<BearingStabilizer.SuspendedNoContact>> suspendedBySession = new IdentityHashMap<>();

        @Override public ResourceLocation id() { return ID; }

        @Override
        public void onSaveBeforeBlocks(BlueprintSaveSession session, CompoundTag data) {
            // Suspension happens before any block is saved, so the blueprint reflects the bearings
            // without their no-contact pairs.
            List<BearingStabilizer.SuspendedNoContact> suspended = BearingStabilizer.suspendOwnedNoContactsForBlueprint(session.level());
            // Empty results are not stored, keeping the map free of entries that would need no
            // resume.
            if (!suspended.isEmpty()) {
                suspendedBySession.put(session, suspended);
            }
        }

        @Override public void onSaveAfterEntities(BlueprintSaveSession session, CompoundTag data) {
            // remove both fetches and clears the entry, so the map holds nothing after the save;
            // when nothing was suspended the argument is null.
            BearingStabilizer.resumeOwnedNoContactsAfterBlueprint(
                    session.level(),
                    suspendedBySession.remove(session)
            );
        }
        @Override public void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag data) {
            // Refresh no-contact pairs right after the blocks are placed.
            BearingStabilizer.refreshNoContactsNow(session.level());
        }
    }

    /**
     * Inverse of writeBlockRef; absent keys read as 0, giving sub-level 0 at the origin.
     */
    private static BlueprintBlockRef readBlockRef(CompoundTag tag) {
        return new BlueprintBlockRef(tag.getInt("SubLevelId"), BlockPos.of(tag.getLong("LocalPos")));
    }

    /**
     * The same two keys are read back by readBlockRef and the inline load code.
     */
    private static CompoundTag writeBlockRef(BlueprintBlockRef ref) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SubLevelId", ref.subLevelId());
        tag.putLong("LocalPos", ref.localPos().asLong());
        return tag;
    }

    /**
     * Finds where a binding's target sits in the blueprint; plain bindings use their position, and
     * custom bearings are found by their parent frame.
     */
    private static Optional<BlueprintBlockRef> targetRef(BlueprintBlockSaveContext context, BindingRef ref) {
        if (!ref.isCustomBearing()) return context.blockRef(ref.pos());
        // A custom bearing that cannot be resolved, or that has no parent id, gives an empty
        // result and the binding is dropped.
        CustomBearingEntity bearing = ref.resolveCustomBearing(context.level());
        if (bearing == null || bearing.parentId() == null) return Optional.empty();
        // The first frame whose source UUID equals the bearing's parent gives the blueprint id,
        // and the local position is the cell minus the frame's block origin; for example cell
        // 12,65,9 with origin 10,64,10 gives 2,1,-1.
        return context.session().frames().stream()
                .filter(frame -> frame.sourceUuid().equals(bearing.parentId())).findFirst()
                .map(frame -> new BlueprintBlockRef(frame.blueprintId(), bearing.cell().subtract(frame.blocksOrigin())));
    }

    /**
     * Returns null rather than empty so the codec can skip bearings that cannot be placed in the
     * blueprint.
     */
    private static BearingSettingsBlueprintCodec.PortableRef portableBearingSettingsRef(
            BlueprintBlockSaveContext context, BindingRef ref) {
        return targetRef(context, ref).map(local -> new BearingSettingsBlueprintCodec.PortableRef(
                local.subLevelId(), local.localPos())).orElse(null);
    }

    /**
     * Returns null when the bearing was not placed, so the codec can skip it.
     */
    private static BearingSettingsBlueprintCodec.PlacedRef placedBearingSettingsRef(
            BlueprintBlockPlaceContext context, BearingSettingsBlueprintCodec.PortableRef ref) {
        // Uses the same blueprint ref mapping as the other bindings.
        BlockPos pos = context.mapBlock(new BlueprintBlockRef(ref.subLevelId(), ref.localPos()));
        if (pos == null) return null;
        ServerSubLevel subLevel = context.session().placedSubLevel(ref.subLevelId());
        // The sub-level UUID and the mapped bearing id are null when absent, and the dimension is
        // always the placing level's.
        return new BearingSettingsBlueprintCodec.PlacedRef(pos, subLevel == null ? null : subLevel.getUniqueId(),
                ref.bearingId() == null ? null : context.allocateMappedUuid(ref.bearingId()),
                context.level().dimension().location().toString());
    }

    /**
     * Only sources with a CustomBearingId UUID are copied; the face byte reads 0 when absent.
     */
    private static void copyCustomBearingIdentity(CompoundTag source, CompoundTag target) {
        String key = "CustomBearingId";
        if (!source.hasUUID(key)) return;
        target.putUUID(key, source.getUUID(key));
        String face = "CustomBearingFace"; target.putByte(face, source.getByte(face));
    }

    /**
     * Copies the id and face and then overwrites the id with its mapped UUID, so the target points
     * at the placed bearing.
     */
    private static void remapCustomBearingIdentity(BlueprintBlockPlaceContext context, CompoundTag source, CompoundTag target) {
        String key = "CustomBearingId";
        if (!source.hasUUID(key)) return;
        copyCustomBearingIdentity(source, target);
        target.putUUID(key, context.allocateMappedUuid(source.getUUID(key)));
        // The dimension is the placing level's, not the one recorded when the blueprint was saved.
        target.putString("Dimension", context.level().dimension().location().toString());
    }

    /**
     * A source without this UUID leaves the target unchanged.
     */
    private static void copyProcessorIdentity(CompoundTag source, CompoundTag target) {
        String key = "WirelessProcessorIdentity";
        if (source.hasUUID(key))
            target.putUUID(key, source.getUUID(key));
    }

    /**
     * Source and target may be the same compound; the mapped UUID then replaces the original in
     * place.
     */
    private static void remapProcessorIdentity(BlueprintBlockPlaceContext context, CompoundTag source, CompoundTag target) {
        String key = "WirelessProcessorIdentity";
        if (source.hasUUID(key))
            target.putUUID(key,
                    context.allocateMappedUuid(source.getUUID(key)));
    }

    /**
     * Private constructor; the class only holds static members and nested mappers.
     */
    private FireControlBlueprintCompat() {}
}
