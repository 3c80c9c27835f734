/*
 * Drives the custom bearing end to end inside a launched game. The first test places a bearing
 * with its item and opens its editor on the client. It then assembles the head into a hinged
 * sub-level, turns the hinge motor through the control API and binds the bearing to a fire-control
 * computer. The second attaches a bearing on a vehicle body, saves it through the custom_bearings
 * blueprint event and places it onto copied bodies. Both work at fixed coordinates and undo the
 * blocks, bearings and sub-levels they create in finally blocks, so a failed assertion still
 * leaves the area empty.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.custom.client.CustomBearingScreen;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllItems;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CustomBearingTest {
    /**
     * A vertical stack: the stone support, the cell above it where the bearing is attached, and
     * the head block above that, which assembly moves into a sub-level. The controller sits two
     * blocks west of the support.
     */
    static final BlockPos SUPPORT = new BlockPos(4000, 64, 0), CELL = SUPPORT.above(), HEAD = CELL.above(),
            CONTROLLER = SUPPORT.west(2);

    @Test
    void itemPlacesBearingEditorAssemblesItHingeMotorDrivesTheHeadAndFireControlBindsIt() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        Minecraft mc = Minecraft.getInstance();
        level.setBlockAndUpdate(SUPPORT, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(HEAD, Blocks.STONE.defaultBlockState());
        // Declared before the try so the finally block can remove the head sub-level and discard
        // the bearing even when an assertion fails partway.
        CustomBearingEntity bearing = null;
        try {
            // The item attaches a bearing to the clicked face.
            ItemStack stack = new ItemStack(CustomBearings.ITEM.get(), 2);
            // The stack holds two items so the count check below can tell that placement used
            // exactly one.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The hit point is the top face of SUPPORT (its center raised half a block) with
            // Direction.UP, so the bearing lands in CELL facing up.
            player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(SUPPORT.getCenter().add(0, 0.5, 0), Direction.UP, SUPPORT, false));
            bearing = assertInstanceOf(CustomBearingEntity.class, CustomBearings.at(level, CELL));
            assertEquals(Direction.UP, bearing.facing());
            assertEquals(1, stack.getCount());

            // Sneak-use with an empty hand on the bearing opens its editor on the client, which holds
            // its copy of the bearing synced from the server; switched to physical mode, its ASSEMBLE
            // moves the head into a sub-level hinged to the bearing.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The player stands one block below CELL and two blocks south of it, close enough to
            // be paired with the bearing by the next tick.
            player.setPos(CELL.getX() + 0.5, CELL.getY() - 1, CELL.getZ() + 2.5);
            // The aim point is just above the cell's floor, where the bearing sits.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atBottomCenterOf(CELL).add(0, 0.03, 0));
            game.server.tickServer(); // the tracker pairs the player, now beside it, with the bearing
            player.setShiftKeyDown(true);
            // A sneak-use answers CONSUME; the shift flag is cleared right after so later
            // interactions are not sneak-uses.
            assertEquals(InteractionResult.CONSUME, player.interactOn(bearing, InteractionHand.MAIN_HAND));
            player.setShiftKeyDown(false);
            // Flushing delivers the queued packets, which is what puts the editor screen into
            // mc.screen on the client side.
            NetworkRegistry.flush();
            CustomBearingScreen screen = assertInstanceOf(CustomBearingScreen.class, mc.screen);
            // The dynamic button is pressed before assemble, because the checks below expect a
            // physical sub-level head.
            click(screen, "dynamic");
            click(screen, "assemble");
            // One server tick lets the assembly requested by the button run before the bearing is
            // checked.
            game.server.tickServer();
            assertTrue(bearing.assembled());
            ServerSubLevel head = assertInstanceOf(ServerSubLevel.class, bearing.physical());
            // After assembly the head's world position is air, and the stone now sits at the
            // head's root inside the sub-level.
            assertTrue(level.getBlockState(HEAD).isAir());
            assertEquals(Blocks.STONE, level.getBlockState(bearing.physicalRoot(head)).getBlock());

            // A target given through the control API turns the hinge motor at the drive speed
            // (30 rpm = 9 degrees a tick) on each physics step.
            var control = CustomBearingControl.find(level, CELL).orElseThrow();
            // ACCEPTED because no fire-control binding holds the bearing yet; the same call is
            // refused once it is bound further down.
            assertEquals(CustomBearingControl.CommandResult.ACCEPTED, control.setTargetAngleDegrees(30));
            game.server.tickServer();
            // The hinge is the Rapier constraint whose second body is the head sub-level; the cast
            // expects the level to run the Rapier pipeline.
            var hinge = ((RapierPhysicsPipeline) SubLevelPhysicsSystem.require(level).getPipeline()).getConstraints().stream()
                    .filter(c -> c.bodyB() == head).findFirst().orElseThrow();
            RapierConstraintHandle.Motor motor = hinge.getMotor(RotaryConstraintHandle.DEFAULT_AXIS);
            assertNotNull(motor);
            // After one tick the motor target is 9 degrees, one drive step, not the full 30, while
            // the control state still reports the requested 30.
            assertEquals(Math.toRadians(9), motor.target(), 1e-4);
            assertEquals(30.0, control.state().orElseThrow().targetAngleDegrees(), 1e-9);

            // With the editor closed, a wrench click on a fire-control computer starts its binding
            // session, and a click of the use key aimed at the bearing binds it. Bound, the bearing
            // refuses outside targets and its controller's heartbeat hands the joint to the stabilizer.
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            level.setBlockAndUpdate(CONTROLLER, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
            var controller = (StabilizerControllerBlockEntity) level.getBlockEntity(CONTROLLER);
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // The wrench use on the controller starts its binding session on the server.
            useOn(player, CONTROLLER);
            var client = game.server.clientPlayer;
            // The client player gets the same wrench, position and aim as the server player,
            // because the binding click is made on the client through the use key.
            client.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            client.setPos(player.position());
            client.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atBottomCenterOf(CELL).add(0, 0.03, 0));
            // KeyMapping.click queues one press of the use key; tickClient then handles it as a
            // click aimed at the bearing.
            KeyMapping.click(mc.options.keyUse.getKey());
            game.server.tickClient();
            // The bearing is the controller's one yaw binding, compared through a BindingRef
            // captured from the bearing itself.
            assertEquals(List.of(BindingRef.capture(bearing)), controller.getYawBearingBindings());
            assertTrue(bearing.isFireControlBound());
            useOn(player, CONTROLLER); // ends the session
            // Bound, the bearing refuses an outside target with FIRE_CONTROL_ACTIVE, even after
            // the binding session has ended.
            assertEquals(CustomBearingControl.CommandResult.FIRE_CONTROL_ACTIVE, control.setTargetAngleDegrees(0));
            // Two full game ticks give the controller's heartbeat time to hand the joint to the
            // stabilizer.
            game.tick(2);
            assertTrue(BearingStabilizer.isBound(bearing.fireControl()));
        } finally {
            // Closes any open container, empties both hands, moves the client player away and
            // flushes, so no packet waits for the next test.
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            game.server.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            game.server.clientPlayer.moveTo(0, 0, 0, 0, 0);
            NetworkRegistry.flush();
            // The head sub-level is removed before the bearing is discarded, while physical()
            // still reports it.
            if (bearing != null && bearing.physical() instanceof ServerSubLevel head)
                SubLevelContainer.getContainer(level).removeSubLevel(head, SubLevelRemovalReason.REMOVED);
            if (bearing != null) bearing.discard();
            // All three positions go back to air, including HEAD, which assembly had already
            // emptied.
            level.setBlockAndUpdate(SUPPORT, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(HEAD, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(CONTROLLER, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void bearingOnAVehicleSavesIntoABlueprintAndIsRebuiltOnPlacement() throws Exception {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        var container = SubLevelContainer.getContainer(level);
        // Collects every sub-level the test creates, including the assembled head and both copies,
        // so the finally block can remove all of them.
        List<ServerSubLevel> bodies = new ArrayList<>();
        try {
            // A vehicle with a bearing on it whose physical head is a second body.
            ServerSubLevel vehicle = body(level, SUPPORT.east(20), bodies);
            // The support is the vehicle's one block, found at the center of its plot, so the
            // bearing is attached inside the vehicle.
            BlockPos support = vehicle.getPlot().getCenterBlock();
            assertTrue(CustomBearings.attach(level, support, Direction.UP));
            CustomBearingEntity bearing = CustomBearings.at(level, support.above());
            // Attached inside the vehicle's plot, the bearing records the vehicle as its parent.
            assertEquals(vehicle.getUniqueId(), bearing.parentId());
            // The head is a stone block two above the support, directly over the bearing cell.
            level.setBlockAndUpdate(support.above(2), Blocks.STONE.defaultBlockState());
            bearing.setSettings(bearing.settings().withMode(CustomBearingSettings.Mode.PHYSICAL));
            // Assembly is called directly rather than through the editor; NONE is the result
            // expected when it leaves a physical head.
            assertEquals(CustomBearingAssembly.Result.NONE, bearing.assembly.assemble(level, game.server.player));
            ServerSubLevel head = (ServerSubLevel) bearing.physical();
            bodies.add(head);

            // Saving the vehicle adds a frame for the head and one record for the bearing.
            var event = SableBlueprintEventRegistry.all().stream()
                    .filter(e -> e.id().getPath().equals("custom_bearings")).findFirst().orElseThrow();
            BlueprintSaveSession save = new BlueprintSaveSession(level);
            // Only the vehicle gets a frame, with blueprint id 0; the head gets its id from the
            // event.
            save.addFrame(frame(0, vehicle));
            CompoundTag blueprint = new CompoundTag();
            // Before blocks are saved, the event registers the head as a new frame, which takes
            // the next id, 1.
            event.onSaveBeforeBlocks(save, blueprint);
            assertEquals(1, save.blueprintId(head.getUniqueId()));
            event.onSaveAfterBlocks(save, blueprint);
            // The record names bodies by blueprint id, not UUID: parent 0 is the vehicle and child
            // 1 the head.
            CompoundTag record = blueprint.getList("Bearings", Tag.TAG_COMPOUND).getCompound(0);
            assertEquals(0, record.getInt("Parent"));
            assertEquals(1, record.getInt("Child"));

            // Placing it on copies of both bodies mounts a new bearing assembled to the copied head.
            ServerSubLevel vehicleCopy = body(level, SUPPORT.east(22), bodies);
            ServerSubLevel headCopy = body(level, SUPPORT.east(24), bodies);
            BlueprintPlaceSession place = new BlueprintPlaceSession(level);
            // Each placed body is registered with its blueprint id, the UUID it was saved from,
            // the copy and the copy's center block as origin.
            place.addPlacedSubLevel(0, vehicle.getUniqueId(), vehicleCopy, vehicleCopy.getPlot().getCenterBlock());
            place.addPlacedSubLevel(1, head.getUniqueId(), headCopy, headCopy.getPlot().getCenterBlock());
            event.onPlaceAfterBlocks(place, blueprint);
            // The copied bearing is looked for one block above the vehicle copy's center, the same
            // offset the saved bearing had from the vehicle's center.
            CustomBearingEntity copy = CustomBearings.at(level, vehicleCopy.getPlot().getCenterBlock().above());
            assertNotNull(copy);
            assertEquals(vehicleCopy.getUniqueId(), copy.parentId());
            assertEquals(CustomBearingSettings.Mode.PHYSICAL, copy.settings().mode());
            // The copy keeps the physical mode from the record and is assembled to the head copy.
            assertEquals(headCopy, copy.physical());
        } finally {
            // Bearings go first, picked by parent id from all loaded bearings so the placed copy
            // is caught too; the bodies are removed after.
            CustomBearings.loaded(level).stream().filter(b -> bodies.stream().anyMatch(body -> body.getUniqueId().equals(b.parentId())))
                    .forEach(CustomBearingEntity::discard);
            bodies.forEach(body -> container.removeSubLevel(body, SubLevelRemovalReason.REMOVED));
        }
    }

    /**
     * Finds the editor button whose label is screen.create_fire_control.custom_bearing plus the
     * given suffix, fails with an AssertionError if there is none or it is inactive, then presses
     * it.
     */
    private static void click(CustomBearingScreen screen, String key) {
        String full = "screen.create_fire_control.custom_bearing." + key;
        Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(full))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        assertTrue(button.active, key + " is inactive");
        button.onPress();
    }

    /**
     * Uses the main-hand item on the top face of the block at pos, then flushes so its packets are
     * delivered before the caller goes on.
     */
    private static void useOn(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        NetworkRegistry.flush();
    }

    /**
     * Places one stone block, assembles just that block into a sub-level and records it in bodies
     * for cleanup.
     */
    private static ServerSubLevel body(ServerLevel level, BlockPos pos, List<ServerSubLevel> bodies) {
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(level, pos, Set.of(pos), BoundingBox3i.from(Set.of(pos)));
        bodies.add(body);
        return body;
    }

    /**
     * Builds the save frame for a body under the given blueprint id: its plot bounds, their
     * minimum corner as origin and the body's logical pose.
     */
    private static SubLevelSaveFrame frame(int id, ServerSubLevel body) {
        BoundingBox3i bounds = new BoundingBox3i(body.getPlot().getBoundingBox());
        return new SubLevelSaveFrame(id, body.getUniqueId(), body, bounds,
                new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()), body.logicalPose());
    }
}
