/*
 * Converts a block entity's bearing settings list between placed form and blueprint form.
 * saveBindings decodes each entry's Ref as a BindingRef and asks the mapper for a blueprint
 * sub-level id and local position. It then writes a copy of the entry with a rebuilt Ref under the
 * portable key. load does the reverse, using a mapper that returns placed positions. Entries
 * without a Ref compound, or whose mapping is null, are dropped, and each direction removes its
 * source key so only one form remains.
 */
package com.ralnevan.stabilizedturret.compat.schematic;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Converts bearing settings between their placed form (absolute position and sub-level UUID)
 * and a portable blueprint form (blueprint sub-level id and local position). On save the
 * settings list is replaced by the portable list; on load the portable list is mapped back
 * and removed.
 */
final class BearingSettingsBlueprintCodec {
    private static final String SETTINGS = "BearingSettings";
    private static final String PORTABLE_SETTINGS = "stabilized_turret:portable_bearing_settings";

    /**
     * Blueprint-side reference: the sub-level index within the blueprint and the position inside
     * it, plus an optional bearing id that load fills from CustomBearingId.
     */
    record PortableRef(int subLevelId, BlockPos localPos, @Nullable UUID bearingId) {
        PortableRef(int subLevelId, BlockPos localPos) {
            this(subLevelId, localPos, null);
        }
    }
    /**
     * Placed-side reference returned by a load mapper. subLevelId and bearingId are written to the
     * Ref only when non-null, and dimension only when bearingId is set.
     */
    record PlacedRef(BlockPos pos, @Nullable UUID subLevelId, @Nullable UUID bearingId,
                     @Nullable String dimension) {
        PlacedRef(BlockPos pos, @Nullable UUID subLevelId) {
            this(pos, subLevelId, null, null);
        }
    }

    static void save(CompoundTag owner, Function<BlockPos, @Nullable PortableRef> mapper) {
        save(owner, SETTINGS, PORTABLE_SETTINGS, mapper);
    }

    static void save(CompoundTag owner, String settingsKey, String portableKey,
                     Function<BlockPos, @Nullable PortableRef> mapper) {
        // Adapts a position-only mapper by passing it just the decoded BindingRef's position.
        saveBindings(owner, settingsKey, portableKey, ref -> mapper.apply(ref.pos()));
    }

    static void saveBindings(CompoundTag owner, Function<BindingRef, @Nullable PortableRef> mapper) {
        saveBindings(owner, SETTINGS, PORTABLE_SETTINGS, mapper);
    }

    static void saveBindings(CompoundTag owner, String settingsKey, String portableKey,
                             Function<BindingRef, @Nullable PortableRef> mapper) {
        ListTag portable = new ListTag();
        ListTag settings = owner.getList(settingsKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < settings.size(); i++) {
            CompoundTag setting = settings.getCompound(i);
            if (!setting.contains("Ref", Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag oldRef = setting.getCompound("Ref");
            BindingRef ref = BindingRef.loadTag(oldRef);
            PortableRef target = mapper.apply(ref);
            if (target == null) continue;

            // Block, HasBlockEntity and the custom-bearing fields are copied from the old Ref. The
            // absolute position and sub-level UUID are not copied, because SubLevelId and LocalPos
            // replace them.
            CompoundTag portableRef = new CompoundTag();
            portableRef.putInt("SubLevelId", target.subLevelId());
            portableRef.putLong("LocalPos", target.localPos().asLong());
            if (oldRef.contains("Block")) portableRef.putString("Block", oldRef.getString("Block"));
            portableRef.putBoolean("HasBlockEntity", oldRef.getBoolean("HasBlockEntity"));
            // The bearing face is carried only together with its id.
            if (oldRef.hasUUID("CustomBearingId")) {
                portableRef.putUUID("CustomBearingId", oldRef.getUUID("CustomBearingId"));
                portableRef.putByte("CustomBearingFace", oldRef.getByte("CustomBearingFace"));
            }
            // Copying the whole entry keeps its other settings; only Ref is swapped.
            CompoundTag portableSetting = setting.copy();
            portableSetting.put("Ref", portableRef);
            portable.add(portableSetting);
        }
        // Both keys are cleared before writing, so an empty result leaves neither list behind and
        // an older portable list never survives.
        owner.remove(settingsKey);
        owner.remove(portableKey);
        if (!portable.isEmpty()) owner.put(portableKey, portable);
    }

    static void load(CompoundTag owner, Function<PortableRef, @Nullable PlacedRef> mapper) {
        load(owner, SETTINGS, PORTABLE_SETTINGS, mapper);
    }

    static void load(CompoundTag owner, String settingsKey, String portableKey,
                     Function<PortableRef, @Nullable PlacedRef> mapper) {
        // The placed list is dropped first, so it ends up holding only the entries that map back.
        owner.remove(settingsKey);
        ListTag settings = new ListTag();
        ListTag portable = owner.getList(portableKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < portable.size(); i++) {
            CompoundTag portableSetting = portable.getCompound(i);
            if (!portableSetting.contains("Ref", Tag.TAG_COMPOUND)) continue;

            CompoundTag portableRef = portableSetting.getCompound("Ref");
            // A missing CustomBearingId gives a null bearing id. Missing SubLevelId or LocalPos
            // values are read as zero.
            PortableRef mappedRef = new PortableRef(
                    portableRef.getInt("SubLevelId"),
                    BlockPos.of(portableRef.getLong("LocalPos")),
                    portableRef.hasUUID("CustomBearingId") ? portableRef.getUUID("CustomBearingId") : null);
            PlacedRef target = mapper.apply(mappedRef);
            if (target == null) continue;

            CompoundTag ref = new CompoundTag();
            ref.putLong("Pos", target.pos().asLong());
            if (portableRef.contains("Block")) ref.putString("Block", portableRef.getString("Block"));
            ref.putBoolean("HasBlockEntity", portableRef.getBoolean("HasBlockEntity"));
            if (target.subLevelId() != null) ref.putUUID("SubLevel", target.subLevelId());
            // Bearing fields are restored only when the mapper supplies a bearing id. The face
            // byte comes from the portable Ref, while the id and dimension come from the mapper.
            if (target.bearingId() != null) {
                ref.putUUID("CustomBearingId", target.bearingId());
                ref.putByte("CustomBearingFace", portableRef.getByte("CustomBearingFace"));
                ref.putString("Dimension", target.dimension());
            }
            CompoundTag setting = portableSetting.copy();
            setting.put("Ref", ref);
            settings.add(setting);
        }
        if (!settings.isEmpty()) owner.put(settingsKey, settings);
        owner.remove(portableKey);
    }

    private BearingSettingsBlueprintCodec() {}
}
