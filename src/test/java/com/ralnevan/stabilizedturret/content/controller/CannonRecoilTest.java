/*
 * Checks that a stabilizer controller bound to a cannon mount scales the recoil the mount reports
 * before it is queued as a Sable force. The test places a controller and a cannon mount two blocks
 * apart and ticks once. It attaches a pitch-oriented contraption to the mount, binds the mount to
 * the controller's cannon-mount slot and sets the recoil magnitude. It then fires recoil twice and
 * reads the shared force queue after each shot.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest.PITCH_CONTRAPTION;
import static com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest.cannonMountBlock;

import com.ralnevan.stabilizedturret.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.compat.sable.SableCompat;
import rbasamoyai.createbigcannons.compat.sable.SableForceGroupsCompat;

class CannonRecoilTest {

    @Test
    void aBoundControllerScalesTheMountsRecoilByItsSetting() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        BlockPos controllerPos = new BlockPos(10000, 64, 0), mountPos = controllerPos.east(2);
        try {
            level.setBlockAndUpdate(controllerPos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
            level.setBlockAndUpdate(mountPos, cannonMountBlock().defaultBlockState());
            game.tick(1);
            var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(controllerPos);
            var mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);
            var cannon = new PitchOrientedContraptionEntity(PITCH_CONTRAPTION, level);
            mount.attach(cannon);
            controller.bind(BindingSlot.CANNON_MOUNT, BindingRef.capture(level, mountPos));
            controller.setCannonRecoilMagnitude(25.0);

            // CBC's mount takes the shot's recoil; the controller's setting scales it into Sable's recoil group.
            Vec3 point = new Vec3(10002.5, 65, 0.5);
            // Only the queue's growth is checked, so forces queued earlier in the same game
            // instance don't affect the result.
            int before = SableCompat.queued().size();
            mount.onRecoil(new Vec3(-2, 0, 0), point, cannon);
            List<SableCompat.QueuedForce> queued = SableCompat.queued();
            assertEquals(before + 1, queued.size());
            SableCompat.QueuedForce force = queued.getLast();
            // The expected force is the recoil times the setting: -2 × 25 gives -50 on x, with y
            // and z left at zero.
            assertEquals(new Vec3(-50, 0, 0), force.force());
            // The application point and the level pass through unchanged, and the group must be
            // the very Sable recoil group object.
            assertEquals(point, force.point());
            assertSame(level, force.level());
            assertSame(SableForceGroupsCompat.RECOIL.get(), force.group());

            // A zero setting takes the recoil away: nothing is queued.
            controller.setCannonRecoilMagnitude(0.0);
            mount.onRecoil(new Vec3(-2, 0, 0), point, cannon);
            // The size stays at before + 1, so a zero setting queues no force at all rather than a
            // zero-length one.
            assertEquals(before + 1, SableCompat.queued().size());
        } finally {
            // The blocks are reset to air in finally, so they are removed even when an assertion
            // fails.
            level.setBlockAndUpdate(mountPos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(controllerPos, Blocks.AIR.defaultBlockState());
        }
    }

}
