/*
 * Carries a list of per-group aim data across the network and checks it both when built and when
 * decoded. Each GroupAim holds an origin and a direction plus three optional parts: a ballistic
 * trajectory, a muzzle frame on a body (with its own optional body motion), and a pair of sight
 * goals. The hand-written codec writes each optional part behind a boolean flag, so write and
 * readPayload must keep exactly the same field order. Every nested record validates in its
 * constructor, so a malformed or non-finite value in a received buffer throws during decoding
 * instead of reaching the handler.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

public record AimGroupSessionPayload(List<GroupAim> groups) implements CustomPacketPayload {
    /**
     * Upper bound on groups per payload. write sends at most this many without error, and
     * readPayload rejects any larger count, so a list of 200 groups arrives as its first 128.
     */
    private static final int MAX_GROUPS = 128;
    public static final Type<AimGroupSessionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "aim_groups"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AimGroupSessionPayload> STREAM_CODEC = StreamCodec.of(
            AimGroupSessionPayload::write, AimGroupSessionPayload::readPayload);

    /**
     * Holds launch velocity, gravity and drag settings for a projectile, plus an optional impact
     * point. The impact coordinates are encoded only when impactAvailable is true; otherwise
     * decoding fills them with zeros.
     */
    public record BallisticAim(double velocityX, double velocityY, double velocityZ, double gravity,
                               double drag, boolean quadraticDrag, int maxTicks,
                               boolean impactAvailable, double impactX, double impactY, double impactZ) {
        public BallisticAim {
            requireFinite(velocityX, velocityY, velocityZ, gravity, drag, impactX, impactY, impactZ);
            // maxTicks must lie in 1..1200 and drag must be non-negative, while gravity may be any
            // finite value, including a negative one.
            if (maxTicks < 1 || maxTicks > 1_200 || drag < 0.0) {
                throw new IllegalArgumentException("Invalid cannon trajectory limits");
            }
        }
    }

    /**
     * Holds the position, centre-of-mass offset, velocities and orientation of the body that
     * carries a muzzle. The quaternion is copied on the way in because Quaterniond is mutable, so
     * a caller's later changes to its own instance don't reach the record.
     */
    public record BodyMotion(Vec3 position, Vec3 localCOM,
                             Vec3 linearVelocity, Vec3 angularVelocity, Quaterniond orientation) {
        public BodyMotion {
            if (position == null || localCOM == null || linearVelocity == null
                    || angularVelocity == null || orientation == null) {
                throw new IllegalArgumentException("Missing muzzle motion");
            }
            // The null check above has to run first, because List.of throws NullPointerException
            // on a null element instead of the IllegalArgumentException used here.
            for (Vec3 value : List.of(position, localCOM, linearVelocity, angularVelocity)) {
                requireFinite(value.x, value.y, value.z);
            }
            requireFinite(orientation.x, orientation.y, orientation.z, orientation.w);
            // A quaternion with squared length below 1e-12 can't represent a rotation. Longer
            // quaternions are stored as given, without normalizing.
            if (orientation.lengthSquared() < 1e-12) {
                throw new IllegalArgumentException("Invalid body orientation");
            }
            orientation = new Quaterniond(orientation);
        }

        /**
         * Returns a fresh copy on each call, so changing the result leaves the record unchanged;
         * write relies on this accessor.
         */
        @Override
        public Quaterniond orientation() { return new Quaterniond(orientation); }
    }

    /**
     * Holds a muzzle origin and forward direction in the body's local coordinates, plus muzzle
     * speed and optional body motion. The four-argument constructor leaves motion null.
     */
    public record MuzzleFrame(UUID bodyId, Vec3 localOrigin, Vec3 localForward, double muzzleSpeed,
                              @Nullable BodyMotion motion) {
        public MuzzleFrame(UUID bodyId, Vec3 localOrigin, Vec3 localForward, double muzzleSpeed) {
            this(bodyId, localOrigin, localForward, muzzleSpeed, null);
        }

        public MuzzleFrame {
            // muzzleSpeed < 0.0 is false for NaN, so a NaN speed passes this check and is rejected
            // by requireFinite below.
            if (bodyId == null || localOrigin == null || localForward == null || muzzleSpeed < 0.0
                    || localForward.lengthSqr() < 1e-12) {
                throw new IllegalArgumentException("Invalid muzzle frame");
            }
            requireFinite(localOrigin.x, localOrigin.y, localOrigin.z,
                    localForward.x, localForward.y, localForward.z, muzzleSpeed);
            // The forward vector is stored at unit length, so (0, 0, 5) becomes (0, 0, 1). Because
            // of this, the value written to the buffer is already normalized and survives a round
            // trip unchanged.
            localForward = localForward.normalize();
        }
    }

    /**
     * Holds two goal vectors and an interpolation tick; the two-argument constructor uses tick 0.
     * Neither vector may be near zero length, but the tick itself is not range-checked.
     */
    public record SightAim(Vec3 launchGoal, Vec3 geometricGoal, int interpolationTick) {
        public SightAim(Vec3 launchGoal, Vec3 geometricGoal) {
            this(launchGoal, geometricGoal, 0);
        }

        public SightAim {
            if (launchGoal == null || geometricGoal == null
                    || launchGoal.lengthSqr() < 1e-12 || geometricGoal.lengthSqr() < 1e-12) {
                throw new IllegalArgumentException("Invalid cannon sight goals");
            }
            requireFinite(launchGoal.x, launchGoal.y, launchGoal.z,
                    geometricGoal.x, geometricGoal.y, geometricGoal.z);
        }
    }

    /**
     * The three shorter constructors chain downward, filling the trailing optional parts with
     * null. Only finiteness is checked here, so the direction may be zero or of any length.
     */
    public record GroupAim(double originX, double originY, double originZ,
                           double directionX, double directionY, double directionZ,
                           @Nullable BallisticAim ballistic, @Nullable MuzzleFrame frame,
                           @Nullable SightAim sightAim) {
        public GroupAim(double originX, double originY, double originZ,
                        double directionX, double directionY, double directionZ,
                        @Nullable BallisticAim ballistic, @Nullable MuzzleFrame frame) {
            this(originX, originY, originZ, directionX, directionY, directionZ, ballistic, frame, null);
        }

        public GroupAim(double originX, double originY, double originZ,
                        double directionX, double directionY, double directionZ,
                        @Nullable BallisticAim ballistic) {
            this(originX, originY, originZ, directionX, directionY, directionZ, ballistic, null);
        }

        public GroupAim(double originX, double originY, double originZ,
                        double directionX, double directionY, double directionZ) {
            this(originX, originY, originZ, directionX, directionY, directionZ, null);
        }

        public GroupAim {
            requireFinite(originX, originY, originZ, directionX, directionY, directionZ);
        }
    }

    public AimGroupSessionPayload {
        // A null list becomes empty; any other list is copied into an immutable list, and
        // List.copyOf throws on null elements.
        groups = groups == null ? List.of() : List.copyOf(groups);
    }

    /**
     * Builds a payload with no groups, which encodes as a single varint 0.
     */
    public static AimGroupSessionPayload inactive() { return new AimGroupSessionPayload(List.of()); }

    public static void handle(AimGroupSessionPayload payload, IPayloadContext context) {
        // Work is queued onto the main thread, and the client handler is called only when running
        // on the client distribution.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleAimGroups(payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static AimGroupSessionPayload readPayload(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A negative or oversized count from a corrupt buffer is rejected before the list is
        // allocated.
        if (count < 0 || count > MAX_GROUPS) throw new IllegalArgumentException("Invalid aim group count: " + count);
        List<GroupAim> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double ox = buf.readDouble(), oy = buf.readDouble(), oz = buf.readDouble();
            double dx = buf.readDouble(), dy = buf.readDouble(), dz = buf.readDouble();
            BallisticAim ballistic = null;
            if (buf.readBoolean()) {
                double vx = buf.readDouble(), vy = buf.readDouble(), vz = buf.readDouble();
                double gravity = buf.readDouble(), drag = buf.readDouble();
                boolean quadratic = buf.readBoolean();
                int maxTicks = buf.readVarInt();
                boolean impact = buf.readBoolean();
                // Java evaluates arguments left to right, so the three impact reads happen in x,
                // y, z order, and only when the flag was set, which matches write.
                ballistic = new BallisticAim(vx, vy, vz, gravity, drag, quadratic, maxTicks, impact,
                        impact ? buf.readDouble() : 0.0, impact ? buf.readDouble() : 0.0,
                        impact ? buf.readDouble() : 0.0);
            }
            MuzzleFrame frame = null;
            if (buf.readBoolean()) {
                UUID body = buf.readUUID();
                Vec3 localOrigin = readVector(buf);
                Vec3 localForward = readVector(buf);
                double muzzleSpeed = buf.readDouble();
                BodyMotion motion = null;
                if (buf.readBoolean()) {
                    Vec3 position = readVector(buf), localCOM = readVector(buf);
                    Vec3 linear = readVector(buf), angular = readVector(buf);
                    motion = new BodyMotion(position, localCOM, linear, angular,
                            new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
                }
                frame = new MuzzleFrame(body, localOrigin, localForward, muzzleSpeed, motion);
            }
            SightAim sightAim = null;
            if (buf.readBoolean()) {
                // The tick is a fixed four-byte int rather than a varint and comes before the two
                // goals. The first readVector call becomes launchGoal.
                int interpolationTick = buf.readInt();
                sightAim = new SightAim(readVector(buf), readVector(buf), interpolationTick);
            }
            groups.add(new GroupAim(ox, oy, oz, dx, dy, dz, ballistic, frame, sightAim));
        }
        return new AimGroupSessionPayload(List.copyOf(groups));
    }

    private static void write(RegistryFriendlyByteBuf buf, AimGroupSessionPayload payload) {
        // Groups beyond MAX_GROUPS are dropped here, so the written count always passes the
        // reader's limit.
        int count = Math.min(MAX_GROUPS, payload.groups.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            GroupAim group = payload.groups.get(i);
            buf.writeDouble(group.originX); buf.writeDouble(group.originY); buf.writeDouble(group.originZ);
            buf.writeDouble(group.directionX); buf.writeDouble(group.directionY); buf.writeDouble(group.directionZ);
            buf.writeBoolean(group.ballistic != null);
            if (group.ballistic != null) {
                BallisticAim b = group.ballistic;
                buf.writeDouble(b.velocityX); buf.writeDouble(b.velocityY); buf.writeDouble(b.velocityZ);
                buf.writeDouble(b.gravity); buf.writeDouble(b.drag); buf.writeBoolean(b.quadraticDrag);
                buf.writeVarInt(b.maxTicks); buf.writeBoolean(b.impactAvailable);
                if (b.impactAvailable) { buf.writeDouble(b.impactX); buf.writeDouble(b.impactY); buf.writeDouble(b.impactZ); }
            }
            buf.writeBoolean(group.frame != null);
            if (group.frame != null) {
                MuzzleFrame f = group.frame;
                buf.writeUUID(f.bodyId);
                // Each vector is three raw doubles, the same layout that readVector consumes.
                for (Vec3 value : List.of(f.localOrigin, f.localForward)) {
                    buf.writeDouble(value.x); buf.writeDouble(value.y); buf.writeDouble(value.z);
                }
                buf.writeDouble(f.muzzleSpeed);
                buf.writeBoolean(f.motion != null);
                if (f.motion != null) {
                    BodyMotion m = f.motion;
                    for (Vec3 value : List.of(m.position, m.localCOM, m.linearVelocity, m.angularVelocity)) {
                        buf.writeDouble(value.x); buf.writeDouble(value.y); buf.writeDouble(value.z);
                    }
                    Quaterniond q = m.orientation();
                    buf.writeDouble(q.x); buf.writeDouble(q.y); buf.writeDouble(q.z); buf.writeDouble(q.w);
                }
            }
            buf.writeBoolean(group.sightAim != null);
            if (group.sightAim != null) {
                buf.writeInt(group.sightAim.interpolationTick);
                for (Vec3 value : List.of(group.sightAim.launchGoal, group.sightAim.geometricGoal)) {
                    buf.writeDouble(value.x); buf.writeDouble(value.y); buf.writeDouble(value.z);
                }
            }
        }
    }

    private static Vec3 readVector(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Rejects NaN and both infinities; the message doesn't name which value failed.
     */
    private static void requireFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite cannon aim");
        }
    }
}
