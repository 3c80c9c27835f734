// Stand-in for com.cbc_terminal_ballistics.state.ArmorIntegritySavedData (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** The wear that rounds left in the armor blocks of a level, and the marks on them; the wear is saved with the level. */
public class ArmorIntegritySavedData extends SavedData {
    private static final String NAME = "cbc_terminal_ballistics_armor_integrity";

    private final Map<BlockPos, Entry> entries = new HashMap<>();

    public static ArmorIntegritySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(ArmorIntegritySavedData::new, ArmorIntegritySavedData::load), NAME);
    }

    /** The wear and marks of the block at pos, or null where no round struck. */
    public Entry getEntry(ServerLevel level, BlockPos pos) {
        return entries.get(pos);
    }

    public double damage(ServerLevel level, BlockPos pos, BlockState state) {
        Entry entry = getEntry(level, pos);
        return entry == null ? 0.0 : entry.damage;
    }

    public void addDamage(ServerLevel level, BlockPos pos, BlockState state, double amount) {
        entries.computeIfAbsent(pos.immutable(), key -> new Entry()).damage += amount;
        setDirty();
    }

    public void addMark(ServerLevel level, BlockPos pos, BlockState state, ImpactMark mark) {
        entries.computeIfAbsent(pos.immutable(), key -> new Entry()).marks.add(mark);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        entries.forEach((pos, entry) -> {
            CompoundTag saved = new CompoundTag();
            saved.putLong("Pos", pos.asLong());
            saved.putDouble("Damage", entry.damage);
            list.add(saved);
        });
        tag.put("Entries", list);
        return tag;
    }

    private static ArmorIntegritySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ArmorIntegritySavedData data = new ArmorIntegritySavedData();
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag saved = list.getCompound(i);
            data.entries.computeIfAbsent(BlockPos.of(saved.getLong("Pos")), key -> new Entry()).damage = saved.getDouble("Damage");
        }
        return data;
    }

    public static class Entry {
        public double damage;
        public final List<ImpactMark> marks = new ArrayList<>();
    }
}
