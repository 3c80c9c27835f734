/*
 * Carries one RWR indicator entry: a stable id, a threat class, a global position and an incoming
 * flag. It derives the id deterministically from an emitter's kind, dimension, containing
 * sub-level and block position, so the same emitter always maps to the same UUID. That equality is
 * what lets separate sources describing one emitter collapse into a single entry.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record RwrThreat(UUID id, Type type, Vec3 position, boolean incoming) {
    public enum Type { AAA, RFL, MSL }

    /** Converts a persisted structural emitter coordinate into a restart-stable indicator-source UUID. */
    public static UUID sourceId(String kind, Level level, BlockPos pos) {
        // A null level skips the containment lookup, so the key takes the root segment and the
        // unknown dimension.
        SubLevel subLevel = level == null ? null : Sable.HELPER.getContaining(level, pos);
        return sourceId(kind, level, pos, subLevel == null ? null : subLevel.getUniqueId());
    }

    /** Variant taking the id of the containing sub-level directly; null means the root level. */
    public static UUID sourceId(String kind, Level level, BlockPos pos, @Nullable UUID subLevelId) {
        String dimension = level == null ? "unknown" : level.dimension().location().toString();
        // Any change to this key layout changes every derived id, so ids computed before and after
        // such a change no longer match.
        String key = "create-fire-control-rwr:" + kind + ':' + dimension + ':'
            + (subLevelId == null ? "root" : subLevelId) + ':' + pos.asLong();
        // nameUUIDFromBytes builds a name-based MD5 UUID, so equal key strings always give equal
        // ids.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
