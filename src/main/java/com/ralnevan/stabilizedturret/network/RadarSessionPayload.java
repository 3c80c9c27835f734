/*
 * Packs one snapshot of a stabilizer controller's radar session into a payload: from reads it off
 * a controller, and inactive builds a fixed default for when there is no controller or its radar
 * is off. The snapshot covers radar geometry and HUD placement, the aircraft sector, mode, keys
 * and ammo counts, RWR threats, contacts and missile tracks. The codec is positional, so write and
 * read must list every field in the same order, and the three lists are capped on write and
 * range-checked on read. handle hands a decoded payload to ClientPayloadHandlers on the main
 * thread, and only when running on the client dist.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarMode;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarSector;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler;
import com.ralnevan.stabilizedturret.content.controller.RadarLockMemory;
import com.ralnevan.stabilizedturret.content.controller.RwrThreatCollector;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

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

/**
 * Vectors travel as separate x/y/z doubles. lockedTarget and selectedTarget may be null, but
 * aircraftSector and the three lists must not be, because write reads their members and sizes
 * without null checks.
 */
public record RadarSessionPayload(boolean active, double range, double depression, double elevation,
                                  double hudScale, double hudX, double hudY,
                                  double originX, double originY, double originZ,
                                  float sweepDegrees, UUID lockedTarget, UUID selectedTarget, boolean aircraftMode,
                                  double forwardX, double forwardY, double forwardZ,
                                  double upX, double upY, double upZ,
                                  double ownVelocityX, double ownVelocityY, double ownVelocityZ,
                                  AircraftRadarSector aircraftSector, AircraftRadarMode aircraftRadarMode,
                                  AircraftRadarKeys aircraftRadarKeys, long aircraftHelmetSearchStart,
                                  int selectedAircraftWeapon, int farAmmo, int mediumAmmo, int closeAmmo,
                                  int airToGroundDirectAmmo, int airToGroundTopAttackAmmo,
                                  int laserGuidedAmmo, int rocketAmmo,
                                  int opticalGuidedAmmo, int micaEmAmmo, int aim120dAmmo,
                                  double aircraftHudScale, double aircraftHudX, double aircraftHudY,
                                  double rwrRange, double rwrScale, List<Threat> threats, List<Contact> contacts,
                                  List<MianbaoAircraftGuidanceHandler.RadarMissileTrack> missileTracks)
        implements CustomPacketPayload {

    // These caps apply on both sides. write silently sends only the first N entries of a longer
    // list, and read rejects any count above N, so changing a value on one side alone breaks
    // decoding.
    private static final int MAX_THREATS = 64;
    private static final int MAX_CONTACTS = 20;
    private static final int MAX_MISSILE_TRACKS = 64;

    // Channel id under which this payload is registered and routed; it must be identical on both
    // ends.
    public static final Type<RadarSessionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "radar_session"));

    // StreamCodec.of takes the encoder as (buffer, payload) and the decoder as buffer to payload,
    // matching the write and read signatures below.
    public static final StreamCodec<RegistryFriendlyByteBuf, RadarSessionPayload> STREAM_CODEC =
            StreamCodec.of(RadarSessionPayload::write, RadarSessionPayload::read);

    // Fields carry no tags or names, so any field that is added, removed or moved here must be
    // changed at the same position in read.
    private static void write(RegistryFriendlyByteBuf buffer, RadarSessionPayload payload) {
        buffer.writeBoolean(payload.active);
        buffer.writeDouble(payload.range);
        buffer.writeDouble(payload.depression);
        buffer.writeDouble(payload.elevation);
        buffer.writeDouble(payload.hudScale);
        buffer.writeDouble(payload.hudX);
        buffer.writeDouble(payload.hudY);
        buffer.writeDouble(payload.originX);
        buffer.writeDouble(payload.originY);
        buffer.writeDouble(payload.originZ);
        buffer.writeFloat(payload.sweepDegrees);
        // A nullable UUID is sent as a presence boolean followed by the UUID only when present, so
        // a null costs one byte; read checks the boolean before calling readUUID.
        buffer.writeBoolean(payload.lockedTarget != null);
        if (payload.lockedTarget != null) buffer.writeUUID(payload.lockedTarget);
        buffer.writeBoolean(payload.selectedTarget != null);
        if (payload.selectedTarget != null) buffer.writeUUID(payload.selectedTarget);
        buffer.writeBoolean(payload.aircraftMode);
        buffer.writeDouble(payload.forwardX); buffer.writeDouble(payload.forwardY); buffer.writeDouble(payload.forwardZ);
        buffer.writeDouble(payload.upX); buffer.writeDouble(payload.upY); buffer.writeDouble(payload.upZ);
        buffer.writeDouble(payload.ownVelocityX); buffer.writeDouble(payload.ownVelocityY); buffer.writeDouble(payload.ownVelocityZ);
        // The sector is flattened into its angles, then its center azimuth, then its center
        // elevation; read rebuilds it from the same three values in that order.
        AircraftRadarAngles.STREAM_CODEC.encode(buffer, payload.aircraftSector.angles());
        buffer.writeDouble(payload.aircraftSector.centerAzimuth());
        buffer.writeDouble(payload.aircraftSector.centerElevation());
        buffer.writeEnum(payload.aircraftRadarMode);
        AircraftRadarKeys.STREAM_CODEC.encode(buffer, payload.aircraftRadarKeys);
        // Shifted by one so the -1 "not searching" value fits a var-long
        buffer.writeVarLong(payload.aircraftHelmetSearchStart + 1L);
        // The selected weapon travels as an enum ordinal (from uses
        // getSelectedAircraftWeapon().ordinal()), so reordering that enum changes what an
        // already-encoded number means.
        buffer.writeVarInt(payload.selectedAircraftWeapon);
        buffer.writeVarInt(payload.farAmmo);
        buffer.writeVarInt(payload.mediumAmmo);
        buffer.writeVarInt(payload.closeAmmo);
        buffer.writeVarInt(payload.airToGroundDirectAmmo);
        buffer.writeVarInt(payload.airToGroundTopAttackAmmo);
        buffer.writeVarInt(payload.laserGuidedAmmo);
        buffer.writeVarInt(payload.rocketAmmo);
        buffer.writeVarInt(payload.opticalGuidedAmmo);
        buffer.writeVarInt(payload.micaEmAmmo);
        buffer.writeVarInt(payload.aim120dAmmo);
        buffer.writeDouble(payload.aircraftHudScale);
        buffer.writeDouble(payload.aircraftHudX);
        buffer.writeDouble(payload.aircraftHudY);
        buffer.writeDouble(payload.rwrRange);
        buffer.writeDouble(payload.rwrScale);
        // For example, 70 collected threats are sent as the first 64, and the count written is 64
        // so read stays in step.
        int threatCount = Math.min(MAX_THREATS, payload.threats.size());
        buffer.writeVarInt(threatCount);
        for (int i = 0; i < threatCount; i++) {
            Threat t = payload.threats.get(i);
            // The threat type goes out as its ordinal, so the order of ThreatType's constants is
            // part of the wire format.
            buffer.writeUUID(t.id); buffer.writeVarInt(t.type.ordinal());
            buffer.writeDouble(t.x); buffer.writeDouble(t.y); buffer.writeDouble(t.z); buffer.writeBoolean(t.incoming);
        }
        // Only the first 20 contacts in list order survive, so the order from getRadarContacts
        // decides which contacts the client sees.
        int contactCount = Math.min(MAX_CONTACTS, payload.contacts.size());
        buffer.writeVarInt(contactCount);
        for (int i = 0; i < contactCount; i++) {
            Contact c = payload.contacts.get(i);
            buffer.writeUUID(c.id); buffer.writeDouble(c.x); buffer.writeDouble(c.y); buffer.writeDouble(c.z);
            buffer.writeDouble(c.velocityX); buffer.writeDouble(c.velocityY); buffer.writeDouble(c.velocityZ);
            buffer.writeDouble(c.minX); buffer.writeDouble(c.minY); buffer.writeDouble(c.minZ);
            buffer.writeDouble(c.maxX); buffer.writeDouble(c.maxY); buffer.writeDouble(c.maxZ);
            buffer.writeBoolean(c.missile);
            // Telemetry is written by TargetLockTelemetry itself at the end of each contact; read
            // calls TargetLockTelemetry.read at exactly the same point.
            TargetLockTelemetry.write(buffer, c.telemetry);
        }
        // Each track's target UUID is written with no presence flag, unlike lockedTarget, so every
        // track must carry a non-null target.
        int missileCount = Math.min(MAX_MISSILE_TRACKS, payload.missileTracks.size());
        buffer.writeVarInt(missileCount);
        for (int i = 0; i < missileCount; i++) {
            MianbaoAircraftGuidanceHandler.RadarMissileTrack missile = payload.missileTracks.get(i);
            buffer.writeUUID(missile.id());
            buffer.writeUUID(missile.target());
            buffer.writeVec3(missile.position());
            buffer.writeVec3(missile.velocity());
            buffer.writeBoolean(missile.seekerLocked());
        }
    }

    // Reads in the same sequence write used, and a decode error anywhere shifts every field after
    // it.
    private static RadarSessionPayload read(RegistryFriendlyByteBuf buffer) {
        boolean active = buffer.readBoolean();
        double range = buffer.readDouble(); double depression = buffer.readDouble(); double elevation = buffer.readDouble();
        double hudScale = buffer.readDouble(); double hudX = buffer.readDouble(); double hudY = buffer.readDouble();
        double ox = buffer.readDouble(); double oy = buffer.readDouble(); double oz = buffer.readDouble();
        float sweep = buffer.readFloat();
        UUID locked = buffer.readBoolean() ? buffer.readUUID() : null;
        UUID selectedTarget = buffer.readBoolean() ? buffer.readUUID() : null;
        boolean aircraft = buffer.readBoolean();
        double fx = buffer.readDouble(), fy = buffer.readDouble(), fz = buffer.readDouble();
        double ux = buffer.readDouble(), uy = buffer.readDouble(), uz = buffer.readDouble();
        double vx = buffer.readDouble(), vy = buffer.readDouble(), vz = buffer.readDouble();
        // Java evaluates constructor arguments left to right, so these inline reads consume
        // angles, then azimuth, then elevation, matching write.
        AircraftRadarSector sector = new AircraftRadarSector(
            AircraftRadarAngles.STREAM_CODEC.decode(buffer),
            buffer.readDouble(),
            buffer.readDouble()
        );
        AircraftRadarMode radarMode = buffer.readEnum(AircraftRadarMode.class);
        AircraftRadarKeys radarKeys = AircraftRadarKeys.STREAM_CODEC.decode(buffer);
        // Undoes the +1 shift from write: a sent 0 becomes -1, meaning not searching, and a sent
        // 501 becomes a start of 500.
        long helmetSearchStart = buffer.readVarLong() - 1L;
        int selectedWeapon = buffer.readVarInt();
        int farAmmo = buffer.readVarInt();
        int mediumAmmo = buffer.readVarInt();
        int closeAmmo = buffer.readVarInt();
        int airGroundDirectAmmo = buffer.readVarInt();
        int airGroundTopAttackAmmo = buffer.readVarInt();
        int laserAmmo = buffer.readVarInt();
        int rocketAmmo = buffer.readVarInt();
        int opticalAmmo = buffer.readVarInt();
        int micaEmAmmo = buffer.readVarInt();
        int aim120dAmmo = buffer.readVarInt();
        double avionicsHudScale = buffer.readDouble();
        double avionicsHudX = buffer.readDouble();
        double avionicsHudY = buffer.readDouble();
        double rwrRange = buffer.readDouble();
        double rwrScale = buffer.readDouble();
        int threatCount = buffer.readVarInt();
        // The count is checked before the list is allocated, so a negative or oversized count from
        // a malformed buffer fails with IllegalArgumentException instead of sizing a huge
        // ArrayList.
        if (threatCount < 0 || threatCount > MAX_THREATS) throw new IllegalArgumentException("Invalid RWR threat count: " + threatCount);
        List<Threat> threats = new java.util.ArrayList<>(threatCount);
        for (int i = 0; i < threatCount; i++) {
            UUID id = buffer.readUUID(); int ordinal = buffer.readVarInt();
            ThreatType[] values = ThreatType.values();
            // An unknown ordinal falls back to RFL instead of failing; with three constants,
            // ordinal 3 or -1 decodes as RFL.
            ThreatType type = ordinal >= 0 && ordinal < values.length ? values[ordinal] : ThreatType.RFL;
            threats.add(new Threat(id, type, buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean()));
        }
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_CONTACTS) throw new IllegalArgumentException("Invalid radar contact count: " + count);
        List<Contact> contacts = new java.util.ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Argument order must match both the Contact components and write: id, center,
            // velocity, box min, box max, missile flag, then telemetry.
            contacts.add(new Contact(buffer.readUUID(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(),
                TargetLockTelemetry.read(buffer)));
        }
        int missileCount = buffer.readVarInt();
        if (missileCount < 0 || missileCount > MAX_MISSILE_TRACKS) throw new IllegalArgumentException("Invalid radar missile count: " + missileCount);
        List<MianbaoAircraftGuidanceHandler.RadarMissileTrack> missileTracks = new java.util.ArrayList<>(missileCount);
        for (int i = 0; i < missileCount; i++) {
            missileTracks.add(new MianbaoAircraftGuidanceHandler.RadarMissileTrack(
                buffer.readUUID(), buffer.readUUID(), buffer.readVec3(), buffer.readVec3(), buffer.readBoolean()));
        }
        // List.copyOf makes the decoded lists unmodifiable and throws on null elements.
        return new RadarSessionPayload(active, range, depression, elevation, hudScale, hudX, hudY,
            ox, oy, oz, sweep, locked, selectedTarget, aircraft, fx, fy, fz, ux, uy, uz,
            vx, vy, vz, sector, radarMode, radarKeys, helmetSearchStart, selectedWeapon, farAmmo, mediumAmmo, closeAmmo,
            airGroundDirectAmmo, airGroundTopAttackAmmo, laserAmmo, rocketAmmo,
            opticalAmmo, micaEmAmmo, aim120dAmmo,
            avionicsHudScale, avionicsHudX, avionicsHudY, rwrRange, rwrScale,
            List.copyOf(threats), List.copyOf(contacts), List.copyOf(missileTracks));
    }

    // A null controller yields the default inactive payload. A controller whose radar is off
    // yields an inactive payload with aircraftMode set when it has an aircraft radar, carrying
    // that radar's keys.
    public static RadarSessionPayload from(StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return inactive();
        }
        if (!controller.isRadarActive()) {
            return controller.hasAircraftRadar() ? inactive(true, controller.getAircraftRadarKeys()) : inactive();
        }
        Vec3 origin = controller.getRadarOrigin();
        // Each contact's telemetry is computed by the controller from the contact's center and
        // velocity.
        List<Contact> contacts = controller.getRadarContacts().stream()
            .map(c -> new Contact(c.subLevelId(), c.center().x, c.center().y, c.center().z,
                c.velocity().x, c.velocity().y, c.velocity().z,
                c.bounds().minX, c.bounds().minY, c.bounds().minZ,
                c.bounds().maxX, c.bounds().maxY, c.bounds().maxZ, c.missile(),
                controller.getTargetLockTelemetry(c.center(), c.velocity())))
            .toList();
        boolean aircraft = controller.isAircraftRadarMode();
        // Aircraft mode uses the aircraft radar range; otherwise the regular radar range is used.
        // The same range also limits missile-track collection below.
        double range = aircraft ? controller.getAircraftRadarRange() : controller.getRadarRange();
        AircraftRadarMode radarMode = controller.getAircraftRadarMode();
        // Missile tracks are gathered only in aircraft mode and only when the mode is not an
        // acquisition mode; the collector is passed MAX_MISSILE_TRACKS as its limit, and in every
        // other case the list is empty.
        List<MianbaoAircraftGuidanceHandler.RadarMissileTrack> missileTracks = aircraft && !radarMode.isAcquisition()
            ? MianbaoAircraftGuidanceHandler.radarMissileTracks(controller, origin, range, MAX_MISSILE_TRACKS) : List.of();
        Vec3 forward = controller.getAircraftRadarForward();
        Vec3 up = controller.getAircraftRadarUp();
        Vec3 ownVelocity = controller.getAircraftVelocity();
        // Types are converted by constant name, so ThreatType.valueOf throws
        // IllegalArgumentException if the collector yields a type whose name is not AAA, RFL or
        // MSL; the two enums must keep matching names.
        List<Threat> threats = RwrThreatCollector.collect(controller).stream()
            .map(t -> new Threat(t.id(), ThreatType.valueOf(t.type().name()),
                t.position().x, t.position().y, t.position().z, t.incoming())).toList();
        // The lock shown to the client comes from RadarLockMemory.displayLock, not directly from
        // the controller.
        return new RadarSessionPayload(true, range, controller.getRadarDepression(),
            controller.getRadarElevation(), controller.getRadarHudScale(), controller.getRadarHudX(),
            controller.getRadarHudY(), origin.x, origin.y, origin.z, controller.getRadarSweepDegrees(),
            RadarLockMemory.displayLock(controller), controller.getAircraftSelectedTargetId(), aircraft, forward.x, forward.y, forward.z,
            up.x, up.y, up.z, ownVelocity.x, ownVelocity.y, ownVelocity.z,
            controller.getAircraftRadarSector(), radarMode, controller.getAircraftRadarKeys(),
            controller.getAircraftHelmetSearchStart(),
            controller.getSelectedAircraftWeapon().ordinal(),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.FAR),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.MEDIUM),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.CLOSE),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_TOP_ATTACK),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.LASER_GUIDED),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.ROCKET_POD),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.OPTICAL_GUIDED),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.MICA_EM),
            controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.AIM_120D),
            controller.getAircraftRadarHudScale(), controller.getAircraftRadarHudX(),
            controller.getAircraftRadarHudY(),
            controller.getRwrRange(),
            controller.getRwrScale(), threats, contacts, missileTracks);
    }

    // The plain default: not an aircraft radar, with default keys.
    public static RadarSessionPayload inactive() {
        return inactive(false, AircraftRadarKeys.DEFAULT);
    }

    // Defaults include a forward vector of (0, 0, -1), an up vector of (0, 1, 0), a helmet search
    // start of -1, zero weapon index and ammo, and empty lists. aircraftInactive lets an aircraft
    // radar that is switched off still report itself.
    static RadarSessionPayload inactive(boolean aircraftInactive, AircraftRadarKeys radarKeys) {
        return new RadarSessionPayload(false, 10000.0, 0.0, 75.0, 70.0, 1.0, 1.0,
            0.0, 0.0, 0.0, 0.0F, null, null, aircraftInactive, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0,
            0.0, 0.0, 0.0, new AircraftRadarSector(
            AircraftRadarAngles.DEFAULT, 0.0, 0.0),
            AircraftRadarMode.SEARCH, radarKeys, -1L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100.0, 98.0, 50.0,
            2000.0, 100.0, List.of(), List.of(), List.of());
    }

    // enqueueWork runs the body on the main thread. The dist check means a dedicated server never
    // calls into ClientPayloadHandlers.
    public static void handle(RadarSessionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleRadarSession(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // Constant order is the wire encoding, since write sends ordinals, and read's fallback names
    // RFL.
    public enum ThreatType { AAA, RFL, MSL }

    public record Threat(UUID id, ThreatType type, double x, double y, double z, boolean incoming) {}

    public record Contact(UUID id, double x, double y, double z, double velocityX, double velocityY, double velocityZ,
                          double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                          boolean missile, TargetLockTelemetry telemetry) {

        /**
         * Shorthand for a non-missile contact with TargetLockTelemetry.UNAVAILABLE.
         */
        public Contact(UUID id, double x, double y, double z, double velocityX, double velocityY, double velocityZ,
                       double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this(id, x, y, z, velocityX, velocityY, velocityZ, minX, minY, minZ, maxX, maxY, maxZ,
                false, TargetLockTelemetry.UNAVAILABLE);
        }
    }
}
