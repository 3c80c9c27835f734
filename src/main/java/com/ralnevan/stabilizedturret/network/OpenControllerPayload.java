/*
 * Carries a stabilizer controller's full settings from server to client as one record and encodes
 * it with a hand-written codec. write sends every field in a fixed order, nests each BoundDevice's
 * own layout and uses the shared helpers for yaw limits and string lists. read consumes the bytes
 * in that same sequence and rebuilds the record. handle then queues the work that opens the
 * controller screen on a physical client. The two sides share no state, so the order of the writes
 * and the reads is the only contract between them, and adding or reordering a field means changing
 * both methods together.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarCaptureAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server-to-client snapshot of a stabilizer controller's settings, sent when a player opens its
 * screen. controllerSubLevelId is null for a controller directly in the level. The frequency names
 * come in first/second pairs for frequency slots 0-13 and then 15.
 */
public record OpenControllerPayload(BlockPos pos, @Nullable UUID controllerSubLevelId,
                                    double depression, double elevation, double yawSpeed, YawLimits yawLimits,
                                    double pitchSpeed, boolean yawReversed, boolean pitchReversed,
                                    boolean yawBearingHeadHidden, boolean pitchBearingHeadHidden,
                                    double thirdPersonHeight, double viewAimOffsetX, double viewAimOffsetY,
                                    double yawOffsetX, double yawOffsetY, double yawOffsetZ,
                                    double pitchOffsetX, double pitchOffsetY, double pitchOffsetZ,
                                    double scopeOffsetX, double scopeOffsetY, double scopeOffsetZ,
                                    int scopePreset, boolean stabilizerEnabled, boolean stabilizerReactionEnabled,
                                    double cannonRecoilMagnitude, boolean mobileShotCompensationEnabled,
                                    boolean headAimEnabled, boolean remoteHeadAimEnabled,
                                    boolean remoteTerminalAvailable,
                                    double podCannonDepression, double podCannonElevation,
                                    double radarRange, double radarDepression, double radarElevation,
                                    double aaProximityFuseRange, double radarHudScale,
                                    double radarHudX, double radarHudY,
                                    AircraftRadarPresets aircraftRadarPresets, AircraftRadarAngles aircraftRadarAngles,
                                    AircraftRadarCaptureAngles aircraftRadarCaptureAngles,
                                    double aircraftProximityFuseRange, double aircraftFuseSafetySeconds,
                                    double aircraftRadarMinimumTargetSpeed,
                                    double aircraftRadarHudScale, double aircraftRadarHudX, double aircraftRadarHudY,
                                    double rwrRange, double rwrScale, boolean aircraftRocketSalvoMode,
                                    Component scopeFirst, Component scopeSecond,
                                    Component thermalFirst, Component thermalSecond,
                                    Component opticalLockFirst, Component opticalLockSecond,
                                    Component missileFireFirst, Component missileFireSecond,
                                    Component aaMissileFireFirst, Component aaMissileFireSecond,
                                    Component radarLockFirst, Component radarLockSecond,
                                    Component aircraftMissileFireFirst, Component aircraftMissileFireSecond,
                                    Component aircraftWeaponCycleFirst, Component aircraftWeaponCycleSecond,
                                    Component aircraftTargetCycleFirst, Component aircraftTargetCycleSecond,
                                    Component podViewFirst, Component podViewSecond,
                                    Component airToGroundLockFirst, Component airToGroundLockSecond,
                                    Component countermeasureFireFirst, Component countermeasureFireSecond,
                                    Component freeLookFirst, Component freeLookSecond,
                                    Component televisionGuidanceFirst, Component televisionGuidanceSecond,
                                    Component laserRangeFirst, Component laserRangeSecond,
                                    List<String> normalRemoteKeys, List<String> advancedRemoteKeys,
                                    List<BoundDevice> devices, CompoundTag inputState,
                                    boolean virtualScopeEnabled, String virtualScopeUnavailableReason
) implements CustomPacketPayload {

    // Identifier for this payload, built from the "create_fire_control" namespace and the
    // "open_controller" path; type() returns it so the network layer can match incoming bytes to
    // this codec.
    public static final Type<OpenControllerPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_controller"));

    /**
     * write and read must keep the same field order and presence flags, or every later field is
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenControllerPayload> STREAM_CODEC =
            StreamCodec.of(OpenControllerPayload::write, OpenControllerPayload::read);

    /**
     * One bound device as listed on the controller screen. slot is the binding slot name and
     * subLevel only says whether the device sits on a sub-level. The bearing settings (depression
     * through yawLimits) are NaN, false, zero and UNLIMITED for devices that are not yaw or pitch
     * bearings; podMode is null and podOrder -1 for devices that are not cannon mounts.
     */
    public record BoundDevice(String slot, int index, String translationKey, BlockPos targetPos, boolean subLevel,
                              @Nullable String podMode, int podOrder, boolean podReversed, int bearingGroup,
                              double depression, double elevation, double speed, boolean reversed,
                              boolean headHidden, double offsetX, double offsetY, double offsetZ,
                              YawLimits yawLimits) {
        /**
         * Constructor for a device that is not a yaw or pitch bearing; it delegates with
         * bearingGroup -1 and the neutral bearing values, so callers only fill in the slot,
         * position and cannon-mount fields.
         */
        public BoundDevice(String slot, int index, String translationKey, BlockPos targetPos, boolean subLevel,
                           @Nullable String podMode, int podOrder, boolean podReversed) {
            // bearingGroup is -1 here, alongside the NaN angles, zero offsets and UNLIMITED yaw
            // limits, so a reader can tell a non-bearing device from a real group index.
            this(slot, index, translationKey, targetPos, subLevel, podMode, podOrder, podReversed, -1,
                    Double.NaN, Double.NaN, Double.NaN, false, false, 0.0, 0.0, 0.0, YawLimits.UNLIMITED);
        }

        /**
         * Shortest form, for a device that is neither a bearing nor a cannon mount: podMode null,
         * podOrder -1, podReversed false, and then the bearing defaults from the constructor
         * above.
         */
        public BoundDevice(String slot, int index, String translationKey, BlockPos targetPos, boolean subLevel) {
            this(slot, index, translationKey, targetPos, subLevel, null, -1, false);
        }

        /**
         * Encodes one device in the fixed order slot, index, key, position, subLevel, optional
         * podMode, pod fields, bearing fields, offsets and yaw limits. BoundDevice.read must
         * consume exactly this sequence.
         */
        private static void write(RegistryFriendlyByteBuf buf, BoundDevice device) {
            buf.writeUtf(device.slot);
            buf.writeVarInt(device.index);
            buf.writeUtf(device.translationKey);
            buf.writeBlockPos(device.targetPos);
            buf.writeBoolean(device.subLevel);
            // A presence flag precedes podMode because a null string cannot be written; read
            // checks the same flag before reading the string.
            buf.writeBoolean(device.podMode != null);
            if (device.podMode != null) buf.writeUtf(device.podMode);
            buf.writeVarInt(device.podOrder);
            buf.writeBoolean(device.podReversed);
            buf.writeVarInt(device.bearingGroup);
            // NaN angles and speed from the short constructors are written as ordinary doubles and
            // arrive as NaN on the client.
            buf.writeDouble(device.depression);
            buf.writeDouble(device.elevation);
            buf.writeDouble(device.speed);
            buf.writeBoolean(device.reversed);
            buf.writeBoolean(device.headHidden);
            buf.writeDouble(device.offsetX);
            buf.writeDouble(device.offsetY);
            buf.writeDouble(device.offsetZ);
            // Yaw limits go last as two doubles and a varint, matching readYawLimits as the final
            // constructor argument in read.
            writeYawLimits(buf, device.yawLimits);
        }

        /**
         * Mirrors BoundDevice.write field for field. Java evaluates the declarators and the
         * constructor arguments left to right, so each read happens in stream order, and
         * readYawLimits, as the last argument, runs after the offsets.
         */
        private static BoundDevice read(RegistryFriendlyByteBuf buf) {
            String slot = buf.readUtf();
            int index = buf.readVarInt();
            String translationKey = buf.readUtf();
            BlockPos targetPos = buf.readBlockPos();
            boolean subLevel = buf.readBoolean();
            // true means a podMode string follows; false leaves podMode null and goes straight to
            // podOrder.
            String podMode = buf.readBoolean() ? buf.readUtf() : null;
            int podOrder = buf.readVarInt();
            boolean podReversed = buf.readBoolean();
            int bearingGroup = buf.readVarInt();
            // Several locals in one declaration are still read from the buffer in order:
            // depression first, then elevation, then speed.
            double depression = buf.readDouble(), elevation = buf.readDouble(), speed = buf.readDouble();
            boolean reversed = buf.readBoolean(), headHidden = buf.readBoolean();
            double offsetX = buf.readDouble(), offsetY = buf.readDouble(), offsetZ = buf.readDouble();
            return new BoundDevice(slot, index, translationKey, targetPos, subLevel, podMode, podOrder, podReversed,
                    bearingGroup, depression, elevation, speed, reversed, headHidden, offsetX, offsetY, offsetZ,
                    readYawLimits(buf));
        }
    }

    // Encodes the whole snapshot: position, optional sub-level id, bearing and view settings,
    // radar and aircraft settings, the 30 frequency names, the two key lists, the devices, the
    // input-state tag and finally the virtual-scope fields.
    private static void write(RegistryFriendlyByteBuf buf, OpenControllerPayload p) {
        buf.writeBlockPos(p.pos);
        // A presence flag comes before the UUID so a null id can be sent.
        buf.writeBoolean(p.controllerSubLevelId != null);
        if (p.controllerSubLevelId != null) buf.writeUUID(p.controllerSubLevelId);
        buf.writeDouble(p.depression);
        buf.writeDouble(p.elevation);
        buf.writeDouble(p.yawSpeed);
        // Yaw limits sit between yawSpeed and pitchSpeed as left, right and centerDirection; read
        // calls readYawLimits at that same point.
        writeYawLimits(buf, p.yawLimits);
        buf.writeDouble(p.pitchSpeed);
        buf.writeBoolean(p.yawReversed);
        buf.writeBoolean(p.pitchReversed);
        buf.writeBoolean(p.yawBearingHeadHidden);
        buf.writeBoolean(p.pitchBearingHeadHidden);
        buf.writeDouble(p.thirdPersonHeight);
        buf.writeDouble(p.viewAimOffsetX);
        buf.writeDouble(p.viewAimOffsetY);
        buf.writeDouble(p.yawOffsetX);
        buf.writeDouble(p.yawOffsetY);
        buf.writeDouble(p.yawOffsetZ);
        buf.writeDouble(p.pitchOffsetX);
        buf.writeDouble(p.pitchOffsetY);
        buf.writeDouble(p.pitchOffsetZ);
        buf.writeDouble(p.scopeOffsetX);
        buf.writeDouble(p.scopeOffsetY);
        buf.writeDouble(p.scopeOffsetZ);
        // scopePreset is a varint, so small preset numbers take a single byte.
        buf.writeVarInt(p.scopePreset);
        buf.writeBoolean(p.stabilizerEnabled);
        buf.writeBoolean(p.stabilizerReactionEnabled);
        buf.writeDouble(p.cannonRecoilMagnitude);
        buf.writeBoolean(p.mobileShotCompensationEnabled);
        buf.writeBoolean(p.headAimEnabled);
        buf.writeBoolean(p.remoteHeadAimEnabled);
        buf.writeBoolean(p.remoteTerminalAvailable);
        buf.writeDouble(p.podCannonDepression);
        buf.writeDouble(p.podCannonElevation);
        buf.writeDouble(p.radarRange);
        buf.writeDouble(p.radarDepression);
        buf.writeDouble(p.radarElevation);
        buf.writeDouble(p.aaProximityFuseRange);
        buf.writeDouble(p.radarHudScale);
        buf.writeDouble(p.radarHudX);
        buf.writeDouble(p.radarHudY);
        // These three nested values use their own codecs, so their byte layout is defined by those
        // types; read decodes them in the same order, presets then angles then capture angles.
        AircraftRadarPresets.STREAM_CODEC.encode(buf, p.aircraftRadarPresets);
        AircraftRadarAngles.STREAM_CODEC.encode(buf, p.aircraftRadarAngles);
        AircraftRadarCaptureAngles.STREAM_CODEC.encode(buf, p.aircraftRadarCaptureAngles);
        buf.writeDouble(p.aircraftProximityFuseRange);
        buf.writeDouble(p.aircraftFuseSafetySeconds);
        buf.writeDouble(p.aircraftRadarMinimumTargetSpeed);
        buf.writeDouble(p.aircraftRadarHudScale);
        buf.writeDouble(p.aircraftRadarHudX);
        buf.writeDouble(p.aircraftRadarHudY);
        buf.writeDouble(p.rwrRange);
        buf.writeDouble(p.rwrScale);
        buf.writeBoolean(p.aircraftRocketSalvoMode);
        // Frequency names in the record's order: first then second for each action.
        for (Component name : List.of(p.scopeFirst, p.scopeSecond, p.thermalFirst, p.thermalSecond,
                p.opticalLockFirst, p.opticalLockSecond, p.missileFireFirst, p.missileFireSecond,
                p.aaMissileFireFirst, p.aaMissileFireSecond, p.radarLockFirst, p.radarLockSecond,
                p.aircraftMissileFireFirst, p.aircraftMissileFireSecond,
                p.aircraftWeaponCycleFirst, p.aircraftWeaponCycleSecond,
                p.aircraftTargetCycleFirst, p.aircraftTargetCycleSecond, p.podViewFirst, p.podViewSecond,
                p.airToGroundLockFirst, p.airToGroundLockSecond,
                p.countermeasureFireFirst, p.countermeasureFireSecond, p.freeLookFirst, p.freeLookSecond,
                p.televisionGuidanceFirst, p.televisionGuidanceSecond, p.laserRangeFirst, p.laserRangeSecond)) {
            // Each name goes through the trusted component codec, one after another with no count
            // prefix, so read must know in advance that there are exactly 30 names.
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, name);
        }
        // Each list is written as a varint count followed by that many strings; readStrings reads
        // the count first and then the strings.
        writeStrings(buf, p.normalRemoteKeys);
        writeStrings(buf, p.advancedRemoteKeys);
        // The device count comes first so read knows how many BoundDevice entries follow; an empty
        // list writes 0 and no entries.
        buf.writeVarInt(p.devices.size());
        for (BoundDevice device : p.devices) BoundDevice.write(buf, device);
        // The input-state compound is written as NBT; read turns an end tag back into an empty
        // compound.
        buf.writeNbt(p.inputState);
        buf.writeBoolean(p.virtualScopeEnabled);
        // The unavailability reason is always written, even when the virtual scope is enabled,
        // because read always expects a string at this point.
        buf.writeUtf(p.virtualScopeUnavailableReason);
    }

    // Decodes in the exact order write uses and then assembles the record. Any difference in field
    // order or presence flags shifts every later read.
    private static OpenControllerPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // The presence flag decides whether the 16-byte UUID follows; false yields a null id,
        // meaning the controller sits directly in the level.
        UUID controllerSubLevelId = buf.readBoolean() ? buf.readUUID() : null;
        double depression = buf.readDouble(), elevation = buf.readDouble(), yawSpeed = buf.readDouble();
        YawLimits yawLimits = readYawLimits(buf);
        double pitchSpeed = buf.readDouble();
        boolean yawReversed = buf.readBoolean(), pitchReversed = buf.readBoolean();
        boolean yawBearingHeadHidden = buf.readBoolean(), pitchBearingHeadHidden = buf.readBoolean();
        double thirdPersonHeight = buf.readDouble();
        double viewAimOffsetX = buf.readDouble(), viewAimOffsetY = buf.readDouble();
        double yawOffsetX = buf.readDouble(), yawOffsetY = buf.readDouble(), yawOffsetZ = buf.readDouble();
        double pitchOffsetX = buf.readDouble(), pitchOffsetY = buf.readDouble(), pitchOffsetZ = buf.readDouble();
        double scopeOffsetX = buf.readDouble(), scopeOffsetY = buf.readDouble(), scopeOffsetZ = buf.readDouble();
        int scopePreset = buf.readVarInt();
        boolean stabilizerEnabled = buf.readBoolean(), stabilizerReactionEnabled = buf.readBoolean();
        double cannonRecoilMagnitude = buf.readDouble();
        boolean mobileShotCompensationEnabled = buf.readBoolean();
        boolean headAimEnabled = buf.readBoolean(), remoteHeadAimEnabled = buf.readBoolean();
        boolean remoteTerminalAvailable = buf.readBoolean();
        double podCannonDepression = buf.readDouble(), podCannonElevation = buf.readDouble();
        double radarRange = buf.readDouble(), radarDepression = buf.readDouble(), radarElevation = buf.readDouble();
        double aaProximityFuseRange = buf.readDouble(), radarHudScale = buf.readDouble();
        double radarHudX = buf.readDouble(), radarHudY = buf.readDouble();
        AircraftRadarPresets aircraftRadarPresets = AircraftRadarPresets.STREAM_CODEC.decode(buf);
        AircraftRadarAngles aircraftRadarAngles = AircraftRadarAngles.STREAM_CODEC.decode(buf);
        AircraftRadarCaptureAngles aircraftRadarCaptureAngles = AircraftRadarCaptureAngles.STREAM_CODEC.decode(buf);
        double aircraftProximityFuseRange = buf.readDouble(), aircraftFuseSafetySeconds = buf.readDouble();
        double aircraftRadarMinimumTargetSpeed = buf.readDouble();
        double aircraftRadarHudScale = buf.readDouble();
        double aircraftRadarHudX = buf.readDouble(), aircraftRadarHudY = buf.readDouble();
        double rwrRange = buf.readDouble(), rwrScale = buf.readDouble();
        boolean aircraftRocketSalvoMode = buf.readBoolean();
        // Size 30 matches the 15 first/second pairs write sends. For example, names[0] is
        // scopeFirst, names[1] scopeSecond, and names[29] laserRangeSecond, following the record's
        // parameter order.
        Component[] names = new Component[30];
        for (int i = 0; i < names.length; i++) names[i] = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        List<String> normalRemoteKeys = readStrings(buf);
        List<String> advancedRemoteKeys = readStrings(buf);
        // A varint can decode to a negative value from malformed bytes, so the next check rejects
        // it with a clear message before a list is built.
        int count = buf.readVarInt();
        if (count < 0) throw new IllegalArgumentException("Invalid bound device count: " + count);
        List<BoundDevice> devices = new ArrayList<>(count);
        // Each device consumes its own variable-length encoding, including the optional podMode
        // string, so entries must be read one by one in order.
        for (int i = 0; i < count; i++) devices.add(BoundDevice.read(buf));
        CompoundTag inputState = buf.readNbt();
        boolean virtualScopeEnabled = buf.readBoolean();
        String virtualScopeUnavailableReason = buf.readUtf();
        // The three lists are wrapped with List.copyOf, so the record handed to the screen holds
        // unmodifiable lists.
        return new OpenControllerPayload(pos, controllerSubLevelId, depression, elevation, yawSpeed, yawLimits,
                pitchSpeed, yawReversed, pitchReversed, yawBearingHeadHidden, pitchBearingHeadHidden,
                thirdPersonHeight, viewAimOffsetX, viewAimOffsetY, yawOffsetX, yawOffsetY, yawOffsetZ,
                pitchOffsetX, pitchOffsetY, pitchOffsetZ, scopeOffsetX, scopeOffsetY, scopeOffsetZ, scopePreset,
                stabilizerEnabled, stabilizerReactionEnabled, cannonRecoilMagnitude, mobileShotCompensationEnabled,
                headAimEnabled, remoteHeadAimEnabled, remoteTerminalAvailable, podCannonDepression,
                podCannonElevation, radarRange, radarDepression, radarElevation, aaProximityFuseRange,
                radarHudScale, radarHudX, radarHudY, aircraftRadarPresets, aircraftRadarAngles,
                aircraftRadarCaptureAngles, aircraftProximityFuseRange, aircraftFuseSafetySeconds,
                aircraftRadarMinimumTargetSpeed, aircraftRadarHudScale, aircraftRadarHudX, aircraftRadarHudY,
                rwrRange, rwrScale, aircraftRocketSalvoMode,
                names[0], names[1], names[2], names[3], names[4], names[5], names[6], names[7], names[8],
                names[9], names[10], names[11], names[12], names[13], names[14], names[15], names[16],
                names[17], names[18], names[19], names[20], names[21], names[22], names[23], names[24],
                names[25], names[26], names[27], names[28], names[29],
                List.copyOf(normalRemoteKeys), List.copyOf(advancedRemoteKeys), List.copyOf(devices),
                // An end tag reads back as null; the screen gets an empty compound instead.
                inputState == null ? new CompoundTag() : inputState,
                virtualScopeEnabled, virtualScopeUnavailableReason);
    }

    // Layout: left bound, right bound, then centerDirection as a varint; readYawLimits reads the
    // same three values in that order.
    private static void writeYawLimits(RegistryFriendlyByteBuf buf, YawLimits limits) {
        buf.writeDouble(limits.left());
        buf.writeDouble(limits.right());
        buf.writeVarInt(limits.centerDirection());
    }

    private static YawLimits readYawLimits(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so left is read before right, and
        // both are read before centerDirection, as writeYawLimits wrote them.
        return new YawLimits(buf.readDouble(), buf.readDouble(), buf.readVarInt());
    }

    // Writes a varint count and then each string; an empty list writes only a count of 0.
    private static void writeStrings(RegistryFriendlyByteBuf buf, List<String> values) {
        buf.writeVarInt(values.size());
        for (String value : values) buf.writeUtf(value);
    }

    // Reads the count, rejects a negative value, then reads that many strings into a mutable list;
    // read copies it before storing it.
    private static List<String> readStrings(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0) throw new IllegalArgumentException("Invalid remote key count: " + count);
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(buf.readUtf());
        return values;
    }

    // Runs on the receiving side. enqueueWork defers the work to the main game thread, so the
    // screen is opened there and not on the network thread.
    public static void handle(OpenControllerPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The screen is only opened on a physical client, so a dedicated server never calls
            // client code.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // Hands the decoded snapshot to the client-side handler that builds the controller
                // screen.
                ClientPayloadHandlers.openController(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the same identifier declared in TYPE, tying this payload to its codec.
        return TYPE;
    }
}
