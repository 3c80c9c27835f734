/*
 * Keeps a short-lived, per-player world-space aim direction for an operator of a remote weapon
 * station on a Sable sub-level, and turns it into station rotation. recordInput (angles relative
 * to the station's base facing, mapped out of the sub-level pose) and recordIndependentView (world
 * camera angles) write samples into DIRECT_AIM. directViewOrPlayerView and applyIndependentAim
 * read those samples, and a sample is dropped once it is more than 10 ticks old.
 * applyIndependentAim maps the sample back into the structure frame and slews the station a
 * bounded step per call through reflection. It keeps the last commanded angles in COMMAND_STATE.
 * The native session (position, base facing, optical flag) is read reflectively, with handles
 * resolved once a non-empty session map is seen, and only the first failure is logged.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Lets a Mianbao remote weapon station operator on a Sable sub-level aim by the currently uploaded
 * view direction. On the server, fire control is the single writer that slews the native station
 * toward this direct target.
 */
public final class MianbaoRemoteWeaponStationDirectAimCompat {
    /**
     * Loaded by name in ensureReflection; if the class is absent, the lookup fails once, a warning
     * is logged, and nativeSession returns null from then on.
     */
    private static final String SESSION_MANAGER_CLASS =
            "net.mcreator.myfirstmod.remote.RemoteWeaponStationSessionManager";
    /**
     * A sample stamped at tick 100 is still used at tick 110 and discarded at tick 111.
     */
    private static final long INPUT_TIMEOUT_TICKS = 10L;
    /**
     * Maximum change in commanded yaw per applyIndependentAim call, in degrees; with a commanded
     * yaw of 10 and a target of 20, the next yaw is 13.
     */
    private static final float MAX_YAW_STEP = 3.0F;
    private static final float MAX_PITCH_STEP = 2.25F;
    /**
     * Pitch limits apply both to the target pitch and to each commanded pitch.
     */
    private static final float MIN_PITCH = -20.0F;
    private static final float MAX_PITCH = 65.0F;
    /**
     * Yaw window around the base facing, used only for sessions whose optical flag is false.
     */
    private static final float DIRECT_MIN_YAW = -60.0F;
    private static final float DIRECT_MAX_YAW = 60.0F;

    /**
     * Unit direction in world space plus the game time it was recorded, used for the timeout
     * check.
     */
    private record AimSample(Vec3 direction, long tick) {}

    /**
     * Rebuilt from the native session on every call and never cached.
     */
    private record NativeSession(BlockPos pos, Direction baseFacing, boolean optical) {}

    /**
     * Last angles written to the station; pos and structureId identify which station and structure
     * they belong to, so switching either reseeds yaw and pitch from the station's real angles.
     */
    private static final class CommandState {
        private final BlockPos pos;
        private final UUID structureId;
        private float yaw;
        private float pitch;

        private CommandState(BlockPos pos, UUID structureId, float yaw, float pitch) {
            this.pos = pos;
            this.structureId = structureId;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * Weak keys let entries go away with their players; each map is accessed only while holding a
     * lock on that same map, since WeakHashMap is not synchronized.
     */
    private static final Map<ServerPlayer, AimSample> DIRECT_AIM = new WeakHashMap<>();
    private static final Map<ServerPlayer, CommandState> COMMAND_STATE = new WeakHashMap<>();

    /**
     * Set after the first lookup that reaches a non-empty map or fails, so an empty map leaves it
     * false and the lookup is retried.
     */
    private static volatile boolean reflectionLookupAttempted;
    private static volatile @Nullable Field sessionsField;
    private static volatile @Nullable Field sessionOpticalField;
    private static volatile @Nullable Field sessionBindingField;
    private static volatile @Nullable Method bindingPosMethod;
    private static volatile boolean warningLogged;
    /**
     * Shared by both record methods, so only whichever records first logs its activation line.
     */
    private static volatile boolean activationLogged;
    private static volatile boolean finalWriterLogged;

    private MianbaoRemoteWeaponStationDirectAimCompat() {
    }

    /**
     * Angles are relative to the station's base facing. Null player, exit, or non-finite angles
     * clear any stored sample; a failure to locate the sub-level returns early and keeps the
     * previous sample.
     */
    public static void recordInput(ServerPlayer player, float yawDegrees, float pitchDegrees,
            boolean exitControl) {
        if (player == null || exitControl || !Float.isFinite(yawDegrees)
                || !Float.isFinite(pitchDegrees)) {
            synchronized (DIRECT_AIM) {
                if (player != null) {
                    DIRECT_AIM.remove(player);
                }
            }
            return;
        }
        // No native session also covers the case where the bound block has no block entity or no
        // facing.
        NativeSession session = nativeSession(player);
        if (session == null) {
            synchronized (DIRECT_AIM) {
                DIRECT_AIM.remove(player);
            }
            return;
        }
        SubLevel containing;
        try {
            containing = Sable.HELPER.getContaining(player.level(), session.pos());
        } catch (RuntimeException | LinkageError failure) {
            warnOnce("定位物理结构上的遥控武器站失败", failure);
            return;
        }
        if (containing == null || containing.isRemoved()) {
            synchronized (DIRECT_AIM) {
                DIRECT_AIM.remove(player);
            }
            return;
        }
        // For example, yaw 0 and pitch 0 with base facing EAST give world yaw 90 and the local
        // direction (1, 0, 0).
        Vec3 localDirection = directionFromUploadedAngles(
                yawDegrees, pitchDegrees, session.baseFacing());
        // Samples are kept in world space, so the structure-local direction is mapped out of the
        // sub-level's frame first.
        Vector3d worldVector = containing.logicalPose().transformNormal(
                new Vector3d(localDirection.x, localDirection.y, localDirection.z));
        Vec3 worldDirection = new Vec3(worldVector.x, worldVector.y, worldVector.z);
        // A degenerate result leaves any older sample in place to expire through the timeout.
        if (!finite(worldDirection) || worldDirection.lengthSqr() < 1.0E-8) {
            return;
        }
        synchronized (DIRECT_AIM) {
            DIRECT_AIM.put(player, new AimSample(worldDirection.normalize(), player.level().getGameTime()));
        }
        if (!activationLogged) {
            activationLogged = true;
            StabilizedTurret.LOGGER.info(
                    "Enabled uploaded-view aiming for Mianbao weapon-station control on Sable");
        }
    }

    /**
     * Records an independent operator view. The supplied angles are Minecraft world-space camera
     * angles; they are not converted through the native station's relative mount pose.
     */
    public static void recordIndependentView(ServerPlayer player, float cameraYawDegrees,
            float cameraPitchDegrees) {
        // Unlike recordInput, non-finite angles and a missing or removed sub-level leave the
        // existing sample untouched.
        if (player == null || !Float.isFinite(cameraYawDegrees) || !Float.isFinite(cameraPitchDegrees)) {
            return;
        }
        NativeSession session = nativeSession(player);
        if (session == null) {
            synchronized (DIRECT_AIM) {
                DIRECT_AIM.remove(player);
            }
            return;
        }
        SubLevel containing;
        try {
            containing = Sable.HELPER.getContaining(player.level(), session.pos());
        } catch (RuntimeException | LinkageError failure) {
            warnOnce("定位物理结构上的遥控武器站失败", failure);
            return;
        }
        if (containing == null || containing.isRemoved()) {
            return;
        }
        // Pitch is clamped and yaw wrapped before conversion, so the vector always comes from
        // angles in vanilla's camera range.
        Vec3 worldDirection = Vec3.directionFromRotation(
                Mth.clamp(cameraPitchDegrees, -90.0F, 90.0F), Mth.wrapDegrees(cameraYawDegrees));
        if (!finite(worldDirection) || worldDirection.lengthSqr() < 1.0E-8) {
            return;
        }
        synchronized (DIRECT_AIM) {
            DIRECT_AIM.put(player, new AimSample(worldDirection.normalize(), player.level().getGameTime()));
        }
        if (!activationLogged) {
            activationLogged = true;
            StabilizedTurret.LOGGER.info(
                    "Enabled fire-control-owned aiming for Mianbao weapon stations on Sable");
        }
    }

    /**
     * Returns the stored direction while it is fresh and otherwise the player's own look vector,
     * removing a stale sample as a side effect; a null player gets Vec3.ZERO.
     */
    public static Vec3 directViewOrPlayerView(ServerPlayer player) {
        if (player == null) {
            return Vec3.ZERO;
        }
        synchronized (DIRECT_AIM) {
            AimSample sample = DIRECT_AIM.get(player);
            if (sample != null) {
                long now = player.level().getGameTime();
                // A sample stamped later than the current game time is also treated as stale.
                if (now < sample.tick() || now - sample.tick() > INPUT_TIMEOUT_TICKS) {
                    DIRECT_AIM.remove(player);
                    sample = null;
                }
            }
            return sample == null ? player.getLookAngle() : sample.direction();
        }
    }

    /**
     * Does nothing without a fresh sample, a session, a live sub-level and a live station block
     * entity. Otherwise it computes a target yaw and pitch in the structure frame, moves one
     * bounded step from the last commanded angles, and writes the result with setRotationDegrees.
     */
    public static void applyIndependentAim(ServerPlayer player) {
        if (player == null) {
            return;
        }
        AimSample sample = freshSample(player);
        if (sample == null) {
            return;
        }
        NativeSession session = nativeSession(player);
        if (session == null) {
            // The command state is forgotten only when the session itself is gone; other early
            // exits keep it.
            synchronized (COMMAND_STATE) {
                COMMAND_STATE.remove(player);
            }
            return;
        }
        SubLevel containing;
        try {
            containing = Sable.HELPER.getContaining(player.level(), session.pos());
        } catch (RuntimeException | LinkageError failure) {
            warnOnce("定位物理结构上的遥控武器站失败", failure);
            return;
        }
        if (containing == null || containing.isRemoved()) {
            return;
        }
        BlockEntity station = player.level().getBlockEntity(session.pos());
        if (station == null || station.isRemoved()) {
            return;
        }
        try {
            // Inverse of the transform used in recordInput, bringing the world sample back into
            // the structure's local frame.
            Vector3d localVector = containing.logicalPose().transformNormalInverse(
                    new Vector3d(sample.direction().x, sample.direction().y, sample.direction().z));
            Vec3 localDirection = new Vec3(localVector.x, localVector.y, localVector.z);
            if (!finite(localDirection) || localDirection.lengthSqr() < 1.0E-8) {
                return;
            }
            localDirection = localDirection.normalize();
            // The y component is clamped to asin's domain against rounding; y = 0.5 gives 30
            // degrees, while y = 0.95 gives about 71.8 and is clamped to 65.
            float targetPitch = Mth.clamp((float) Math.toDegrees(Math.asin(
                    Mth.clamp(localDirection.y, -1.0D, 1.0D))), MIN_PITCH, MAX_PITCH);
            // atan2(x, -z) puts yaw 0 at -Z and 90 at +X, matching directionFromUploadedAngles; a
            // +X direction with base facing EAST yields 90 - 90 = 0.
            float localWorldYaw = (float) Math.toDegrees(Math.atan2(localDirection.x, -localDirection.z));
            float targetYaw = Mth.wrapDegrees(localWorldYaw - baseYawDegrees(session.baseFacing()));
            if (!session.optical()) {
                targetYaw = Mth.clamp(targetYaw, DIRECT_MIN_YAW, DIRECT_MAX_YAW);
            }

            // Resolved on the station's runtime class on each call; a missing method throws
            // NoSuchMethodException, which is caught below and logged once.
            Method getYaw = station.getClass().getMethod("getYawDegrees");
            Method getPitch = station.getClass().getMethod("getPitchDegrees");
            Method setRotation = station.getClass().getMethod(
                    "setRotationDegrees", float.class, float.class);
            Object yawValue = getYaw.invoke(station);
            Object pitchValue = getPitch.invoke(station);
            if (!(yawValue instanceof Number yawNumber) || !(pitchValue instanceof Number pitchNumber)) {
                return;
            }
            float currentYaw = yawNumber.floatValue();
            float currentPitch = pitchNumber.floatValue();
            if (!Float.isFinite(currentYaw) || !Float.isFinite(currentPitch)) {
                return;
            }

            // Seeding from the station's current angles makes the first step start from where the
            // station actually points.
            CommandState command;
            synchronized (COMMAND_STATE) {
                command = COMMAND_STATE.get(player);
                UUID structureId = containing.getUniqueId();
                if (command == null || !command.pos.equals(session.pos())
                        || !Objects.equals(command.structureId, structureId)) {
                    command = new CommandState(session.pos().immutable(), structureId, currentYaw, currentPitch);
                    COMMAND_STATE.put(player, command);
                }
            }
            // Wrapping the difference takes the short way around: commanded 170, target -170 gives
            // a difference of 20, clamped to 3, so the next yaw is 173.
            float nextYaw = Mth.wrapDegrees(command.yaw
                    + Mth.clamp(Mth.wrapDegrees(targetYaw - command.yaw), -MAX_YAW_STEP, MAX_YAW_STEP));
            // Pitch is not wrapped; the step is clamped to 2.25 and the result is clamped back
            // into [-20, 65].
            float nextPitch = command.pitch
                    + Mth.clamp(targetPitch - command.pitch, -MAX_PITCH_STEP, MAX_PITCH_STEP);
            nextPitch = Mth.clamp(nextPitch, MIN_PITCH, MAX_PITCH);
            // If this invoke throws, the catch skips the update below and the command state keeps
            // its previous angles.
            setRotation.invoke(station, nextYaw, nextPitch);
            synchronized (COMMAND_STATE) {
                command.yaw = nextYaw;
                command.pitch = nextPitch;
            }
            if (!finalWriterLogged) {
                finalWriterLogged = true;
                StabilizedTurret.LOGGER.info(
                        "Fire control is now the final Sable weapon-station attitude writer");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warnOnce("火控最终写入遥控武器站角度失败", failure);
        }
    }

    /**
     * Same freshness rule as directViewOrPlayerView, but it returns null instead of falling back
     * to the player's view.
     */
    private static @Nullable AimSample freshSample(ServerPlayer player) {
        synchronized (DIRECT_AIM) {
            AimSample sample = DIRECT_AIM.get(player);
            if (sample == null) {
                return null;
            }
            long now = player.level().getGameTime();
            if (now < sample.tick() || now - sample.tick() > INPUT_TIMEOUT_TICKS) {
                DIRECT_AIM.remove(player);
                return null;
            }
            return sample;
        }
    }

    /**
     * Yaw is relative to the base facing, with 0 toward -Z, 90 toward +X, and positive pitch
     * raising the vector. For example, facing SOUTH with yaw 30 gives world yaw 210, wrapped to
     * -150, which yields x = -0.5·cos(pitch) and z = 0.866·cos(pitch).
     */
    static Vec3 directionFromUploadedAngles(float yawDegrees, float pitchDegrees,
            Direction baseFacing) {
        float worldYaw = Mth.wrapDegrees(yawDegrees + baseYawDegrees(baseFacing));
        double yawRadians = Math.toRadians(worldYaw);
        double pitchRadians = Math.toRadians(pitchDegrees);
        double horizontal = Math.cos(pitchRadians);
        return new Vec3(Math.sin(yawRadians) * horizontal,
                Math.sin(pitchRadians), -Math.cos(yawRadians) * horizontal);
    }

    /**
     * Returns null when reflection is unavailable, the player's UUID has no session, the binding
     * position is not a BlockPos, the block entity is missing, or getBaseFacing does not return a
     * Direction.
     */
    private static @Nullable NativeSession nativeSession(ServerPlayer player) {
        if (!ensureReflection()) {
            return null;
        }
        try {
            Object sessionsValue = sessionsField.get(null);
            if (!(sessionsValue instanceof Map<?, ?> sessions)) {
                return null;
            }
            Object session = sessions.get(player.getUUID());
            if (session == null) {
                return null;
            }
            // These handles were taken from one session entry; a session of another class makes
            // them throw, and the exception is caught below.
            boolean optical = sessionOpticalField.getBoolean(session);
            Object binding = sessionBindingField.get(session);
            Object posValue = bindingPosMethod.invoke(binding);
            if (!(posValue instanceof BlockPos pos)) {
                return null;
            }
            BlockEntity station = player.level().getBlockEntity(pos);
            if (station == null) {
                return null;
            }
            Object facingValue = station.getClass().getMethod("getBaseFacing").invoke(station);
            return facingValue instanceof Direction facing ? new NativeSession(pos, facing, optical) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warnOnce("读取面包原生直接操控会话失败", failure);
            return null;
        }
    }

    // Session field and binding accessor types are discovered once from a live session entry.
    private static boolean ensureReflection() {
        // Lock-free fast path once a lookup has finished; it reports whether all four handles
        // exist.
        if (reflectionLookupAttempted) {
            return sessionsField != null && sessionOpticalField != null
                    && sessionBindingField != null && bindingPosMethod != null;
        }
        synchronized (MianbaoRemoteWeaponStationDirectAimCompat.class) {
            if (reflectionLookupAttempted) {
                // The flag is already set here, so this recursive call takes the fast path and
                // returns immediately.
                return ensureReflection();
            }
            try {
                Class<?> manager = Class.forName(SESSION_MANAGER_CLASS);
                Field sessions = manager.getDeclaredField("SESSIONS");
                if (!Modifier.isStatic(sessions.getModifiers())
                        || !sessions.trySetAccessible()) {
                    throw new IllegalAccessException("SESSIONS is not accessible");
                }
                Object value = sessions.get(null);
                // The lookup needs a live session to learn the entry types. While the map is
                // empty the flag stays unset, so a later call retries the lookup.
                if (!(value instanceof Map<?, ?> map)) {
                    throw new IllegalStateException("native session map is missing");
                }
                if (map.isEmpty()) {
                    return false;
                }
                // An arbitrary live entry supplies the session class and, through its binding
                // value, the class that declares pos().
                Object session = map.values().iterator().next();
                Field optical = session.getClass().getDeclaredField("optical");
                Field binding = session.getClass().getDeclaredField("binding");
                if (!optical.trySetAccessible() || !binding.trySetAccessible()) {
                    throw new IllegalAccessException("native session fields are not accessible");
                }
                Object bindingValue = binding.get(session);
                // A null binding raises a NullPointerException here, which takes the failure path.
                Method pos = bindingValue.getClass().getMethod("pos");
                sessionsField = sessions;
                sessionOpticalField = optical;
                sessionBindingField = binding;
                bindingPosMethod = pos;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                warnOnce("初始化面包直接操控兼容失败", failure);
                sessionsField = null;
                sessionOpticalField = null;
                sessionBindingField = null;
                bindingPosMethod = null;
            }
            reflectionLookupAttempted = true;
            return sessionsField != null && sessionOpticalField != null && sessionBindingField != null
                    && bindingPosMethod != null;
        }
    }

    /**
     * Degrees added to a facing-relative yaw; NORTH, UP and DOWN all map to 0, and EAST at 90
     * matches +X in the atan2 convention above.
     */
    private static float baseYawDegrees(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            case EAST -> 90.0F;
            default -> 0.0F;
        };
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * One flag covers every message, so only the very first failure of any kind is logged.
     */
    private static void warnOnce(String message, Throwable failure) {
        if (warningLogged) {
            return;
        }
        synchronized (MianbaoRemoteWeaponStationDirectAimCompat.class) {
            if (warningLogged) {
                return;
            }
            warningLogged = true;
            StabilizedTurret.LOGGER.warn("{}：{}", message, failure.toString());
        }
    }
}
