/*
 * Runs against a started server world and its sub-level container. The first test creates two
 * structures and drives SynaxisNoContactCompat put, exists and remove against the physics
 * pipeline's constraint list, checking that exactly one contact-free joint links the pair
 * whichever order the ids come in. The second test builds swivel bearing plates directly, sets
 * their hidden-head flag, and follows it through save, load and the client update packet. It then
 * checks that inside a removed structure the change is dropped, because SableBlockEntitySyncCompat
 * reports that no update can be sent.
 */
package com.ralnevan.stabilizedturret.compat.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisNoContactCompat;
import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class SableCompatTest {
    private final ServerLevel level = Launcher.start().server.overworld;
    private final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);

    @Test
    void noContactPairJoinsTwoStructuresWithContactsOffOnceAndIsRemovedAgain() {
        ServerSubLevel hull = container.createSubLevel();
        ServerSubLevel turret = container.createSubLevel();
        UUID a = hull.getUniqueId(), b = turret.getUniqueId();
        RapierPhysicsPipeline pipeline = (RapierPhysicsPipeline) SubLevelPhysicsSystem.require(level).getPipeline();
        try {
            assertTrue(SynaxisNoContactCompat.isAvailable());
            // The first put for a new pair reports that it made a joint.
            assertTrue(SynaxisNoContactCompat.put(level, a, b));
            List<RapierConstraintHandle> joints = between(pipeline, hull, turret);
            assertEquals(1, joints.size());
            // The joint exists but has contacts disabled, which is the point of the pair.
            assertFalse(joints.getFirst().contactsEnabled());
            // Either order names the same pair, and a second put makes no second joint.
            assertTrue(SynaxisNoContactCompat.exists(level, b, a));
            // A put for a pair that already has a joint, in either id order, returns false and
            // adds nothing.
            assertFalse(SynaxisNoContactCompat.put(level, b, a));
            assertEquals(1, between(pipeline, hull, turret).size());
            // Both ids count as live bodies while both structures exist.
            assertTrue(SablePairNoContactCompat.liveBodyIds(level).containsAll(List.of(a, b)));

            // A joint the physics side dropped reads as absent and is made again.
            joints.getFirst().remove();
            assertFalse(SynaxisNoContactCompat.exists(level, a, b));
            // After the physics-side removal, put reports a new joint, and the count is back to
            // exactly one.
            assertTrue(SynaxisNoContactCompat.put(level, a, b));
            assertEquals(1, between(pipeline, hull, turret).size());

            // A body with itself or with the ground is no pair.
            UUID ground = new UUID(0L, 0L);
            // A body paired with itself is refused.
            assertFalse(SynaxisNoContactCompat.put(level, a, a));
            assertFalse(SynaxisNoContactCompat.put(level, a, ground));
            assertFalse(SynaxisNoContactCompat.remove(level, ground, b));

            assertTrue(SynaxisNoContactCompat.remove(level, b, a));
            // Removing with the ids reversed clears the single joint.
            assertEquals(List.of(), between(pipeline, hull, turret));
            assertFalse(SynaxisNoContactCompat.exists(level, a, b));
        } finally {
            container.removeSubLevel(hull, SubLevelRemovalReason.REMOVED);
            container.removeSubLevel(turret, SubLevelRemovalReason.REMOVED);
        }
        // Checked after the finally block, so it sees the level after both structures were
        // removed.
        assertFalse(SablePairNoContactCompat.liveBodyIds(level).contains(a));
    }

    @Test
    void bearingPlateSyncsItsFlagOnlyWhereAnUpdateCanBeSent() {
        // In the ordinary world the flag changes.
        BearingHeadVisibility ground = plate(new BlockPos(7000, 70, 60));
        ground.stabilizedTurret$setBearingHeadHidden(true);
        assertTrue(ground.stabilizedTurret$isBearingHeadHidden());
        // The flag is saved with the plate and synced to the client's copy of it.
        SwivelBearingPlateBlockEntity saved = (SwivelBearingPlateBlockEntity) ground;
        // A second plate at the same position, which starts out unloaded.
        BearingHeadVisibility loaded = plate(saved.getBlockPos());
        ((SwivelBearingPlateBlockEntity) loaded).loadWithComponents(saved.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        // Loading the saved tag brings the flag back as true.
        assertTrue(loaded.stabilizedTurret$isBearingHeadHidden());
        // The client copy is built against the client level and reads the server plate's update
        // packet, so the flag also survives the network form.
        SwivelBearingPlateBlockEntity client = new SwivelBearingPlateBlockEntity(null, saved.getBlockPos(), saved.getBlockState());
        client.setLevel(net.minecraft.client.Minecraft.getInstance().level);
        client.onDataPacket(null, saved.getUpdatePacket(), level.registryAccess());
        assertTrue(((BearingHeadVisibility) client).stabilizedTurret$isBearingHeadHidden());

        // Inside a live structure's plot the flag changes too.
        ServerSubLevel structure = container.createSubLevel();
        BlockPos cell = structure.getPlot().getCenterBlock();
        // The plot is expanded to include its centre cell so that a plate placed there lies inside
        // the structure.
        structure.getPlot().expandTo(cell);
        BearingHeadVisibility carried = plate(cell);
        carried.stabilizedTurret$setBearingHeadHidden(true);
        assertTrue(carried.stabilizedTurret$isBearingHeadHidden());
        // While the structure is live, an update for that cell can be sent.
        assertTrue(SableBlockEntitySyncCompat.canSendBlockEntityUpdate(level, cell));

        // Once the structure is gone its chunk holder is too: the change is dropped, not applied unsynced.
        container.removeSubLevel(structure, SubLevelRemovalReason.UNLOADED);
        assertFalse(SableBlockEntitySyncCompat.canSendBlockEntityUpdate(level, cell));
        // After removal the setter has no effect: setting false leaves the flag true.
        carried.stabilizedTurret$setBearingHeadHidden(false);
        assertTrue(carried.stabilizedTurret$isBearingHeadHidden());
        // Client levels and missing positions are never held back.
        assertTrue(SableBlockEntitySyncCompat.canSendBlockEntityUpdate(net.minecraft.client.Minecraft.getInstance().level, cell));
        assertTrue(SableBlockEntitySyncCompat.canSendBlockEntityUpdate(level, null));
    }

    private BearingHeadVisibility plate(BlockPos pos) {
        // Plates are built with a null block entity type and the link block's default state, then
        // bound to the server level.
        SwivelBearingPlateBlockEntity plate = new SwivelBearingPlateBlockEntity(null, pos,
                SimBlocks.SWIVEL_BEARING_LINK_BLOCK.get().defaultBlockState());
        plate.setLevel(level);
        return (BearingHeadVisibility) plate;
    }

    private static List<RapierConstraintHandle> between(RapierPhysicsPipeline pipeline, ServerSubLevel first, ServerSubLevel second) {
        // Bodies are compared by reference in either order, since a joint may list the pair as A-B
        // or B-A.
        return pipeline.getConstraints().stream()
                .filter(joint -> joint.bodyA() == first && joint.bodyB() == second
                        || joint.bodyA() == second && joint.bodyB() == first)
                .toList();
    }
}
