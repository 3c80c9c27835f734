package com.ralnevan.stabilizedturret.content.bearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisNoContactCompat;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class BearingStabilizerTest {
    static final BlockPos BASE = new BlockPos(4030, 64, 0);
    static final Vec3 NORTH = new Vec3(0, 0, -1);

    @Test
    void boundYawBearingServosToTheAimAtItsSpeedWithinYawLimitsAndHandlesGravityAndContacts() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        var container = SubLevelContainer.getContainer(level);
        // A vehicle carrying a swivel bearing whose assembled head is the turret body.
        level.setBlockAndUpdate(BASE, Blocks.STONE.defaultBlockState());
        ServerSubLevel vehicle = SubLevelAssemblyHelper.assembleBlocks(level, BASE, Set.of(BASE), BoundingBox3i.from(Set.of(BASE)));
        BlockPos mount = vehicle.getPlot().getCenterBlock().above();
        level.setBlockAndUpdate(mount, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
        level.setBlockAndUpdate(mount.above(2), Blocks.STONE.defaultBlockState());
        SwivelBearingBlockEntity bearing = (SwivelBearingBlockEntity) level.getBlockEntity(mount);
        bearing.assemble();
        ServerSubLevel turret = container.getSubLevel(bearing.getSubLevelID());
        try {
            // Aimed from east to north at 90 degrees a second, the published joint target turns
            // at most 4.5 degrees a physics step, then holds north.
            double previous = 0.0;
            for (int i = 0; i < 25; i++) {
                aim(game, bearing, turret);
                double target = bearing.getTargetAngleDegrees();
                assertTrue(target >= previous && target <= previous + 4.5 + 1e-6, "step " + i + ": " + previous + " -> " + target);
                previous = target;
            }
            assertEquals(90.0, previous, 0.5);
            // The vehicle and the turret it carries no longer collide.
            assertTrue(SynaxisNoContactCompat.exists(level, vehicle.getUniqueId(), turret.getUniqueId()));

            // Yaw limits of 30 degrees either side of east hold the turret back from north.
            BearingStabilizer.setYawLimits(bearing, new YawLimits(30.0, 30.0, YawLimits.EAST));
            for (int i = 0; i < 30; i++) aim(game, bearing, turret);
            assertEquals(30.0, bearing.getTargetAngleDegrees(), 0.5);

            // Without reaction torque the legacy servo places the turret itself, with its gravity off.
            BearingStabilizer.setImplementation(bearing, false);
            for (int i = 0; i < 10; i++) aim(game, bearing, turret);
            assertTrue(turret.getUserDataTag().getBoolean("StabilizedTurretNoGravity"));
            Vector3d forward = turret.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
            assertEquals(-0.5, forward.z, 1e-3);

            // Once the aim stops, the binding lapses: gravity and contacts come back.
            game.tick(4);
            assertFalse(turret.getUserDataTag().contains("StabilizedTurretNoGravity"));
            assertFalse(SynaxisNoContactCompat.exists(level, vehicle.getUniqueId(), turret.getUniqueId()));
        } finally {
            level.setBlockAndUpdate(mount, Blocks.AIR.defaultBlockState());
            container.removeSubLevel(turret, SubLevelRemovalReason.REMOVED);
            container.removeSubLevel(vehicle, SubLevelRemovalReason.REMOVED);
        }
    }

    /** One controller tick: the measured barrel direction (east on the turret) and the requested one. */
    static void aim(Launcher.Instance game, SwivelBearingBlockEntity bearing, ServerSubLevel turret) {
        Vector3d forward = turret.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
        BearingStabilizer.commandAim(bearing, new Vec3(forward.x, forward.y, forward.z), NORTH, true, 90.0, 0.0, 0.0, Vec3.ZERO);
        game.tick(1);
    }
}
