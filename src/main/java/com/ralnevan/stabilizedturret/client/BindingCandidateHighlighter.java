/*
 * Each client tick outlines the wrench binding session's candidates and the currently inspected
 * bindings as wireframe cubes, plus a small green cube at the inspection scope point. A candidate
 * outside any sub-level is drawn as its world block cube. A candidate in a sub-level has each
 * corner moved through that sub-level's render pose on client sub-levels, or its logical pose
 * otherwise, and is skipped when the sub-level is missing or removed. The binding session is ended
 * on the client as soon as the player holds no wrench in either hand.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3d;

/**
 * Outlines binding candidates and inspected bindings with Create's outliner.
 * Every line is keyed by its candidate and edge, so redrawing each tick
 * refreshes the same outline instead of stacking another box.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class BindingCandidateHighlighter {
    private static final int UNBOUND_COLOR = 0x5EA7FF;
    private static final int BOUND_COLOR = 0xE94B4B;
    private static final int SCOPE_COLOR = 0x43E86B;
    /**
     * Half-width of the scope cube, giving a cube 0.36 blocks on each side.
     */
    private static final double SCOPE_BOX_HALF_SIZE = 0.18D;
    /**
     * Corner index bits select max over min, bit 0 for X, bit 1 for Y and bit 2 for Z; each pair
     * differs in one bit, giving the 12 cube edges, e.g. {0, 1} runs from (minX, minY, minZ) to
     * (maxX, minY, minZ).
     */
    private static final int[][] EDGES = {
        {0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 5}, {2, 3},
        {2, 6}, {3, 7}, {4, 5}, {4, 6}, {5, 7}, {6, 7}
    };

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Inspection state advances every tick, even when no level is loaded.
        ClientBindingInspectionState.tick();
        // An active session with no player, or with no wrench in either hand, is reported to the
        // binding state as inactive with no candidates, and nothing is drawn this tick.
        if (ClientBindingState.isActive()
            && (minecraft.player == null || (!AllItems.WRENCH.isIn(minecraft.player.getMainHandItem())
                && !AllItems.WRENCH.isIn(minecraft.player.getOffhandItem())))) {
            ClientBindingState.accept(false, List.of());
            return;
        }
        if (minecraft.level == null) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        if (ClientBindingState.isActive()) {
            for (BindingSessionPayload.Candidate candidate : ClientBindingState.getCandidates()) {
                renderCandidate(candidate, container);
            }
        }
        if (ClientBindingInspectionState.isActive()) {
            for (BindingSessionPayload.Candidate candidate : ClientBindingInspectionState.getBindings()) {
                renderCandidate(candidate, container);
            }
            renderScopeBox();
        }
    }

    private static void renderCandidate(BindingSessionPayload.Candidate candidate,
        SubLevelContainer container) {
        // Custom-bearing candidates get no outline.
        if (candidate.customBearing()) {
            return;
        }
        Vec3[] corners = candidateCorners(candidate, container);
        if (corners == null) {
            return;
        }
        int color = candidate.bound() ? BOUND_COLOR : UNBOUND_COLOR;
        // Each of the 12 edges gets its own key pairing the candidate with the edge index.
        for (int index = 0; index < EDGES.length; index++) {
            int[] edge = EDGES[index];
            Outliner.getInstance()
                .showLine(new EdgeKey(candidate, index), corners[edge[0]], corners[edge[1]])
                .colored(color)
                .disableLineNormals()
                .lineWidth(1F / 16F);
        }
    }

    private static void renderScopeBox() {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 center = inspectionScopePosition(minecraft.level == null
            ? null
            : SubLevelContainer.getContainer(minecraft.level));
        if (center == null) {
            return;
        }
        Vec3[] corners = new Vec3[8];
        // Scope corners use the same bit layout as EDGES, so the shared edge table applies.
        double minX = center.x - SCOPE_BOX_HALF_SIZE;
        double minY = center.y - SCOPE_BOX_HALF_SIZE;
        double minZ = center.z - SCOPE_BOX_HALF_SIZE;
        double maxX = center.x + SCOPE_BOX_HALF_SIZE;
        double maxY = center.y + SCOPE_BOX_HALF_SIZE;
        double maxZ = center.z + SCOPE_BOX_HALF_SIZE;
        for (int index = 0; index < corners.length; index++) {
            corners[index] = new Vec3(
                (index & 1) == 0 ? minX : maxX,
                (index & 2) == 0 ? minY : maxY,
                (index & 4) == 0 ? minZ : maxZ
            );
        }
        for (int index = 0; index < EDGES.length; index++) {
            int[] edge = EDGES[index];
            Outliner.getInstance()
                .showLine(new ScopeEdgeKey(index), corners[edge[0]], corners[edge[1]])
                .colored(SCOPE_COLOR)
                .disableLineNormals()
                .lineWidth(1F / 12F);
        }
    }

    /**
     * Averages the world positions of the scope references' block centres, skipping any that
     * cannot be resolved, and returns null when none resolve. Example with no sub-levels:
     * references at blocks (0,0,0) and (2,0,0) have centres (0.5,0.5,0.5) and (2.5,0.5,0.5), a
     * mean of (1.5,0.5,0.5); a scope offset of (0,1,0) then moves it to (1.5,1.5,0.5).
     */
    private static Vec3 inspectionScopePosition(SubLevelContainer container) {
        List<BindingSessionPayload.Candidate> references =
            ClientBindingInspectionState.getScopeReferences();
        if (references.isEmpty()) {
            return null;
        }
        Vec3 mean = Vec3.ZERO;
        int valid = 0;
        for (BindingSessionPayload.Candidate candidate : references) {
            Vec3 point = candidatePoint(candidate, Vec3.ZERO, container);
            if (point == null) {
                continue;
            }
            mean = mean.add(point);
            valid++;
        }
        if (valid == 0) {
            return null;
        }
        mean = mean.scale(1D / valid);

        // Shift the mean by the scope offset as seen in the first reference's frame.
        BindingSessionPayload.Candidate frame = references.get(0);
        Vec3 frameCenter = candidatePoint(frame, Vec3.ZERO, container);
        Vec3 frameOffset = candidatePoint(frame, ClientBindingInspectionState.getScopeOffset(), container);
        // When the first reference cannot be resolved, the mean is returned without the offset.
        if (frameCenter == null || frameOffset == null) {
            return mean;
        }
        // The pose moves both points by the same translation, so their difference is the offset as
        // that sub-level orients it.
        return mean.add(frameOffset.subtract(frameCenter));
    }

    /**
     * Adds the offset to the block centre in sub-level-local coordinates before transforming, so
     * the offset turns with the sub-level; returns null when a sub-level id cannot be resolved.
     */
    private static Vec3 candidatePoint(BindingSessionPayload.Candidate candidate, Vec3 localOffset,
        SubLevelContainer container) {
        Vec3 local = Vec3.atCenterOf(candidate.pos()).add(localOffset);
        if (candidate.subLevelId() == null) {
            return local;
        }
        if (container == null) {
            return null;
        }
        SubLevel subLevel = container.getSubLevel(candidate.subLevelId());
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        Vector3d transformed = new Vector3d(local.x, local.y, local.z);
        // Client sub-levels use their render pose, so the point matches where the sub-level is
        // drawn.
        Pose3dc pose = subLevel instanceof ClientSubLevel clientSubLevel
            ? clientSubLevel.renderPose()
            : subLevel.logicalPose();
        pose.transformPosition(transformed);
        return new Vec3(transformed.x, transformed.y, transformed.z);
    }

    private static Vec3[] candidateCorners(
        BindingSessionPayload.Candidate candidate,
        SubLevelContainer container
    ) {
        // Without a sub-level the cube is the axis-aligned block from its minimum corner to one
        // block further on each axis.
        Vec3[] corners = new Vec3[8];
        if (candidate.subLevelId() == null) {
            for (int index = 0; index < corners.length; index++) {
                corners[index] = new Vec3(
                    candidate.pos().getX() + ((index & 1) == 0 ? 0D : 1D),
                    candidate.pos().getY() + ((index & 2) == 0 ? 0D : 1D),
                    candidate.pos().getZ() + ((index & 4) == 0 ? 0D : 1D)
                );
            }
            return corners;
        }
        if (container == null) {
            return null;
        }
        SubLevel subLevel = container.getSubLevel(candidate.subLevelId());
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        Pose3dc renderPose = subLevel instanceof ClientSubLevel clientSubLevel
            ? clientSubLevel.renderPose()
            : subLevel.logicalPose();
        // Each corner is transformed on its own, so the cube follows the sub-level's rotation
        // instead of staying axis-aligned.
        for (int index = 0; index < corners.length; index++) {
            Vector3d point = new Vector3d(
                candidate.pos().getX() + ((index & 1) == 0 ? 0D : 1D),
                candidate.pos().getY() + ((index & 2) == 0 ? 0D : 1D),
                candidate.pos().getZ() + ((index & 4) == 0 ? 0D : 1D)
            );
            renderPose.transformPosition(point);
            corners[index] = new Vec3(point.x, point.y, point.z);
        }
        return corners;
    }

    private record EdgeKey(BindingSessionPayload.Candidate candidate, int edge) {
    }

    /**
     * Keyed by edge alone because only one scope cube is drawn at a time.
     */
    private record ScopeEdgeKey(int edge) {
    }

    private BindingCandidateHighlighter() {
    }
}
