/*
 * Gathers RWR threats for one controller from every radar and missile source, passing each source
 * the controller's own sub-level ids. It then merges the results by id and caps the list. Radar
 * and guidance sources are queried by origin and range. The two managed-missile sources test
 * against the receiver bounds instead. Nothing is collected unless the controller has a level, has
 * aircraft radar active and owns at least one sub-level.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.display.AutoDefenseMissileGuidance;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.missile.MissileManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Assembles the controller's RWR indicators by asking the radar emitters and missile guidance sources
 * for threats against the controller's own structure. Missiles are listed first, then by distance.
 */
public final class RwrThreatCollector {
    /**
     * The cap is applied after sorting, so the farthest radar entries are dropped first and
     * missiles are dropped last.
     */
    private static final int MAX_THREATS = 64;

    public static List<RwrThreat> collect(StabilizerControllerBlockEntity controller) {
        if (controller == null || controller.getLevel() == null || !controller.isAircraftRadarActive()) return List.of();
        Set<UUID> ownedSubLevels = controller.getOwnControlledSubLevelIds();
        if (ownedSubLevels.isEmpty()) return List.of();
        Vec3 origin = controller.getRadarOrigin();
        double range = controller.getRwrRange();
        List<RwrThreat> raw = new ArrayList<>();
        raw.addAll(ControllerTracker.collectRwrRadarThreats(controller, ownedSubLevels, origin, range));
        raw.addAll(ConnectedDisplayBlockEntity.collectRwrRadarThreats(controller.getLevel(), ownedSubLevels, origin, range));
        raw.addAll(MianbaoAircraftGuidanceHandler.collectRwrMissileThreats(controller.getLevel(), ownedSubLevels, origin, range));
        raw.addAll(MianbaoAirDefenseGuidanceHandler.collectRwrMissileThreats(controller.getLevel(), ownedSubLevels, origin, range));
        raw.addAll(AutoDefenseMissileGuidance.collectRwrMissileThreats(controller.getLevel(), ownedSubLevels, origin, range));
        AABB receiverBounds = controller.getRwrReceiverBounds();
        raw.addAll(RwrManagedMissiles.collect(controller, ownedSubLevels, receiverBounds));
        raw.addAll(MissileManager.collectRwrMissileThreats(controller, ownedSubLevels, receiverBounds));

        // The sort key false sorts before true, so missiles (type != MSL is false) come first.
        // LinkedHashMap keeps that sorted insertion order through values(). putIfAbsent means only
        // the first entry seen per id survives.
        Map<UUID, RwrThreat> deduplicated = new LinkedHashMap<>();
        // Missiles sort first, so a missile entry wins over a radar entry sharing its id.
        raw.stream()
            .sorted(Comparator.comparing((RwrThreat t) -> t.type() != RwrThreat.Type.MSL)
                .thenComparingDouble(t -> t.position().distanceToSqr(origin)))
            .forEach(t -> deduplicated.putIfAbsent(t.id(), t));
        // For example, 70 distinct ids yield the 64 that sort first: all missiles by distance,
        // then the nearest radar entries.
        return deduplicated.values().stream().limit(MAX_THREATS).toList();
    }

    private RwrThreatCollector() {}
}
