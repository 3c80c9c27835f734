/*
 * Checks the display's automatic attack against a full turret. The display is bound to a spinning
 * radar bearing and to a swivel yaw bearing whose turret plot holds a cannon mount. That mount
 * carries an autocannon assembled from blocks registered under the missile mod's ids. A one-block
 * sub-level ahead of the barrel serves as the contact. With automatic attack on, five ticks must
 * select it, set the yaw target to the bearing-to-target angle and raise the mount's
 * automatic-fire request, and switching attack off must drop that request again. The finally block
 * removes the sub-level and the turret's parts before clearing the world blocks.
 */
package com.ralnevan.stabilizedturret.content.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest.PITCH_CONTRAPTION;
import static com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest.cannonMountBlock;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.mcreator.myfirstmod.block.AutocannonbreechBlock;
import net.mcreator.myfirstmod.block.AutocannonwidebarrelBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.CannonContraptionProviderBlock;

class ConnectedDisplayAutoAttackTest {
    /**
     * BREECH shares the yaw bearing's x and sits six blocks higher, so the barrel line runs north
     * along x = 13004.
     */
    static final BlockPos DISPLAY = new BlockPos(13000, 64, 0), RADAR = DISPLAY.east(2), YAW = DISPLAY.east(4),
            BREECH = new BlockPos(13004, 70, 0);

    @Test
    void automaticAttackTurnsTheMountsYawBearingTowardAContactAndFiresTheMountOnceAligned() throws AssemblyException {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var container = SubLevelContainer.getContainer(level);
        // A display with a turning radar and a yaw bearing carrying a cannon mount.
        level.setBlockAndUpdate(DISPLAY, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState()
                .setValue(ConnectedDisplayBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(RADAR, AllBlocks.MECHANICAL_BEARING.getDefaultState());
        var radar = (MechanicalBearingBlockEntity) level.getBlockEntity(RADAR);
        // The contraption entity type comes from ConnectedDisplayTest; speed 32 keeps the radar
        // bearing turning during the ticks below.
        radar.attach(new ControlledContraptionEntity(ConnectedDisplayTest.CONTRAPTION, level));
        radar.setSpeed(32);
        level.setBlockAndUpdate(YAW, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
        var yaw = (SwivelBearingBlockEntity) level.getBlockEntity(YAW);
        yaw.assemble();
        var turret = container.getSubLevel(yaw.getSubLevelID());
        BlockPos mountPos = yaw.getPlatePos().above();
        level.setBlockAndUpdate(mountPos, cannonMountBlock().defaultBlockState());
        // The turret's plot is grown to include the mount just placed above its plate.
        turret.getPlot().expandTo(mountPos);
        // The missile mod's autocannon (breech and two barrels, facing north) assembled onto the mount.
        Block breech = missileModBlock("autocannonbreech", AutocannonbreechBlock::new);
        Block barrel = missileModBlock("autocannonwidebarrel", AutocannonwidebarrelBlock::new);
        List<BlockPos> line = List.of(BREECH, BREECH.north(), BREECH.north(2));
        level.setBlockAndUpdate(line.get(0), breech.defaultBlockState());
        // Entries 1 and 2 of the line are the two barrels, one and two blocks north of the breech.
        line.subList(1, 3).forEach(pos -> level.setBlockAndUpdate(pos, barrel.defaultBlockState()));
        var contraption = ((CannonContraptionProviderBlock) breech).getCannonContraption();
        assertTrue(contraption.assemble(level, BREECH));
        // Once assembled, the world copies of breech and barrels are set to air, leaving them only
        // in the contraption.
        line.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        var cannon = new PitchOrientedContraptionEntity(PITCH_CONTRAPTION, level);
        cannon.moveTo(BREECH.getX(), BREECH.getY(), BREECH.getZ());
        cannon.setContraption(contraption);
        var mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);
        // The pitch-oriented entity placed at the breech becomes the mount's cannon.
        mount.attach(cannon);
        var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(DISPLAY);
        assertTrue(display.bind(BindingSlot.RADAR_BEARING, BindingRef.capture(level, RADAR)));
        assertTrue(display.bind(BindingSlot.BEARING, BindingRef.capture(level, YAW)));
        assertTrue(display.bind(BindingSlot.CANNON_MOUNT, BindingRef.capture(level, mountPos)));
        // A one-block structure 60 blocks ahead of the muzzle and 2 blocks west of the barrel's line.
        BlockPos far = BREECH.offset(-2, 0, -62);
        // The offset (-2, 0, -62) puts the block 2 west and 62 north of the breech; its centre at
        // z = -61.5 lies 59.5 blocks past the muzzle at z = -2.
        level.setBlockAndUpdate(far, Blocks.IRON_BLOCK.defaultBlockState());
        ServerSubLevel target = SubLevelAssemblyHelper.assembleBlocks(level, far, Set.of(far), BoundingBox3i.from(Set.of(far)));
        try {
            // Only the first of the three scan filters is on.
            display.setScanFilters(true, false, false);
            display.toggleAutomaticAttack();
            assertTrue(display.isAutomaticAttack());
            game.tick(5);

            // The display picks the contact on its own and turns the yaw bearing west by the angle
            // between the barrel (north from its muzzle at z = -2) and the contact's centre; with
            // the barrel within 3 degrees of the solution it holds the mount's fire request.
            assertEquals(new ConnectedDisplayBlockEntity.TargetKey(target.getUniqueId(), false), display.getSelectedTarget());
            // Trace: atan2(2.0, 59.5) is about 1.93 degrees, inside the 3-degree window that lets
            // the fire request hold; the tolerance is 0.01 degrees.
            assertEquals(Math.toDegrees(Math.atan2(2.0, 59.5)), yaw.getTargetAngleDegrees(), 0.01);
            assertTrue(CannonMountCompat.isAutomaticFireActive(mount));

            // Turning automatic attack off drops the request.
            display.toggleAutomaticAttack();
            // Three ticks pass before the mount's request is read again.
            game.tick(3);
            assertFalse(CannonMountCompat.isAutomaticFireActive(mount));
        } finally {
            // The contact's sub-level is removed and the mount cleared while the turret still
            // exists, before the yaw bearing is disassembled.
            container.removeSubLevel(target, SubLevelRemovalReason.REMOVED);
            level.setBlockAndUpdate(mountPos, Blocks.AIR.defaultBlockState());
            yaw.disassemble();
            // The cell above the yaw bearing is cleared along with the fixed positions and the
            // contact's block.
            for (BlockPos pos : List.of(DISPLAY, RADAR, YAW, YAW.above(), far))
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }


    /** The missile mod's block, registered under its id as the missile mod would. */
    static Block missileModBlock(String path, Function<BlockBehaviour.Properties, Block> factory) {
        // The id is looked up first, so repeat calls, including those from ConnectedDisplayTest,
        // get the block already registered; the factory runs only when the id is absent, with
        // fresh default properties.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
        return BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id)
                : BuiltInRegistries.BLOCK.register(id, factory.apply(BlockBehaviour.Properties.of()));
    }

}
