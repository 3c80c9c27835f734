package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity holding one fire-control display's settings, bound bearings and launchers, contacts
 * and strike targets. Everything except manual fire and telemetry round-trips through NBT. Loading
 * clamps numeric settings and discards per-bearing entries whose bearing is no longer bound.
 */
public final class ConnectedDisplayBlockEntity extends BlockEntity {
    public enum WeaponCategory {
        /**
         * Display names are fixed literals rather than translation keys, unlike the terrain status
         * messages below.
         */
        CANNON("火炮"), AIR_DEFENSE("防空导弹"), CRUISE("巡航导弹"), BALLISTIC("弹道导弹");
        private final String displayName;

        WeaponCategory(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    public enum CruiseTerrainStatus {
        NONE,
        READING,
        UNAVAILABLE;

        /**
         * A missing key or any unrecognised value reads as NONE, so older saves load without a
         * terrain status.
         */
        public static CruiseTerrainStatus read(CompoundTag tag) {
            return switch (tag.getString("CruiseTerrainStatus")) {
                case "READING" -> READING;
                case "UNAVAILABLE" -> UNAVAILABLE;
                default -> NONE;
            };
        }

        /**
         * NONE has no message; callers must handle null.
         */
        @Nullable
        public Component message() {
            return switch (this) {
                case NONE -> null;
                case READING -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_reading");
                case UNAVAILABLE -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_unavailable");
            };
        }
    }

    /**
     * The living flag is stored next to the id on save, so the same UUID with a different flag is
     * a different key.
     */
    public record TargetKey(UUID id, boolean living) {}

    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final Map<BindingRef, Vec3> pitchOffsets = new HashMap<>();
    private final Map<BindingRef, PreviewBearingSettings> previewBearingSettings = new HashMap<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> cruiseLaunchers = new ArrayList<>();
    private final List<BindingRef> ballisticLaunchers = new ArrayList<>();
    private final List<BindingRef> iffTransponders = new ArrayList<>();
    /**
     * LinkedHashMap keeps missiles in first-insertion order; a later entry with the same id
     * replaces the value but keeps its slot.
     */
    private final Map<UUID, CruiseTelemetry> cruiseTelemetry = new LinkedHashMap<>();
    private final Map<UUID, BallisticTelemetry> ballisticTelemetry = new LinkedHashMap<>();
    private List<Contact> contacts = List.of();
    private Set<MianbaoCruiseMissileCompat.Type> availableCruiseTypes = Set.of();
    private Set<MianbaoBallisticMissileCompat.Type> availableBallisticTypes = Set.of();
    private final List<CruiseStrikeTarget> cruiseStrikeTargets = new ArrayList<>();
    private boolean cruiseMultiSelect;
    private int cruiseSalvoCapacity;
    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;
    private MianbaoCruiseMissileCompat.Type selectedCruiseType = MianbaoCruiseMissileCompat.Type.CRUISE;
    private MianbaoBallisticMissileCompat.Type selectedBallisticType = MianbaoBallisticMissileCompat.Type.NATIVE;
    @Nullable
    private Vec3 manualAimPoint;
    private boolean automaticAttack;
    private boolean scanStructureContacts = true;
    private boolean scanLivingContacts = true;
    private boolean scanMissileContacts = true;
    private boolean automaticMissileDefense;
    private double automaticMissileDefenseRange = 0.0;
    private double missileProximityRange = 5.0;
    private double radarRange = 2000.0;
    private double cannonFireRange = 600.0;
    private int cannonFirePower = 15;
    private int mapUpdateIntervalSeconds = 30;
    private int mapResolution = 256;
    private double yawSpeed = 120.0;
    private double pitchSpeed = 90.0;
    private double depressionLimit = 20.0;
    private double elevationLimit = 45.0;
    private boolean yawReversed;
    private boolean pitchReversed;
    private boolean godModeVideoPlaying;
    /**
     * Long.MIN_VALUE means no video start time. Loading resets to it whenever the video is not
     * playing.
     */
    private long godModeVideoStartedAt = Long.MIN_VALUE;
    @Nullable
    private TargetKey selectedTarget;
    @Nullable
    private TargetKey manualFireTarget;
    /**
     * Long.MIN_VALUE means no manual-fire window.
     */
    private long manualFireUntil = Long.MIN_VALUE;
    private CruiseTerrainStatus cruiseTerrainStatus = CruiseTerrainStatus.NONE;
    private final Map<BindingRef, Double> bearingNeutralAngles = new HashMap<>();

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("AutomaticAttack", automaticAttack);
        tag.putBoolean("ScanStructureContacts", scanStructureContacts);
        tag.putBoolean("ScanLivingContacts", scanLivingContacts);
        tag.putBoolean("ScanMissileContacts", scanMissileContacts);
        tag.putBoolean("AutomaticMissileDefense", automaticMissileDefense);
        tag.putDouble("AutomaticMissileDefenseRange", automaticMissileDefenseRange);
        tag.putDouble("MissileProximityRange", missileProximityRange);
        tag.putDouble("RadarRange", radarRange);
        tag.putDouble("CannonFireRange", cannonFireRange);
        tag.putInt("CannonFirePower", cannonFirePower);
        tag.putInt("MapUpdateIntervalSeconds", mapUpdateIntervalSeconds);
        tag.putInt("MapResolution", mapResolution);
        tag.putDouble("YawSpeed", yawSpeed);
        tag.putDouble("PitchSpeed", pitchSpeed);
        tag.putDouble("DepressionLimit", depressionLimit);
        tag.putDouble("ElevationLimit", elevationLimit);
        tag.putBoolean("YawReversed", yawReversed);
        tag.putBoolean("PitchReversed", pitchReversed);
        tag.putBoolean("GodModeVideoPlaying", godModeVideoPlaying);
        tag.putLong("GodModeVideoStartedAt", godModeVideoStartedAt);
        tag.putString("SelectedWeapon", selectedWeapon.name());
        tag.putString("SelectedCruiseType", selectedCruiseType.key());
        tag.putString("SelectedBallisticType", selectedBallisticType.key());
        tag.putBoolean("CruiseMultiSelect", cruiseMultiSelect);
        tag.putInt("CruiseSalvoCapacity", cruiseSalvoCapacity);
        // Sorting by ordinal makes the comma-joined string stable across saves, whatever order the
        // set iterates in.
        tag.putString("AvailableCruiseTypes", availableCruiseTypes.stream()
                .sorted(java.util.Comparator.comparingInt(Enum::ordinal))
                .map(MianbaoCruiseMissileCompat.Type::key).collect(java.util.stream.Collectors.joining(",")));
        tag.putString("AvailableBallisticTypes", availableBallisticTypes.stream()
                .sorted(java.util.Comparator.comparingInt(Enum::ordinal))
                .map(MianbaoBallisticMissileCompat.Type::key).collect(java.util.stream.Collectors.joining(",")));
        // This is a derived flag written for readers of the tag; loadAdditional does not read it
        // back.
        tag.putBoolean("BallisticAvailable", hasBallisticMissileAvailable());
        if (manualAimPoint != null) {
            tag.putDouble("ManualAimX", manualAimPoint.x);
            tag.putDouble("ManualAimY", manualAimPoint.y);
            tag.putDouble("ManualAimZ", manualAimPoint.z);
        }
        if (selectedTarget != null) {
            tag.putUUID("SelectedTarget", selectedTarget.id());
            tag.putBoolean("SelectedTargetLiving", selectedTarget.living());
        }
        net.minecraft.nbt.ListTag strikeTags = new net.minecraft.nbt.ListTag();
        for (CruiseStrikeTarget target : cruiseStrikeTargets) {
            CompoundTag targetTag = new CompoundTag();
            // A strike target may be a bare point. The key is written only when present, but the
            // point is always written.
            if (target.targetKey() != null) {
                targetTag.putUUID("Target", target.targetKey().id());
                targetTag.putBoolean("Living", target.targetKey().living());
            }
            targetTag.putDouble("X", target.point().x);
            targetTag.putDouble("Y", target.point().y);
            targetTag.putDouble("Z", target.point().z);
            strikeTags.add(targetTag);
        }
        tag.put("CruiseStrikeTargets", strikeTags);
        bindings.forEach((slot, ref) -> tag.put("Binding_" + slot.name(), ref.save()));
        net.minecraft.nbt.ListTag yawTags = new net.minecraft.nbt.ListTag();
        yawBearings.forEach(ref -> yawTags.add(ref.save()));
        tag.put("YawBearings", yawTags);
        net.minecraft.nbt.ListTag pitchTags = new net.minecraft.nbt.ListTag();
        pitchBearings.forEach(ref -> pitchTags.add(ref.save()));
        tag.put("PitchBearings", pitchTags);
        net.minecraft.nbt.ListTag pitchOffsetTags = new net.minecraft.nbt.ListTag();
        pitchOffsets.forEach((ref, offset) -> {
            // Null keys or offsets are skipped instead of producing an entry that cannot be
            // restored.
            if (ref == null || offset == null) return;
            CompoundTag entry = new CompoundTag();
            entry.put("Ref", ref.save());
            entry.putDouble("X", offset.x);
            entry.putDouble("Y", offset.y);
            entry.putDouble("Z", offset.z);
            pitchOffsetTags.add(entry);
        });
        tag.put("PitchBearingOffsets", pitchOffsetTags);
        net.minecraft.nbt.ListTag previewTags = new net.minecraft.nbt.ListTag();
        previewBearingSettings.forEach((ref, settings) -> {
            CompoundTag entry = settings.save();
            entry.put("Ref", ref.save());
            previewTags.add(entry);
        });
        tag.put("PreviewBearingSettings", previewTags);
        net.minecraft.nbt.ListTag neutralTags = new net.minecraft.nbt.ListTag();
        bearingNeutralAngles.forEach((ref, angle) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Ref", ref.save());
            entry.putDouble("Angle", angle);
            neutralTags.add(entry);
        });
        tag.put("BearingNeutralAngles", neutralTags);
        net.minecraft.nbt.ListTag mountTags = new net.minecraft.nbt.ListTag();
        cannonMounts.forEach(ref -> mountTags.add(ref.save()));
        tag.put("CannonMounts", mountTags);
        net.minecraft.nbt.ListTag launcherTags = new net.minecraft.nbt.ListTag();
        aaLaunchers.forEach(ref -> launcherTags.add(ref.save()));
        tag.put("AaLaunchers", launcherTags);
        // Strips any LaserDesignators entry so that key never appears in the saved tag.
        tag.remove("LaserDesignators");
        net.minecraft.nbt.ListTag cruiseTags = new net.minecraft.nbt.ListTag();
        cruiseLaunchers.forEach(ref -> cruiseTags.add(ref.save()));
        tag.put("CruiseLaunchers", cruiseTags);
        net.minecraft.nbt.ListTag ballisticTags = new net.minecraft.nbt.ListTag();
        ballisticLaunchers.forEach(ref -> ballisticTags.add(ref.save()));
        tag.put("BallisticLaunchers", ballisticTags);
        net.minecraft.nbt.ListTag iffTags = new net.minecraft.nbt.ListTag();
        iffTransponders.forEach(ref -> iffTags.add(ref.save()));
        tag.put("IffTransponders", iffTags);
        net.minecraft.nbt.ListTag contactTags = new net.minecraft.nbt.ListTag();
        contacts.forEach(contact -> contactTags.add(contact.save()));
        tag.put("Contacts", contactTags);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        automaticAttack = tag.getBoolean("AutomaticAttack");
        // A missing key means enabled (true), matching the field defaults. A plain getBoolean
        // would read absent flags as false.
        scanStructureContacts = !tag.contains("ScanStructureContacts") || tag.getBoolean("ScanStructureContacts");
        scanLivingContacts = !tag.contains("ScanLivingContacts") || tag.getBoolean("ScanLivingContacts");
        scanMissileContacts = !tag.contains("ScanMissileContacts") || tag.getBoolean("ScanMissileContacts");
        automaticMissileDefense = tag.getBoolean("AutomaticMissileDefense");
        // A missing value defaults to 0.0 before normalizeMissileDefenseRange is applied.
        automaticMissileDefenseRange = normalizeMissileDefenseRange(tag.contains("AutomaticMissileDefenseRange")
                ? tag.getDouble("AutomaticMissileDefenseRange") : 0.0);
        // Example: a saved value of 50 loads as 30 and 0.2 loads as 1.0.
        missileProximityRange = Mth.clamp(tag.contains("MissileProximityRange")
                ? tag.getDouble("MissileProximityRange") : 5.0, 1.0, 30.0);
        radarRange = Mth.clamp(tag.contains("RadarRange") ? tag.getDouble("RadarRange") : 2000.0, 100.0, 10000.0);
        // The cap of 600 equals the default, so a saved 800 comes back as 600.
        cannonFireRange = Mth.clamp(tag.contains("CannonFireRange") ? tag.getDouble("CannonFireRange") : 600.0, 20.0, 600.0);
        cannonFirePower = Mth.clamp(tag.contains("CannonFirePower") ? tag.getInt("CannonFirePower") : 15, 1, 15);
        mapUpdateIntervalSeconds = Mth.clamp(
                tag.contains("MapUpdateIntervalSeconds") ? tag.getInt("MapUpdateIntervalSeconds") : 30,
                1, 60);
        mapResolution = normalizeMapResolution(tag.contains("MapResolution")
                ? tag.getInt("MapResolution") : 256);
        yawSpeed = Mth.clamp(tag.contains("YawSpeed") ? tag.getDouble("YawSpeed") : 120.0, 0, 720.0);
        pitchSpeed = Mth.clamp(tag.contains("PitchSpeed") ? tag.getDouble("PitchSpeed") : 90.0, 0, 720.0);
        depressionLimit = Mth.clamp(tag.contains("DepressionLimit") ? tag.getDouble("DepressionLimit") : 20.0, 0, 90.0);
        // Elevation stops at 89 while depression may reach 90.
        elevationLimit = Mth.clamp(tag.contains("ElevationLimit") ? tag.getDouble("ElevationLimit") : 45.0, 0, 89.0);
        yawReversed = tag.getBoolean("YawReversed");
        pitchReversed = tag.getBoolean("PitchReversed");
        godModeVideoPlaying = tag.getBoolean("GodModeVideoPlaying");
        // The start time is restored only while the video is playing; otherwise the sentinel is
        // used.
        godModeVideoStartedAt = godModeVideoPlaying ? tag.getLong("GodModeVideoStartedAt") : Long.MIN_VALUE;
        try {
            // valueOf throws on unknown names, including the blank string a missing key yields, so
            // those fall back to CANNON.
            selectedWeapon = WeaponCategory.valueOf(tag.getString("SelectedWeapon"));
        } catch (IllegalArgumentException exception) {
            selectedWeapon = WeaponCategory.CANNON;
        }
        // Keys that byKey does not recognise fall back to the same defaults as the fields.
        selectedCruiseType = java.util.Optional.ofNullable(MianbaoCruiseMissileCompat.Type.byKey(tag.getString("SelectedCruiseType")))
                .orElse(MianbaoCruiseMissileCompat.Type.CRUISE);
        selectedBallisticType = java.util.Optional.ofNullable(MianbaoBallisticMissileCompat.Type.byKey(tag.getString("SelectedBallisticType")))
                .orElse(MianbaoBallisticMissileCompat.Type.NATIVE);
        cruiseMultiSelect = tag.getBoolean("CruiseMultiSelect");
        // Negative stored capacities load as 0.
        cruiseSalvoCapacity = Math.max(0, tag.getInt("CruiseSalvoCapacity"));
        EnumSet<MianbaoCruiseMissileCompat.Type> available = EnumSet.noneOf(MianbaoCruiseMissileCompat.Type.class);
        // Unknown keys are dropped one by one, so a partly recognised list still restores the
        // known types.
        for (String key : tag.getString("AvailableCruiseTypes").split(",")) {
            MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.Type.byKey(key);
            if (type != null) available.add(type);
        }
        // The result is an immutable set that replaces any previous contents.
        availableCruiseTypes = available.isEmpty() ? Set.of() : Set.copyOf(available);
        EnumSet<MianbaoBallisticMissileCompat.Type> ballisticAvailable = EnumSet.noneOf(MianbaoBallisticMissileCompat.Type.class);
        for (String key : tag.getString("AvailableBallisticTypes").split(",")) {
            MianbaoBallisticMissileCompat.Type type = MianbaoBallisticMissileCompat.Type.byKey(key);
            if (type != null) ballisticAvailable.add(type);
        }
        availableBallisticTypes = ballisticAvailable.isEmpty() ? Set.of() : Set.copyOf(ballisticAvailable);
        // Presence is decided by ManualAimX alone; a missing Y or Z would read as 0.
        manualAimPoint = tag.contains("ManualAimX")
                ? new Vec3(tag.getDouble("ManualAimX"), tag.getDouble("ManualAimY"), tag.getDouble("ManualAimZ")) : null;
        selectedTarget = tag.hasUUID("SelectedTarget")
                ? new TargetKey(tag.getUUID("SelectedTarget"), tag.getBoolean("SelectedTargetLiving"))
                : null;
        cruiseStrikeTargets.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CruiseStrikeTargets", Tag.TAG_COMPOUND)) {
            CompoundTag targetTag = (CompoundTag) raw;
            // A strike entry without a Target UUID loads as a point-only target.
            TargetKey target = targetTag.hasUUID("Target")
                    ? new TargetKey(targetTag.getUUID("Target"), targetTag.getBoolean("Living"))
                    : null;
            cruiseStrikeTargets.add(new CruiseStrikeTarget(target,
                    new Vec3(targetTag.getDouble("X"), targetTag.getDouble("Y"), targetTag.getDouble("Z"))));
        }
        // Manual fire is never persisted; a reload always ends any pending manual-fire window.
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        bindings.clear();
        // Only these two slots are restored into the bindings map. Yaw and pitch slot entries are
        // merged into the bearing lists below.
        for (BindingSlot slot : List.of(BindingSlot.RADAR_BEARING, BindingSlot.FORWARD_INDICATOR)) {
            BindingRef ref = BindingRef.load(tag, "Binding_" + slot.name());
            if (ref != null) bindings.put(slot, ref);
        }
        yawBearings.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("YawBearings", Tag.TAG_COMPOUND)) {
            yawBearings.add(BindingRef.loadTag((CompoundTag) raw));
        }
        // Older saves kept a single yaw/pitch bearing in a binding slot; merge it into the list.
        BindingRef legacyYaw = BindingRef.load(tag, "Binding_" + BindingSlot.YAW.name());
        // The contains check keeps a legacy bearing from being added twice when it is already in
        // the list.
        if (legacyYaw != null && !yawBearings.contains(legacyYaw)) {
            yawBearings.add(legacyYaw);
        }
        pitchBearings.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("PitchBearings", Tag.TAG_COMPOUND)) {
            pitchBearings.add(BindingRef.loadTag((CompoundTag) raw));
        }
        BindingRef legacyPitch = BindingRef.load(tag, "Binding_" + BindingSlot.PITCH.name());
        if (legacyPitch != null && !pitchBearings.contains(legacyPitch)) {
            pitchBearings.add(legacyPitch);
        }
        pitchOffsets.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("PitchBearingOffsets", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            BindingRef ref = BindingRef.loadTag(entry.getCompound("Ref"));
            // Offsets for bearings not in pitchBearings are discarded, so pitchBearings must be
            // loaded before this loop.
            if (!pitchBearings.contains(ref)) continue;
            // Each axis is clamped to ±20; a saved (35, -4, -50) loads as (20, -4, -20).
            pitchOffsets.put(ref, new Vec3(
                    Mth.clamp(entry.getDouble("X"), -20.0, 20.0),
                    Mth.clamp(entry.getDouble("Y"), -20.0, 20.0),
                    Mth.clamp(entry.getDouble("Z"), -20.0, 20.0)));
        }
        // Every pitch bearing ends up with an offset, zero when none was saved.
        pitchBearings.forEach(ref -> pitchOffsets.putIfAbsent(ref, Vec3.ZERO));
        bearingNeutralAngles.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("BearingNeutralAngles", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            BindingRef ref = BindingRef.loadTag(entry.getCompound("Ref"));
            double angle = entry.getDouble("Angle");
            // Only bound yaw or pitch bearings keep a neutral angle, and NaN or infinite angles
            // are dropped. This depends on both bearing lists being loaded first.
            if ((yawBearings.contains(ref) || pitchBearings.contains(ref)) && Double.isFinite(angle)) {
                bearingNeutralAngles.put(ref, angle);
            }
        }
        previewBearingSettings.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("PreviewBearingSettings", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            BindingRef ref = BindingRef.loadTag(entry.getCompound("Ref"));
            PreviewBearingSettings settings = PreviewBearingSettings.load(entry);
            // Same filter as neutral angles, plus non-finite settings are rejected before
            // clamping.
            if ((yawBearings.contains(ref) || pitchBearings.contains(ref)) && settings.finite()) {
                previewBearingSettings.put(ref, settings.clamped());
            }
        }
        cannonMounts.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CannonMounts", Tag.TAG_COMPOUND)) {
            cannonMounts.add(BindingRef.loadTag((CompoundTag) raw));
        }
        aaLaunchers.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("AaLaunchers", Tag.TAG_COMPOUND)) {
            aaLaunchers.add(BindingRef.loadTag((CompoundTag) raw));
        }
        cruiseLaunchers.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CruiseLaunchers", Tag.TAG_COMPOUND)) {
            cruiseLaunchers.add(BindingRef.loadTag((CompoundTag) raw));
        }

        ballisticLaunchers.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("BallisticLaunchers", Tag.TAG_COMPOUND)) {
            ballisticLaunchers.add(BindingRef.loadTag((CompoundTag) raw));
        }
        iffTransponders.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("IffTransponders", Tag.TAG_COMPOUND)) {
            iffTransponders.add(BindingRef.loadTag((CompoundTag) raw));
        }
        // Contacts are filtered through isContactTypeEnabled after the scan flags above are
        // restored. A stored contact of a type that is not enabled is lost on load.
        contacts = tag.getList("Contacts", Tag.TAG_COMPOUND).stream()
                .map(raw -> Contact.load((CompoundTag) raw))
                .filter(this::isContactTypeEnabled)
                .toList();
        // Keyed by telemetry id, so a duplicate id keeps the last entry read.
        cruiseTelemetry.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CruiseTelemetry", Tag.TAG_COMPOUND)) {
            CruiseTelemetry telemetry = CruiseTelemetry.load((CompoundTag) raw);
            cruiseTelemetry.put(telemetry.id(), telemetry);
        }
        ballisticTelemetry.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("BallisticTelemetry", Tag.TAG_COMPOUND)) {
            BallisticTelemetry telemetry = BallisticTelemetry.load((CompoundTag) raw);
            ballisticTelemetry.put(telemetry.id(), telemetry);
        }
        cruiseTerrainStatus = CruiseTerrainStatus.read(tag);
    }

    /**
     * A strike target aims at the point, optionally tied to a tracked contact through targetKey.
     */
    public record CruiseStrikeTarget(@Nullable TargetKey targetKey, Vec3 point) {
        @Nullable
        public TargetKey targetKey() {
            return targetKey;
        }
    }

}
