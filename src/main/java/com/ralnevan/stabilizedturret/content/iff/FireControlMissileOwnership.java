/*
 * Records in a missile's persistent NBT which controller or display launched it. The mark methods
 * write an owner reference and kind, and register the missile with RwrManagedMissiles. isFriendly
 * and isExcludedFromAircraftRadar read the record back through ownerStructure. ownerStructure
 * looks for a loaded launcher block entity at the recorded position in the same world, and falls
 * back to the sub-level ID held in the reference. Channel matching is left to IffIdentification.
 */
package com.ralnevan.stabilizedturret.content.iff;

import com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.RwrManagedMissiles;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class FireControlMissileOwnership {
    /**
     * Both mark methods always write the owner reference and its kind together.
     */
    private static final String OWNER_REF_TAG = "CreateFireControlIffOwner";
    private static final String OWNER_KIND_TAG = "CreateFireControlIffOwnerKind";
    private static final String CONTROLLER_KIND = "controller";
    private static final String DISPLAY_KIND = "display";

    public static void markController(
        Entity missile, StabilizerControllerBlockEntity controller
    ) {
        // Nothing is written when the controller has no level, so the missile stays unowned and
        // isFriendly returns false for it.
        if (missile == null || controller == null || controller.getLevel() == null) return;
        missile.getPersistentData().put(OWNER_REF_TAG,
            BindingRef.capture(controller.getLevel(), controller.getBlockPos()).save());
        missile.getPersistentData().putString(OWNER_KIND_TAG, CONTROLLER_KIND);
        RwrManagedMissiles.track(missile, controller.getOwnControlledSubLevelIds());
    }

    public static void markDisplay(
        Entity missile, ConnectedDisplayBlockEntity display
    ) {
        if (missile == null || display == null || display.getLevel() == null) return;
        missile.getPersistentData().put(OWNER_REF_TAG,
            BindingRef.capture(display.getLevel(), display.getBlockPos()).save());
        missile.getPersistentData().putString(OWNER_KIND_TAG, DISPLAY_KIND);
        RwrManagedMissiles.track(missile, display.getOwnStructureIdsForIff());
    }

    public static boolean isFriendly(
        Level radarLevel, Set<String> radarChannels, Entity missile
    ) {
        // An empty channel set or an unmarked missile is never friendly, and no owner lookup is
        // made.
        if (radarLevel == null || radarChannels == null || radarChannels.isEmpty()
                || missile == null
                || !missile.getPersistentData().contains(OWNER_REF_TAG)) return false;
        BindingRef owner = BindingRef.load(missile.getPersistentData(), OWNER_REF_TAG);
        Set<UUID> ownerStructure = ownerStructure(radarLevel, owner,
                missile.getPersistentData().getString(OWNER_KIND_TAG));
        return IffIdentification.sharesEnabledChannel(radarLevel, radarChannels,
                ownerStructure);
    }

    /**
     * A missile counts as managed when an owner was recorded or any of these guidance flags is
     * set. The missile must be non-null.
     */
    public static boolean isManaged(Entity missile) {
        CompoundTag data = missile.getPersistentData();
        return data.contains(OWNER_REF_TAG)
                || data.getBoolean("CreateFireControlGuided")
                || data.getBoolean("CreateFireControlAircraftGuided")
                || data.getBoolean("CreateFireControlAaGuided")
                || data.getBoolean("CreateFireControlDisplayGuided")
                || data.getBoolean("CreateFireControlCruiseGuided")
                || data.getBoolean("CreateFireControlBallisticGuided")
                || data.getBoolean("CreateFireControlOpticalGuided")
                || data.getBoolean("CreateFireControlOrdinaryAaGuided");
    }

    public static boolean isExcludedFromAircraftRadar(
        StabilizerControllerBlockEntity radar,
        Set<UUID> own, Set<String> channels, Entity missile
    ) {
        Level level = radar.getLevel();
        CompoundTag data = missile.getPersistentData();
        BindingRef owner = BindingRef.load(data, OWNER_REF_TAG);
        String kind = data.getString(OWNER_KIND_TAG);
        // First rule: a missile recorded as launched by this same controller, with the reference
        // still valid in the radar's level, is excluded.
        if (owner != null && CONTROLLER_KIND.equals(kind)
                && owner.pos().equals(radar.getBlockPos()) && owner.isValidIn(level)) {
            return true;
        }
        // Second rule: the radar's own IDs meet the missile's launcher structure or its
        // AircraftCarrierCollision bodies. Both own and channels must be non-null here.
        if (!own.isEmpty()
                && (!Collections.disjoint(own, RwrManagedMissiles.launcherStructure(missile))
                || !Collections.disjoint(own, AircraftCarrierCollision.bodies(missile)))) {
            return true;
        }
        // Without an owner record, or with nothing to compare, the missile stays visible.
        if (owner == null || (own.isEmpty() && channels.isEmpty())) return false;

        Set<UUID> launcher = ownerStructure(level, owner, kind);
        // Third rule: the resolved launcher structure shares an ID with own, or shares an enabled
        // channel with the radar.
        return !Collections.disjoint(own, launcher)
                || IffIdentification.sharesEnabledChannel(level, channels, launcher);
    }

    private static Set<UUID> ownerStructure(Level radarLevel, BindingRef owner, String kind) {
        if (owner == null) return Set.of();
        if (CONTROLLER_KIND.equals(kind)) {
            // Linear scan of loaded controllers. The first one in the same world, at the recorded
            // position, that the reference confirms as the same target wins.
            for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
                Level ownerLevel = controller == null ? null : controller.getLevel();
                if (controller == null || controller.isRemoved()
                        || !sameWorld(radarLevel, ownerLevel)
                        || !controller.getBlockPos().equals(owner.pos())
                        || !owner.isSameTarget(ownerLevel)) continue;
                return controller.getOwnControlledSubLevelIds();
            }
        } else if (DISPLAY_KIND.equals(kind)) {
            for (ConnectedDisplayBlockEntity display : ConnectedDisplayBlockEntity.loadedDisplays()) {
                Level ownerLevel = display == null ? null : display.getLevel();
                if (display == null || display.isRemoved()
                        || !sameWorld(radarLevel, ownerLevel)
                        || !display.getBlockPos().equals(owner.pos())
                        || !owner.isSameTarget(ownerLevel)) continue;
                return display.getOwnStructureIdsForIff();
            }
        }
        // When no loaded launcher matches, or the kind is unknown, only the sub-level ID in the
        // reference remains, or the empty set.
        return owner.subLevelId() == null ? Set.of() : Set.of(owner.subLevelId());
    }

    private static boolean sameWorld(Level first, Level second) {
        // Worlds match only when they share the same server instance, compared by reference, and
        // the same dimension key.
        return first != null && second != null
                && first.getServer() == second.getServer()
                && first.dimension().equals(second.dimension());
    }

    private FireControlMissileOwnership() {}
}
