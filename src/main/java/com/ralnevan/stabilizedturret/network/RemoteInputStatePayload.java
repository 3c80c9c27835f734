/*
 * Carries a remote controller's input state from client to server: the controller kind, a hub
 * position, the held keys, an optional rangefinder ray, queued wheel pulses and the keys the
 * client observed. The canonical constructor copies the three collections into immutable ones. The
 * shorter constructors chain down to the full one, and observed defaults to the key list for the
 * controller type. On receipt, handle queues work on the main thread and passes all six fields to
 * RemoteInputTracker.update for a server player. write and read must keep the same field order,
 * and read checks each count against a fixed limit before reading any strings.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.AimRayLimits;
import com.ralnevan.stabilizedturret.content.controller.DriveByWireCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteInputTracker;
import com.ralnevan.stabilizedturret.content.remote.ControllerPulseQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record RemoteInputStatePayload(
        boolean advanced,
        BlockPos hubPos,
        Set<String> pressed,
        @Nullable RemoteInputStatePayload.RangeSample rangeSample,
        List<ControllerPulseQueue.Pulse> wheelPulses,
        Set<String> observed
) implements CustomPacketPayload {
    public static final Type<RemoteInputStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_fire_control",
            "remote_input_state"
    ));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteInputStatePayload> STREAM_CODEC =
            StreamCodec.of(RemoteInputStatePayload::write, RemoteInputStatePayload::read);

    /**
     * Replaces the incoming collections with immutable copies, so later changes to the caller's
     * sets or list do not reach the payload; Set.copyOf and List.copyOf throw on a null collection
     * or a null element, so a null key fails construction.
     */
    public RemoteInputStatePayload {
        pressed = Set.copyOf(pressed);
        wheelPulses = List.copyOf(wheelPulses);
        observed = Set.copyOf(observed);
    }

    /**
     * Form with no wheel pulses; it chains to the five-argument constructor, which then supplies
     * the observed keys.
     */
    public RemoteInputStatePayload(boolean advanced, BlockPos hubPos, Set<String> pressed,
                                   @Nullable RangeSample rangeSample) {
        this(advanced, hubPos, pressed, rangeSample, List.of());
    }

    /**
     * Form with neither a rangefinder sample nor wheel pulses.
     */
    public RemoteInputStatePayload(boolean advanced, BlockPos hubPos, Set<String> pressed) {
        this(advanced, hubPos, pressed, null);
    }

    /**
     * Defaults observed to the keys DriveByWireCompat lists for the controller type, where true
     * selects ADVANCED and false selects NORMAL.
     */
    public RemoteInputStatePayload(boolean advanced, BlockPos hubPos, Set<String> pressed,
                                   @Nullable RangeSample rangeSample, List<ControllerPulseQueue.Pulse> wheelPulses) {
        this(advanced, hubPos, pressed, rangeSample, wheelPulses,
                Set.copyOf(DriveByWireCompat.keyList(advanced
                        ? RemoteControllerCompat.Type.ADVANCED
                        : RemoteControllerCompat.Type.NORMAL)));
    }

    /**
     * Packets whose context player is not a ServerPlayer are dropped; the advanced flag maps back
     * to the controller type the same way the defaulting constructor maps it.
     */
    public static void handle(RemoteInputStatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var player = ctx.player();
            if (player instanceof ServerPlayer serverPlayer) {
                RemoteInputTracker.update(
                        serverPlayer,
                        payload.advanced ? RemoteControllerCompat.Type.ADVANCED : RemoteControllerCompat.Type.NORMAL,
                        payload.hubPos,
                        payload.pressed,
                        payload.rangeSample,
                        payload.wheelPulses,
                        payload.observed
                );
            }
        });
    }

    /**
     * Wire layout: advanced, hubPos, the pressed count and keys, a sample presence flag and
     * sample, the pulse count with each pulse's steps, input count and keys, then the observed
     * count and keys; every key uses the same 32-character cap as read.
     */
    private static void write(RegistryFriendlyByteBuf buffer, RemoteInputStatePayload payload) {
        buffer.writeBoolean(payload.advanced);
        buffer.writeBlockPos(payload.hubPos);
        buffer.writeVarInt(payload.pressed.size());

        for (String key : payload.pressed) {
            buffer.writeUtf(key, 32);
        }

        // The three vectors and the hit flag follow only when this flag is true, which is how read
        // tells a missing sample apart.
        buffer.writeBoolean(payload.rangeSample != null);
        if (payload.rangeSample != null) {
            writeVector(buffer, payload.rangeSample.origin);
            writeVector(buffer, payload.rangeSample.direction);
            writeVector(buffer, payload.rangeSample.target);
            buffer.writeBoolean(payload.rangeSample.hit);
        }
        buffer.writeVarInt(payload.wheelPulses.size());
        for (var pulse : payload.wheelPulses) {
            buffer.writeVarInt(pulse.steps());
            buffer.writeVarInt(pulse.inputs().size());
            for (String key : pulse.inputs()) {
                buffer.writeUtf(key, 32);
            }
        }
        buffer.writeVarInt(payload.observed.size());
        for (String key : payload.observed) {
            buffer.writeUtf(key, 32);
        }
    }

    /**
     * Reads in exactly the order write uses; any out-of-range count throws
     * IllegalArgumentException, which aborts decoding of this packet.
     */
    private static RemoteInputStatePayload read(RegistryFriendlyByteBuf buffer) {
        boolean advanced = buffer.readBoolean();
        BlockPos hubPos = buffer.readBlockPos();
        int pressedSize = buffer.readVarInt();

        // Bounds the pressed count to 0..26 before any string is read, so a large count cannot
        // drive a long read loop; a count of 27 throws even if 27 keys follow.
        if (pressedSize < 0 || pressedSize > 26) {
            throw new IllegalArgumentException("Too many remote inputs");
        }

        // A HashSet drops repeated keys, so a packet that lists the same key twice yields one
        // entry.
        Set<String> pressed = new HashSet<>();

        for (int i = 0; i < pressedSize; i++) {
            pressed.add(buffer.readUtf(32));
        }

        RangeSample rangeSample = null;
        // Arguments are evaluated left to right, matching the origin, direction, target, hit order
        // of write; constructing the sample runs its validation, so a bad ray from the wire throws
        // here.
        if (buffer.readBoolean()) {
            rangeSample = new RangeSample(
                    readVector(buffer),
                    readVector(buffer),
                    readVector(buffer),
                    buffer.readBoolean()
            );
        }

        int pulseCount = buffer.readVarInt();
        // Allows at most 64 pulses, and each pulse must have 1..16 steps and 1..26 inputs; for
        // example, steps of 0 or 17 throw.
        if (pulseCount < 0 || pulseCount > 64) {
            throw new IllegalArgumentException("Too many wheel pulses");
        }
        List<ControllerPulseQueue.Pulse> pulses = new ArrayList<>();
        for (int i = 0; i < pulseCount; i++) {
            int steps = buffer.readVarInt();
            int size = buffer.readVarInt();
            if (steps < 1 || steps > 16 || size < 1 || size > 26) {
                throw new IllegalArgumentException("Invalid wheel pulse");
            }
            Set<String> inputs = new HashSet<>();
            for (int j = 0; j < size; j++) {
                inputs.add(buffer.readUtf(32));
            }
            pulses.add(new ControllerPulseQueue.Pulse(inputs, steps));
        }
        int observedSize = buffer.readVarInt();
        if (observedSize < 0 || observedSize > 26) {
            throw new IllegalArgumentException("Too many observed inputs");
        }
        Set<String> observed = new HashSet<>();
        for (int i = 0; i < observedSize; i++) {
            observed.add(buffer.readUtf(32));
        }

        // The canonical constructor copies again, so pulses and observed also end up immutable.
        return new RemoteInputStatePayload(advanced, hubPos, Set.copyOf(pressed), rangeSample, pulses, observed);
    }
    /**
     * Writes three raw doubles, x then y then z; NaN and infinities are not filtered here and are
     * rejected by RangeSample when read.
     */
    private static void writeVector(RegistryFriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.x);
        buffer.writeDouble(vector.y);
        buffer.writeDouble(vector.z);
    }

    private static Vec3 readVector(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Explicit accessor that carries the Nullable mark; it returns null when the client sent no
     * sample.
     */
    public @Nullable RangeSample rangeSample() {
        return rangeSample;
    }

    /** Client rangefinder ray sent along with the input state. */
    public record RangeSample(Vec3 origin, Vec3 direction, Vec3 target, boolean hit) {
        /**
         * Canonical constructor that rejects null or non-finite vectors, a direction with squared
         * length under 1e-12, and a target that AimRayLimits.withinTargetRange refuses; it then
         * stores the direction normalized, so (0, 0, 2) is kept as (0, 0, 1).
         */
        public RangeSample(Vec3 origin, Vec3 direction, Vec3 target, boolean hit) {
            for (Vec3 vector : new Vec3[]{origin, direction, target}) {
                if (vector == null || !Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z)) {
                    throw new IllegalArgumentException("Invalid rangefinder ray");
                }
            }
            if (direction.lengthSqr() < 1.0E-12D || !AimRayLimits.withinTargetRange(origin, target)) {
                throw new IllegalArgumentException("Invalid rangefinder distance");
            }
            direction = direction.normalize();
            // The projection of origin-to-target on the unit direction must be positive, so a
            // target beside or behind the origin fails; for example, origin (0, 0, 0), direction
            // (0, 0, 1) and target (0, 0, -5) give -5 and throw.
            if (target.subtract(origin).dot(direction) <= 0.0D) {
                throw new IllegalArgumentException("Rangefinder target behind camera");
            }
            this.origin = origin;
            this.direction = direction;
            this.target = target;
            this.hit = hit;
        }

        /**
         * Returns null instead of throwing when AimRayLimits.isForwardTarget rejects the ray; if
         * that check passes but a constructor check fails, the exception still propagates.
         */
        public static @Nullable RangeSample tryCreate(Vec3 origin, Vec3 direction, Vec3 target, boolean hit) {
            return AimRayLimits.isForwardTarget(origin, direction, target)
                    ? new RangeSample(origin, direction, target, hit) : null;
        }
    }
}
