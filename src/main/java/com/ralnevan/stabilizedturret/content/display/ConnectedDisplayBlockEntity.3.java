package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.client.ClientRadarMemory;
import com.ralnevan.stabilizedturret.client.ClientRadarVisibility;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.RwrThreat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    /**
     * Weak keys, so a display that is no longer referenced elsewhere drops out without explicit
     * removal.
     */
    private static final Set<ConnectedDisplayBlockEntity> ACTIVE_DISPLAYS = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final Map<TargetKey, Long> contactLastSeen = new HashMap<>();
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
    /**
     * Starts at zero until a range is set.
     */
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
     * Long.MIN_VALUE while no video is playing.
     */
    private long godModeVideoStartedAt = Long.MIN_VALUE;
    @Nullable
    private TargetKey selectedTarget;
    @Nullable
    private TargetKey manualFireTarget;
    /**
     * Long.MIN_VALUE while no manual fire is pending.
     */
    private long manualFireUntil = Long.MIN_VALUE;
    private CruiseTerrainStatus cruiseTerrainStatus = CruiseTerrainStatus.NONE;

    public enum WeaponCategory {
        CANNON("火炮"),
        AIR_DEFENSE("防空导弹"),
        CRUISE("巡航导弹"),
        BALLISTIC("弹道导弹");

        private final String displayName;

        WeaponCategory(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * Multi-select exists only with the cruise weapon. Entering it seeds the list from the current
     * selection, with a contact taking precedence over a manual point. Leaving it collapses the
     * first strike target back into the single selection.
     */
    public void toggleCruiseMultiSelect() {
        if (selectedWeapon != WeaponCategory.CRUISE) {
            return;
        }

        cruiseMultiSelect = !cruiseMultiSelect;
        if (cruiseMultiSelect) {
            cruiseStrikeTargets.clear();
            Contact contact = selectedContact();
            if (contact != null) {
                cruiseStrikeTargets.add(new CruiseStrikeTarget(contact.key(), contact.center()));
            } else if (manualAimPoint != null) {
                cruiseStrikeTargets.add(new CruiseStrikeTarget(null, manualAimPoint));
            }
            trimCruiseStrikeTargets();
        } else if (!cruiseStrikeTargets.isEmpty()) {
            CruiseStrikeTarget first = cruiseStrikeTargets.get(0);
            selectedTarget = first.targetKey();
            manualAimPoint = first.targetKey() == null ? first.point() : null;
            cruiseStrikeTargets.clear();
        }
        sync();
    }

    /**
     * Null or the current weapon is a no-op, so re-selecting a weapon does not cancel a pending
     * manual fire. The multi-select flag is not reset here.
     */
    public void selectWeapon(WeaponCategory nextWeapon) {
        if (nextWeapon == null || selectedWeapon == nextWeapon) {
            return;
        }
        selectedWeapon = nextWeapon;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
    }

    public void cycleCruiseMissileType() {
        if (availableCruiseTypes.isEmpty()) {
            return;
        }
        MianbaoCruiseMissileCompat.Type[] values = MianbaoCruiseMissileCompat.Type.values();
        // A null selection starts the search at index 0. Otherwise the search starts just after
        // the current type and wraps with floorMod. With three types and ordinal 2 selected, step
        // 1 tries index 0.
        int start = selectedCruiseType == null ? -1 : selectedCruiseType.ordinal();
        // Runs values.length steps so the current type is tried last. It stays selected when it is
        // the only available one.
        for (int step = 1; step <= values.length; step++) {
            MianbaoCruiseMissileCompat.Type candidate = values[Math.floorMod(start + step, values.length)];
            if (availableCruiseTypes.contains(candidate)) {
                selectedCruiseType = candidate;
                updateCruiseAvailability(true);
                sync();
                return;
            }
        }
    }

    public void cycleBallisticMissileType() {
        if (availableBallisticTypes.isEmpty()) {
            return;
        }
        MianbaoBallisticMissileCompat.Type[] values = MianbaoBallisticMissileCompat.Type.values();
        int start = selectedBallisticType == null ? -1 : selectedBallisticType.ordinal();
        for (int step = 1; step <= values.length; step++) {
            MianbaoBallisticMissileCompat.Type candidate = values[Math.floorMod(start + step, values.length)];
            if (availableBallisticTypes.contains(candidate)) {
                selectedBallisticType = candidate;
                sync();
                return;
            }
        }
    }

    public boolean requestContextFire() {
        return switch (selectedWeapon) {
            case CANNON -> {
                // Computed before the fire request so the result reports whether a target existed
                // when fire was asked for.
                boolean hasTarget = selectedContact() != null || manualAimPoint != null;
                requestManualFire();
                yield hasTarget;
            }
            case AIR_DEFENSE -> requestMissileFire();
            case CRUISE -> requestCruiseMissileFire();
            case BALLISTIC -> requestBallisticMissileFire();
        };
    }

    public boolean handleScreenInteraction(ConnectedDisplayLayout.ScreenHit hit) {
        double x = hit.canvasX();
        double y = hit.canvasY();
        // Checked first so the video button still responds while the video plays. Every other hit
        // is then swallowed.
        if (ConnectedDisplayLayout.inside(x, y, 1480, 5, 1682, 37)) {
            toggleGodModeVideo();
            return true;
        }
        if (godModeVideoPlaying) {
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 78, 1180, 142)) {
            selectWeapon(WeaponCategory.CANNON);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1195, 78, 1340, 142)) {
            selectWeapon(WeaponCategory.AIR_DEFENSE);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1355, 78, 1500, 142)) {
            selectWeapon(WeaponCategory.CRUISE);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1515, 78, 1662, 142)) {
            selectWeapon(WeaponCategory.BALLISTIC);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 162, 1662, 222)) {
            if (selectedWeapon == WeaponCategory.CRUISE) {
                cycleCruiseMissileType();
            } else if (selectedWeapon == WeaponCategory.BALLISTIC) {
                cycleBallisticMissileType();
            }
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1432, 564, 1635, 616)) {
            toggleCruiseMultiSelect();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1065, 291, 1635, 311)) {
            setRadarRange(ConnectedDisplayLayout.sliderRange(x));
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1065, 367, 1635, 387)) {
            setAutomaticMissileDefenseRange(ConnectedDisplayLayout.defenseSliderRange(x));
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1065, 443, 1635, 463)) {
            setMissileProximityRange(ConnectedDisplayLayout.proximitySliderRange(x));
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 480, 1338, 534)) {
            toggleAutomaticAttack();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1362, 480, 1662, 534)) {
            toggleAutomaticMissileDefense();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 704, 1338, 784)) {
            requestContextFire();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1362, 704, 1662, 784)) {
            clearSelectedTarget();
            return true;
        }
        // Outside the radar area the hit is left unhandled and false goes back to the caller.
        if (x < 0 || x > 1000 || y < 42 || y > 1001) {
            return false;
        }

        ConnectedDisplayLayout.RadarGeometry geometry =
                ConnectedDisplayLayout.radarGeometry(hit.wallWidth(), hit.wallHeight());
        Vec3 origin = radarOrigin();
        Contact chosen = null;
        // Contacts within 30 canvas pixels of the click can be picked.
        double nearestSq = 30.0 * 30.0;
        // The radius shrinks to each accepted distance, so the nearest contact wins. On equal
        // distances the later contact in the list wins.
        for (Contact contact : contacts) {
            ConnectedDisplayLayout.RadarPoint point = ConnectedDisplayLayout.radarPoint(
                    contact.center(),
                    origin,
                    radarRange,
                    geometry);
            double distanceSq = (point.x() - x) * (point.x() - x) + (point.y() - y) * (point.y() - y);
            if (distanceSq <= nearestSq) {
                nearestSq = distanceSq;
                chosen = contact;
            }
        }

        // A click with no contact in reach becomes a world point derived from the canvas position.
        Vec3 clickedPoint = chosen == null
                ? ConnectedDisplayLayout.radarWorldPoint(
                x,
                y,
                origin,
                radarRange,
                geometry,
                mapResolution)
                : chosen.center();
        if (selectedWeapon == WeaponCategory.CRUISE && cruiseMultiSelect) {
            toggleCruiseStrikeTarget(chosen == null ? null : chosen.key(), clickedPoint);
        } else if (chosen == null) {
            manualAimPoint = clickedPoint;
            selectedTarget = null;
        } else {
            selectedTarget = chosen.key();
            manualAimPoint = null;
        }
        // Any radar pick cancels automatic attack and any pending manual fire.
        automaticAttack = false;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
        return true;
    }

    public boolean isGodModeVideoPlaying() {
        return godModeVideoPlaying;
    }

    public long getGodModeVideoStartedAt() {
        return godModeVideoStartedAt;
    }

    private void toggleGodModeVideo() {
        // Toggled only on the server. Game time stamps the start, and Long.MIN_VALUE marks a
        // stopped video.
        if (level == null || level.isClientSide) {
            return;
        }
        godModeVideoPlaying = !godModeVideoPlaying;
        godModeVideoStartedAt = godModeVideoPlaying ? level.getGameTime() : Long.MIN_VALUE;
        sync();
    }

    public void handleConsoleMapInteraction(@Nullable UUID targetId, boolean living, double worldX, double worldZ) {
        // Non-finite coordinates are ignored before any state changes.
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) {
            return;
        }
        Contact contact = null;
        if (targetId != null) {
            TargetKey key = new TargetKey(targetId, living);
            contact = getContact(key);
        }
        // An unknown or absent target id falls back to the clicked x/z at the radar origin's
        // height.
        Vec3 point = contact == null
                ? new Vec3(worldX, radarOrigin().y, worldZ)
                : contact.center();
        if (selectedWeapon == WeaponCategory.CRUISE && cruiseMultiSelect) {
            toggleCruiseStrikeTarget(contact == null ? null : contact.key(), point);
        } else if (contact == null) {
            manualAimPoint = point;
            selectedTarget = null;
        } else {
            selectedTarget = contact.key();
            manualAimPoint = null;
        }
        automaticAttack = false;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
    }

    public void handleConsoleMapCancel(@Nullable UUID targetId, boolean living, double worldX, double worldZ) {
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) {
            return;
        }
        TargetKey clickedKey = targetId == null ? null : new TargetKey(targetId, living);
        // Hit tolerance is one map pixel in blocks, at least 2. For example, 2000 / 256 = 7.8
        // blocks, while a range of 100 gives 0.39, raised to 2. Resolutions below 64 are treated
        // as 64.
        double pixel = Math.max(2.0, radarRange / Math.max(64.0, mapResolution));
        if (selectedWeapon == WeaponCategory.CRUISE && cruiseMultiSelect) {
            int existing = -1;
            for (int index = 0; index < cruiseStrikeTargets.size(); index++) {
                CruiseStrikeTarget target = cruiseStrikeTargets.get(index);
                // With a key, targets match by key. Without one, only point targets within one
                // pixel horizontally match, because the target's own height is used.
                boolean sameTarget = clickedKey != null
                        ? clickedKey.equals(target.targetKey())
                        : target.targetKey() == null && target.point()
                        .distanceToSqr(new Vec3(worldX, target.point().y, worldZ)) <= pixel * pixel;
                if (sameTarget) {
                    existing = index;
                    break;
                }
            }
            if (existing < 0) {
                return;
            }
            cruiseStrikeTargets.remove(existing);
            // The single selection follows the last remaining strike target, or clears when none
            // remain.
            if (cruiseStrikeTargets.isEmpty()) {
                selectedTarget = null;
                manualAimPoint = null;
            } else {
                CruiseStrikeTarget last = cruiseStrikeTargets.get(cruiseStrikeTargets.size() - 1);
                selectedTarget = last.targetKey();
                manualAimPoint = last.targetKey() == null ? last.point() : null;
            }
            automaticAttack = false;
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
            setCannonFire(false);
            sync();
        } else if (clickedKey != null && clickedKey.equals(selectedTarget)) {
            clearSelectedTarget();
        } else if (clickedKey == null && manualAimPoint != null
                && manualAimPoint.distanceToSqr(new Vec3(worldX, manualAimPoint.y, worldZ)) <= pixel * pixel) {
            clearSelectedTarget();
        }
    }

    public boolean isAutomaticAttack() {
        return automaticAttack;
    }

    public boolean isScanningStructures() {
        return scanStructureContacts;
    }

    public boolean isScanningLiving() {
        return scanLivingContacts;
    }

    public boolean isScanningMissiles() {
        return scanMissileContacts;
    }

    public boolean isAutomaticMissileDefense() {
        return automaticMissileDefense;
    }

    public double getAutomaticMissileDefenseRange() {
        return automaticMissileDefenseRange;
    }

    public double getMissileProximityRange() {
        return missileProximityRange;
    }

    public double getRadarRange() {
        return radarRange;
    }

    public double getCannonFireRange() {
        return cannonFireRange;
    }

    public int getCannonFirePower() {
        return cannonFirePower;
    }

    public int getMapUpdateIntervalSeconds() {
        return mapUpdateIntervalSeconds;
    }

    public int getMapResolution() {
        return mapResolution;
    }

    public double getYawSpeed() {
        return yawSpeed;
    }

    public double getPitchSpeed() {
        return pitchSpeed;
    }

    public double getDepressionLimit() {
        return depressionLimit;
    }

    public double getElevationLimit() {
        return elevationLimit;
    }

    public boolean isYawReversed() {
        return yawReversed;
    }

    public boolean isPitchReversed() {
        return pitchReversed;
    }

    public boolean hasBoundMissileLauncher() {
        return !aaLaunchers.isEmpty();
    }

    public boolean hasCruiseMissileAvailable() {
        return !availableCruiseTypes.isEmpty();
    }

    public boolean hasBallisticMissileAvailable() {
        // Requires the selected ballistic type itself to be available. The cruise check accepts
        // any available type.
        return selectedBallisticType != null && availableBallisticTypes.contains(selectedBallisticType);
    }

    public WeaponCategory getSelectedWeapon() {
        return selectedWeapon;
    }

    public MianbaoCruiseMissileCompat.Type getSelectedCruiseType() {
        return selectedCruiseType;
    }

    public CruiseTerrainStatus getCruiseTerrainStatus() {
        return cruiseTerrainStatus;
    }

    public MianbaoBallisticMissileCompat.Type getSelectedBallisticType() {
        return selectedBallisticType;
    }

    public Set<MianbaoCruiseMissileCompat.Type> getAvailableCruiseTypes() {
        return availableCruiseTypes;
    }

    public boolean isCruiseMultiSelect() {
        // The stored flag survives weapon changes but reads as off unless the cruise weapon is
        // selected.
        return cruiseMultiSelect && selectedWeapon == WeaponCategory.CRUISE;
    }

    public int getCruiseSalvoCapacity() {
        return cruiseSalvoCapacity;
    }

    public List<CruiseStrikeTarget> getCruiseStrikeTargets() {
        // Returns an unmodifiable snapshot, so callers cannot alter the list.
        return List.copyOf(cruiseStrikeTargets);
    }

    @Nullable
    public Vec3 getManualAimPoint() {
        return manualAimPoint;
    }

    public List<CruiseTelemetry> getCruiseTelemetry() {
        // The snapshot keeps the map's insertion order.
        return List.copyOf(cruiseTelemetry.values());
    }

    public List<BallisticTelemetry> getBallisticTelemetry() {
        return List.copyOf(ballisticTelemetry.values());
    }

    public String cruiseOwnershipToken() {
        // Token is the packed block position plus the containing sub-level's UUID, or "root" when
        // the display is in no sub-level.
        SubLevel subLevel = Sable.HELPER.getContaining(this);
        return worldPosition.asLong() + ":" + (subLevel == null ? "root" : subLevel.getUniqueId().toString());
    }

    @Nullable
    public TargetKey getSelectedTarget() {
        return selectedTarget;
    }

    public boolean isSelected(Contact contact) {
        return selectedTarget != null && selectedTarget.equals(contact.key());
    }

    public boolean isCruiseStrikeTarget(Contact contact) {
        if (contact == null) {
            return false;
        }
        for (CruiseStrikeTarget target : cruiseStrikeTargets) {
            if (contact.key().equals(target.targetKey())) {
                return true;
            }
        }
        return false;
    }

    public Vec3 getRadarWorldOrigin() {
        return radarOrigin();
    }

    public boolean isRadarMemoryActive() {
        return isRadarActive();
    }

    public List<Contact> getContacts() {
        // On the client, contacts pass through visibility and then radar memory. The server
        // returns the raw list.
        return level != null && level.isClientSide
                ? ClientRadarMemory.display(this, ClientRadarVisibility.display(this, contacts))
                : contacts;
    }

    public long getContactSampleTick(TargetKey key) {
        // Long.MIN_VALUE means the key was never sampled.
        return contactLastSeen.getOrDefault(key, Long.MIN_VALUE);
    }

    public static List<RwrThreat> collectRwrRadarThreats(
            Level receiverLevel,
            Set<UUID> receiverStructureIds,
            Vec3 receiverOrigin,
            double detectionRange) {
        if (receiverLevel == null || receiverStructureIds == null || receiverStructureIds.isEmpty()) {
            return List.of();
        }
        double maxRangeSq = detectionRange * detectionRange;
        List<RwrThreat> threats = new ArrayList<>();
        // Iterate over a copy because the backing weak map can drop entries at any time. The loop
        // also re-checks each entry for null and removal.
        for (ConnectedDisplayBlockEntity display : Set.copyOf(ACTIVE_DISPLAYS)) {
            Level level = display == null ? null : display.getLevel();
            // A display counts only if it is live and server-side, on the receiver's server and
            // dimension, and its radar is active.
            if (display == null || display.isRemoved() || level == null || level.isClientSide
                    || level.getServer() != receiverLevel.getServer()
                    || !level.dimension().equals(receiverLevel.dimension())
                    || !display.isRadarActive()) {
                continue;
            }
            // A display mounted on one of the receiver's own structures never reports that
            // structure as a threat.
            SubLevel ownerBoat = Sable.HELPER.getContaining(display);
            if (ownerBoat != null && receiverStructureIds.contains(ownerBoat.getUniqueId())) {
                continue;
            }
            // The receiver counts as scanned only by a structure contact, not a living one or a
            // missile, sampled within the freshness window. Its key or one of its member ids must
            // be among the receiver's ids.
            boolean scanningReceiver = display.contacts.stream().anyMatch(contact ->
                    !contact.key().living()
                            && !contact.missile()
                            && isFreshRwrContact(
                            display.getContactSampleTick(contact.key()),
                            level.getGameTime())
                            && (receiverStructureIds.contains(contact.key().id())
                            || intersects(contact.members(), receiverStructureIds)));
            if (!scanningReceiver) {
                continue;
            }
            Vec3 origin = display.radarOrigin();
            // Compared squared to avoid a square root. With a detection range of 500, origins up
            // to 500 blocks apart pass.
            if (origin.distanceToSqr(receiverOrigin) <= maxRangeSq) {
                threats.add(new RwrThreat(
                        RwrThreat.sourceId(
                                "connected-display",
                                level,
                                display.getBlockPos(),
                                ownerBoat == null ? null : ownerBoat.getUniqueId()),
                        RwrThreat.Type.AAA,
                        origin,
                        false));
            }
        }
        return List.copyOf(threats);
    }

    // A contact counts as fresh when it was sampled within the last 3 ticks.
    private static boolean isFreshRwrContact(long sampleTick, long gameTime) {
        // Long.MIN_VALUE means never sampled. A sample tick later than the current game time is
        // rejected. Sampled at tick 100, a contact stays fresh for ticks 100 to 103.
        return sampleTick != Long.MIN_VALUE
                && gameTime >= sampleTick
                && gameTime - sampleTick <= 3L;
    }

    /**
     * Returns false when either set is null or empty. Otherwise it walks the smaller set and
     * probes the larger.
     */
    private static boolean intersects(Set<UUID> left, Set<UUID> right) {
        if (left == null || right == null || left.isEmpty() || right.isEmpty()) {
            return false;
        }
        Set<UUID> smaller = left.size() <= right.size() ? left : right;
        Set<UUID> larger = smaller == left ? right : left;
        for (UUID id : smaller) {
            if (larger.contains(id)) {
                return true;
            }
        }
        return false;
    }

    public enum CruiseTerrainStatus {
        NONE,
        READING,
        UNAVAILABLE;

        public static CruiseTerrainStatus read(CompoundTag tag) {
            // A missing or unrecognised value reads as NONE.
            return switch (tag.getString("CruiseTerrainStatus")) {
                case "READING" -> READING;
                case "UNAVAILABLE" -> UNAVAILABLE;
                default -> NONE;
            };
        }

        @Nullable
        public Component message() {
            // NONE has no message, and callers receive null.
            return switch (this) {
                case NONE -> null;
                case READING -> Component.translatable(
                        "screen.create_fire_control.connected_display.cruise.terrain_reading");
                case UNAVAILABLE -> Component.translatable(
                        "screen.create_fire_control.connected_display.cruise.terrain_unavailable");
            };
        }
    }

    public record TargetKey(java.util.UUID id, boolean living) {
    }

    /**
     * A null key marks a free world point rather than a tracked contact.
     */
    public record CruiseStrikeTarget(@Nullable TargetKey targetKey, Vec3 point) {
        @Nullable
        public TargetKey targetKey() {
            return targetKey;
        }
    }

}
