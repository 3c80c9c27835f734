/*
 * Settings sent from the controller screen to the server and applied there. write lays out the
 * block position and a flag with the optional sub-level UUID. It then writes the doubles, booleans
 * and VarInt scope preset, plus three nested aircraft radar values through their own
 * STREAM_CODECs. read decodes the same sequence back into the record. handle runs on the server
 * thread. It applies the request only when the sender is a ServerPlayer, every double is finite, a
 * loaded controller is found and C2SWriteAuthorization allows the edit. It then pushes each value
 * into the controller through one setter per setting.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarCaptureAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client request to save the main settings of a stabilizer controller screen. A null
 * controllerSubLevelId means the controller sits directly in the player's level. Pod cannon limits
 * and per-bearing settings travel in their own payloads.
 */
public record ControllerSettingsPayload(BlockPos controllerPos, @Nullable UUID controllerSubLevelId,
                                        double depression, double elevation, double yawSpeed, double pitchSpeed,
                                        boolean yawReversed, boolean pitchReversed,
                                        boolean yawBearingHeadHidden, boolean pitchBearingHeadHidden,
                                        double thirdPersonHeight, double viewAimOffsetX, double viewAimOffsetY,
                                        double yawOffsetX, double yawOffsetY, double yawOffsetZ,
                                        double pitchOffsetX, double pitchOffsetY, double pitchOffsetZ,
                                        double scopeOffsetX, double scopeOffsetY, double scopeOffsetZ,
                                        int scopePreset, boolean stabilizerEnabled, boolean stabilizerReactionEnabled,
                                        double cannonRecoilMagnitude, boolean mobileShotCompensationEnabled,
                                        boolean headAimEnabled, boolean remoteHeadAimEnabled,
                                        double radarRange, double radarDepression, double radarElevation,
                                        double aaProximityFuseRange, double radarHudScale,
                                        double radarHudX, double radarHudY,
                                        AircraftRadarPresets aircraftRadarPresets,
                                        AircraftRadarAngles aircraftRadarAngles,
                                        AircraftRadarCaptureAngles aircraftRadarCaptureAngles,
                                        double aircraftProximityFuseRange, double aircraftFuseSafetySeconds,
                                        double aircraftRadarMinimumTargetSpeed, double aircraftRadarHudScale,
                                        double aircraftRadarHudX, double aircraftRadarHudY,
                                        double rwrRange, double rwrScale, boolean aircraftRocketSalvoMode,
                                        boolean virtualScopeEnabled
) implements CustomPacketPayload {

    // The id this payload is registered and matched under. The client and server must agree on it.
    public static final Type<ControllerSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "controller_settings"));

    /**
     * write and read must keep the same field order and presence flag, or every later field is
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerSettingsPayload> STREAM_CODEC =
            StreamCodec.of(ControllerSettingsPayload::write, ControllerSettingsPayload::read);

    // The order here is the wire format. Values carry no tags, so read knows what each value is
    // only by its position.
    private static void write(RegistryFriendlyByteBuf buf, ControllerSettingsPayload p) {
        buf.writeBlockPos(p.controllerPos);
        // A null sub-level id costs only this flag byte; a present one adds sixteen more.
        buf.writeBoolean(p.controllerSubLevelId != null);
        if (p.controllerSubLevelId != null) buf.writeUUID(p.controllerSubLevelId);
        buf.writeDouble(p.depression);
        buf.writeDouble(p.elevation);
        buf.writeDouble(p.yawSpeed);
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
        // The raw preset number. handle turns it into a ScopePreset with
        // ScopePreset.fromNetworkId.
        buf.writeVarInt(p.scopePreset);
        buf.writeBoolean(p.stabilizerEnabled);
        buf.writeBoolean(p.stabilizerReactionEnabled);
        buf.writeDouble(p.cannonRecoilMagnitude);
        buf.writeBoolean(p.mobileShotCompensationEnabled);
        buf.writeBoolean(p.headAimEnabled);
        buf.writeBoolean(p.remoteHeadAimEnabled);
        buf.writeDouble(p.radarRange);
        buf.writeDouble(p.radarDepression);
        buf.writeDouble(p.radarElevation);
        buf.writeDouble(p.aaProximityFuseRange);
        buf.writeDouble(p.radarHudScale);
        buf.writeDouble(p.radarHudX);
        buf.writeDouble(p.radarHudY);
        // The three nested values are encoded by their own codecs, in this order: presets, then
        // angles, then capture angles. read decodes them in the same order.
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
        buf.writeBoolean(p.virtualScopeEnabled);
    }

    // Decodes in the write order. Within each comma-separated declaration the initializers run
    // left to right, so depression is read before elevation, and so on.
    private static ControllerSettingsPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos controllerPos = buf.readBlockPos();
        // A false flag leaves the id null. handle passes it to the lookup unchanged.
        UUID controllerSubLevelId = buf.readBoolean() ? buf.readUUID() : null;
        double depression = buf.readDouble(), elevation = buf.readDouble();
        double yawSpeed = buf.readDouble(), pitchSpeed = buf.readDouble();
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
        double radarRange = buf.readDouble(), radarDepression = buf.readDouble(), radarElevation = buf.readDouble();
        double aaProximityFuseRange = buf.readDouble(), radarHudScale = buf.readDouble();
        double radarHudX = buf.readDouble(), radarHudY = buf.readDouble();
        // Each nested codec must read exactly what its encode wrote, or the doubles after it lose
        // their alignment.
        AircraftRadarPresets aircraftRadarPresets = AircraftRadarPresets.STREAM_CODEC.decode(buf);
        AircraftRadarAngles aircraftRadarAngles = AircraftRadarAngles.STREAM_CODEC.decode(buf);
        AircraftRadarCaptureAngles aircraftRadarCaptureAngles = AircraftRadarCaptureAngles.STREAM_CODEC.decode(buf);
        double aircraftProximityFuseRange = buf.readDouble(), aircraftFuseSafetySeconds = buf.readDouble();
        double aircraftRadarMinimumTargetSpeed = buf.readDouble(), aircraftRadarHudScale = buf.readDouble();
        double aircraftRadarHudX = buf.readDouble(), aircraftRadarHudY = buf.readDouble();
        double rwrRange = buf.readDouble(), rwrScale = buf.readDouble();
        boolean aircraftRocketSalvoMode = buf.readBoolean();
        boolean virtualScopeEnabled = buf.readBoolean();
        // Constructor arguments must follow the record's component order. A swapped pair of
        // neighbouring doubles would compile and silently put one setting in the other's place.
        return new ControllerSettingsPayload(controllerPos, controllerSubLevelId, depression, elevation, yawSpeed,
                pitchSpeed, yawReversed, pitchReversed, yawBearingHeadHidden, pitchBearingHeadHidden,
                thirdPersonHeight, viewAimOffsetX, viewAimOffsetY, yawOffsetX, yawOffsetY, yawOffsetZ,
                pitchOffsetX, pitchOffsetY, pitchOffsetZ, scopeOffsetX, scopeOffsetY, scopeOffsetZ, scopePreset,
                stabilizerEnabled, stabilizerReactionEnabled, cannonRecoilMagnitude, mobileShotCompensationEnabled,
                headAimEnabled, remoteHeadAimEnabled, radarRange, radarDepression, radarElevation,
                aaProximityFuseRange, radarHudScale, radarHudX, radarHudY, aircraftRadarPresets,
                aircraftRadarAngles, aircraftRadarCaptureAngles, aircraftProximityFuseRange,
                aircraftFuseSafetySeconds, aircraftRadarMinimumTargetSpeed, aircraftRadarHudScale,
                aircraftRadarHudX, aircraftRadarHudY, rwrRange, rwrScale, aircraftRocketSalvoMode,
                virtualScopeEnabled);
    }

    public static void handle(ControllerSettingsPayload payload, IPayloadContext context) {
        // All checks and world access run on the server thread, not the network thread.
        context.enqueueWork(() -> {
            // Any NaN or infinite value drops the whole request before the controller is looked
            // up.
            if (!(context.player() instanceof ServerPlayer player) || !finite(payload)) return;
            // Resolves the controller from the sender, the position and the optional sub-level id.
            // A null result ends the request on the next check.
            StabilizerControllerBlockEntity controller = ControllerTracker.findLoadedForSettings(
                    player, payload.controllerPos, payload.controllerSubLevelId);
            // The controller is resolved before authorization so the check runs against the
            // actual block entity. A missing controller or a failed check drops the request.
            if (controller == null || !C2SWriteAuthorization.canEditNearby(player, controller)) return;
            // Each setter applies its own range limits.
            controller.setDepressionLimitDegrees(payload.depression);
            // These setters run back to back inside one queued task on the server thread. No
            // server tick in between can see only some of the new settings.
            controller.setElevationLimitDegrees(payload.elevation);
            controller.setYawSpeedDegreesPerSecond(payload.yawSpeed);
            controller.setPitchSpeedDegreesPerSecond(payload.pitchSpeed);
            controller.setYawReversed(payload.yawReversed);
            controller.setPitchReversed(payload.pitchReversed);
            controller.setYawBearingHeadHidden(payload.yawBearingHeadHidden);
            controller.setPitchBearingHeadHidden(payload.pitchBearingHeadHidden);
            controller.setThirdPersonHeight(payload.thirdPersonHeight);
            controller.setViewAimOffsetX(payload.viewAimOffsetX);
            controller.setViewAimOffsetY(payload.viewAimOffsetY);
            // Each offset arrives as three separate doubles and is rebuilt into a Vec3 here. All
            // nine components have already passed the finiteness check.
            controller.setYawOffset(new Vec3(payload.yawOffsetX, payload.yawOffsetY, payload.yawOffsetZ));
            controller.setPitchOffset(new Vec3(payload.pitchOffsetX, payload.pitchOffsetY, payload.pitchOffsetZ));
            controller.setScopeOffset(new Vec3(payload.scopeOffsetX, payload.scopeOffsetY, payload.scopeOffsetZ));
            // The preset number is converted here, so whatever fromNetworkId returns for an
            // unknown number is what gets stored.
            controller.setScopePreset(ScopePreset.fromNetworkId(payload.scopePreset));
            controller.setStabilizerEnabled(payload.stabilizerEnabled);
            controller.setStabilizerReactionEnabled(payload.stabilizerReactionEnabled);
            controller.setCannonRecoilMagnitude(payload.cannonRecoilMagnitude);
            controller.setMobileShotCompensationEnabled(payload.mobileShotCompensationEnabled);
            controller.setHeadAimEnabled(payload.headAimEnabled);
            controller.setRemoteHeadAimEnabled(payload.remoteHeadAimEnabled);
            controller.setRadarRange(payload.radarRange);
            controller.setRadarDepression(payload.radarDepression);
            controller.setRadarElevation(payload.radarElevation);
            controller.setAaProximityFuseRange(payload.aaProximityFuseRange);
            controller.setRadarHudScale(payload.radarHudScale);
            controller.setRadarHudX(payload.radarHudX);
            controller.setRadarHudY(payload.radarHudY);
            controller.setAircraftRadarPresets(payload.aircraftRadarPresets);
            controller.setAircraftRadarSettingsAngles(payload.aircraftRadarAngles);
            controller.setAircraftRadarCaptureAngles(payload.aircraftRadarCaptureAngles);
            controller.setAircraftProximityFuseRange(payload.aircraftProximityFuseRange);
            controller.setAircraftFuseSafetySeconds(payload.aircraftFuseSafetySeconds);
            controller.setAircraftRadarMinimumTargetSpeed(payload.aircraftRadarMinimumTargetSpeed);
            controller.setAircraftRadarHudScale(payload.aircraftRadarHudScale);
            controller.setAircraftRadarHudX(payload.aircraftRadarHudX);
            controller.setAircraftRadarHudY(payload.aircraftRadarHudY);
            controller.setRwrRange(payload.rwrRange);
            controller.setRwrScale(payload.rwrScale);
            controller.setAircraftRocketSalvoMode(payload.aircraftRocketSalvoMode);
            // A new setting needs a component, an entry in write and read in the same position, a
            // setter call here and, for a double, an entry in the finiteness check.
            controller.setVirtualScopeEnabled(payload.virtualScopeEnabled);
        });
    }

    // True only when the aircraft radar angles report finite and all 32 double components are
    // finite. Booleans, the VarInt preset and the block position cannot hold NaN, so they are not
    // checked. For example, a radarRange of positive infinity makes this false, and handle returns
    // without touching any controller.
    private static boolean finite(ControllerSettingsPayload value) {
        return value.aircraftRadarAngles.isFinite() && finite(value.depression, value.elevation, value.yawSpeed,
                value.pitchSpeed, value.thirdPersonHeight, value.viewAimOffsetX, value.viewAimOffsetY,
                value.yawOffsetX, value.yawOffsetY, value.yawOffsetZ, value.pitchOffsetX, value.pitchOffsetY,
                value.pitchOffsetZ, value.scopeOffsetX, value.scopeOffsetY, value.scopeOffsetZ,
                value.cannonRecoilMagnitude, value.radarRange, value.radarDepression, value.radarElevation,
                value.aaProximityFuseRange, value.radarHudScale, value.radarHudX, value.radarHudY,
                value.aircraftProximityFuseRange, value.aircraftFuseSafetySeconds,
                value.aircraftRadarMinimumTargetSpeed, value.aircraftRadarHudScale, value.aircraftRadarHudX,
                value.aircraftRadarHudY, value.rwrRange, value.rwrScale);
    }

    /**
     * Returns false on the first NaN or infinity.
     */
    private static boolean finite(double... values) {
        // With no arguments the loop never runs and the method returns true. Values are checked
        // left to right.
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    // Returns the shared TYPE, so the networking layer matches this payload to its id and codec.
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
