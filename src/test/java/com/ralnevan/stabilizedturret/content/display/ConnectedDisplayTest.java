/*
 * Exercises the connected display in the running game. Walls of display cells join under one
 * controller, and clicks on their front map onto the canvas panel. Sneak-use opens the
 * auto-defense settings, and ticks then scan, track and aim. The fire button sends a bound cruise
 * missile to a map point. Two interceptors on the mathematical route strike their threats in the
 * same tick. A display on the radar's own turret is not a contact, and pitch offsets are clamped
 * on a custom bearing. Shared helpers place walls by item use, turn canvas pixels into block hits,
 * press screen buttons by translation key and register entity types and blocks under the missile
 * and flight-control mods' ids.
 */
package com.ralnevan.stabilizedturret.content.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.AutoDefenseDisplayScreen;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.network.MianbaoDetonationVisualPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllBlocks;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ConnectedDisplayTest {
    /**
     * WALL is the bottom-right cell, looking out, of the 2x2 wall that wall() builds.
     */
    static final BlockPos WALL = new BlockPos(4050, 64, 0);

    @Test
    void displaysJoinIntoOneScreenAndRightClicksActOnItsCanvas() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // The returned list includes the two stone supports, so the finally block clears them as
        // well.
        List<BlockPos> cells = wall(game, WALL);
        try {
            // The wall faces south; its own left, looking out along its facing, is east, so the east
            // column holds the left cells.
            assertEquals(DisplayConnection.TOP_LEFT, connection(level, WALL.east().above()));
            assertEquals(DisplayConnection.TOP_RIGHT, connection(level, WALL.above()));
            assertEquals(DisplayConnection.BOTTOM_LEFT, connection(level, WALL.east()));
            assertEquals(DisplayConnection.BOTTOM_RIGHT, connection(level, WALL));
            // The controller is the top-left cell looking out, and any cell of the wall leads to
            // it.
            ConnectedDisplayBlockEntity display = ConnectedDisplayBlock.findController(level, WALL);
            assertEquals(WALL.east().above(), display.getBlockPos());
            assertEquals(display, ConnectedDisplayBlock.findController(level, WALL.east()));

            // Tabs, sliders and toggles of the control panel, wherever the click lands on the wall.
            click(game, canvasHit(level, WALL, 2, 2, 1420, 110));
            assertEquals(ConnectedDisplayBlockEntity.WeaponCategory.CRUISE, display.getSelectedWeapon());
            // Click positions are canvas pixels that canvasHit turns into a point on the wall's
            // front, so each click lands on whichever of the four cells covers that pixel.
            click(game, canvasHit(level, WALL, 2, 2, 1350, 301));
            // The radar range must equal the slider value for canvas x = 1350, within one block.
            assertEquals(ConnectedDisplayLayout.sliderRange(1350), display.getRadarRange(), 1.0);
            click(game, canvasHit(level, WALL, 2, 2, 1180, 507));
            assertTrue(display.isAutomaticAttack());

            // A click on the empty radar map sets an aim point there and ends automatic attack; the
            // clear button drops it again.
            click(game, canvasHit(level, WALL, 2, 2, 1080, 110));
            // The map click at (500, 300) follows the click at (1080, 110); the aim point is set
            // only after both.
            click(game, canvasHit(level, WALL, 2, 2, 500, 300));
            assertNotNull(display.getManualAimPoint());
            assertFalse(display.isAutomaticAttack());
            click(game, canvasHit(level, WALL, 2, 2, 1500, 744));
            assertNull(display.getManualAimPoint());
        } finally {
            cells.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        }
    }

    @Test
    void sneakOpensAutoDefenseSettingsAndTheTickScansTracksAndAimsAtThePickedContact() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        var container = SubLevelContainer.getContainer(level);
        // A display with a turning radar, a yaw bearing and a forward indicator pointing east.
        level.setBlockAndUpdate(DISPLAY, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState()
                .setValue(ConnectedDisplayBlock.FACING, Direction.SOUTH));
        // DISPLAY, RADAR, YAW and INDICATOR lie along x at 4500, 4502, 4504 and 4506.
        level.setBlockAndUpdate(RADAR, AllBlocks.MECHANICAL_BEARING.getDefaultState());
        var radar = (MechanicalBearingBlockEntity) level.getBlockEntity(RADAR);
        radar.attach(new ControlledContraptionEntity(CONTRAPTION, level));
        radar.setSpeed(32);
        level.setBlockAndUpdate(YAW, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
        var yaw = (SwivelBearingBlockEntity) level.getBlockEntity(YAW);
        yaw.assemble();
        // Facing west gives the indicator an east forward, because the block faces away from its
        // forward; east is the heading the yaw bearing turns from.
        level.setBlockAndUpdate(INDICATOR, forwardIndicator().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.WEST));
        var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(DISPLAY);
        assertTrue(display.bind(BindingSlot.RADAR_BEARING, BindingRef.capture(level, RADAR)));
        assertTrue(display.bind(BindingSlot.BEARING, BindingRef.capture(level, YAW)));
        assertTrue(display.bind(BindingSlot.FORWARD_INDICATOR, BindingRef.capture(level, INDICATOR)));
        // A one-block structure 40 blocks north of the turret.
        BlockPos far = YAW.north(40);
        // The target block stands straight north of the yaw bearing, 40 blocks out.
        level.setBlockAndUpdate(far, Blocks.IRON_BLOCK.defaultBlockState());
        ServerSubLevel target = SubLevelAssemblyHelper.assembleBlocks(level, far, Set.of(far), BoundingBox3i.from(Set.of(far)));
        try {
            // Sneak-use opens the settings; Done sends them: attack on, structures only, 100 blocks.
            player.setPos(DISPLAY.getX() + 0.5, DISPLAY.getY(), DISPLAY.getZ() + 3.5);
            // Shift is held only for this use, so the sneak-use opens the settings screen rather
            // than acting on the canvas.
            player.setShiftKeyDown(true);
            click(game, new BlockHitResult(Vec3.atCenterOf(DISPLAY), Direction.SOUTH, DISPLAY, false));
            player.setShiftKeyDown(false);
            // Flushing delivers the screen-opening result to the client before the screen is read.
            NetworkRegistry.flush();
            var screen = assertInstanceOf(AutoDefenseDisplayScreen.class, Minecraft.getInstance().screen);
            press(screen, "screen.create_fire_control.auto_defense.attack");
            press(screen, "screen.create_fire_control.auto_defense.filter.living");
            press(screen, "screen.create_fire_control.auto_defense.filter.missiles");
            // The range box is found by its current text "2000.0" and set to 100, which becomes
            // the display's radar range after Done and one tick.
            screen.children().stream().filter(c -> c instanceof EditBox box && box.getValue().equals("2000.0"))
                    .map(EditBox.class::cast).findFirst().orElseThrow().setValue("100");
            press(screen, "gui.done");
            game.tick(1);
            assertTrue(display.isAutomaticAttack());
            assertFalse(display.isScanningLiving());
            assertEquals(100.0, display.getRadarRange());

            // The radar picks up the structure; picking its blip on the map selects it, and the
            // tick turns the yaw bearing from east toward it.
            game.tick(3);
            // The three ticks before this line let the radar record the structure as a contact
            // under its sub-level id.
            var key = new ConnectedDisplayBlockEntity.TargetKey(target.getUniqueId(), false);
            var contact = display.getContact(key);
            assertNotNull(contact);
            // The distance is measured from the radar's origin rather than the yaw bearing, which
            // stand two blocks apart in x, hence the 2-block tolerance around 40.
            assertEquals(40.0, contact.center().distanceTo(display.getRadarWorldOrigin()), 2.0);
            // radarPoint places the contact on the canvas for a 100-block range in a single cell's
            // geometry, and canvasHit with a 1 by 1 size turns that blip into a click on the
            // display's only cell.
            var blip = ConnectedDisplayLayout.radarPoint(contact.center(), display.getRadarWorldOrigin(), 100.0,
                    ConnectedDisplayLayout.radarGeometry(1, 1));
            click(game, canvasHit(level, DISPLAY, 1, 1, blip.x(), blip.y()));
            assertEquals(key, display.getSelectedTarget());
            game.tick(5);
            // Only a positive yaw target angle is required, not a particular value.
            assertTrue(yaw.getTargetAngleDegrees() > 0.0);
        } finally {
            Minecraft.getInstance().setScreen(null);
            container.removeSubLevel(target, SubLevelRemovalReason.REMOVED);
            // The bearing is disassembled after the contact's sub-level is gone and before its
            // block and the others are cleared.
            yaw.disassemble();
            for (BlockPos pos : List.of(DISPLAY, RADAR, YAW, INDICATOR)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void theFireButtonLaunchesTheBoundCruiseMissileWhichFliesToTheMapPointAndBlowsUpThere() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        // The launcher sits 4 east of and 6 above the wall's bottom-right cell; the aim block is
        // 400 blocks north and one block lower.
        BlockPos wallPos = new BlockPos(4800, 64, 0), launcher = wallPos.east(4).above(6), aim = wallPos.north(400).below();
        List<BlockPos> cells = wall(game, wallPos);
        try {
            // The missile mod's cruise missile block, bound as a cruise launcher, and stone at the aim point.
            level.setBlockAndUpdate(launcher, CruiseMissileBlock.BLOCK.defaultBlockState());
            // Reading CruiseMissileBlock.BLOCK just above initialized that class, which registered
            // the block and its missile's entity type under the missile mod's ids.
            level.setBlockAndUpdate(aim, Blocks.STONE.defaultBlockState());
            var display = ConnectedDisplayBlock.findController(level, wallPos);
            assertTrue(display.bind(BindingSlot.CRUISE_MISSILE_LAUNCHER, BindingRef.capture(level, launcher)));
            game.tick(1);
            // Canvas pixel (1420, 110) selects the cruise weapon, as in the first test.
            click(game, canvasHit(level, wallPos, 2, 2, 1420, 110));
            assertEquals(MianbaoCruiseMissileCompat.Type.CRUISE, display.getSelectedCruiseType());
            // The map point is the centre of the aim block in x and z, handed straight to the
            // display with no console involved.
            display.handleConsoleMapInteraction(null, false, aim.getX() + 0.5, aim.getZ() + 0.5);

            // Fire: a second later the missile leaves its block; it flies 400 blocks and its blast
            // is shown at the stone and breaks it.
            NetworkRegistry.clearDelivered();
            // Delivered payloads were cleared just before this fire click, so the search below
            // finds only those sent after it.
            click(game, canvasHit(level, wallPos, 2, 2, 1180, 744));
            // Twenty-one ticks cover the one-second launch delay of 20 ticks plus one; by then the
            // launcher block must be air.
            game.tick(21);
            assertTrue(level.getBlockState(launcher).isAir());
            // The flight is capped at 300 ticks and stops once the stone is gone; to pass, the
            // missile must cover the 400 blocks within the cap, more than 1.33 blocks per tick on
            // average.
            for (int tick = 0; tick < 300 && level.getBlockState(aim).is(Blocks.STONE); tick++) game.tick(1);
            // The first detonation visual among the delivered payloads is taken as the blast.
            MianbaoDetonationVisualPayload blast = NetworkRegistry.getDelivered().stream()
                    .map(NetworkRegistry.Delivery::payload).filter(MianbaoDetonationVisualPayload.class::isInstance)
                    .map(MianbaoDetonationVisualPayload.class::cast).findFirst().orElseThrow();
            // The blast must fall within one block of the stone's centre; the payload's text
            // becomes the failure message.
            assertTrue(new Vec3(blast.x(), blast.y(), blast.z()).distanceTo(Vec3.atCenterOf(aim)) < 1.0, blast.toString());
            assertTrue(level.getBlockState(aim).isAir());
        } finally {
            cells.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
            level.setBlockAndUpdate(launcher, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(aim, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void twoInterceptorsFlownMathematicallyThatStrikeTheirThreatsInOneTickBothInterceptThem() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        BlockPos displayPos = new BlockPos(4760, 80, 0);
        List<BlockPos> launchers = List.of(displayPos.east(3), displayPos.east(7));
        List<Entity> threats = new ArrayList<>();
        // The server's trajectory mode is kept here and restored in the finally block, since the
        // setting outlives the test.
        FireControlSettings.TrajectoryMode route = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
        FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", FireControlSettings.TrajectoryMode.MATHEMATICAL));
        level.setBlockAndUpdate(displayPos, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState());
        var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(displayPos);
        // An entity type exists under this id before either launcher fires.
        missileModEntity("antiairmissiletanshe");
        try {
            for (BlockPos pos : launchers) {
                // An air-defense launcher with one round, facing north, and an enemy missile held 25.5 blocks past
                // its muzzle: the interceptor's tenth step, its first armed one, runs through it.
                level.setBlockAndUpdate(pos, ConnectedDisplayAutoAttackTest.missileModBlock("antiairmissilelauncherblock",
                        properties -> new CruiseMissileBlock()).defaultBlockState());
                // The launcher is a CruiseMissileBlock registered under the launcher id, which
                // gives it a block entity whose persistent data takes one round of ammo.
                level.getBlockEntity(pos).getPersistentData().putDouble("missileammo", 1);
                BindingRef launcher = BindingRef.capture(level, pos);
                assertTrue(display.bind(BindingSlot.AA_MISSILE_LAUNCHER, launcher));
                Entity threat = missileModEntity("groundmissiletanshe").create(level);
                // The threat is held 25.5 blocks north of the muzzle, in the direction the
                // launcher faces.
                threat.setPos(MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, launcher).add(0, 0, -25.5));
                threat.setNoGravity(true);
                level.addFreshEntity(threat);
                threats.add(threat);
                // As the display launches: it arms the guidance at its contact, then the launcher fires.
                AutoDefenseMissileGuidance.armNext(display, launcher, new ConnectedDisplayBlockEntity.Contact(
                        new ConnectedDisplayBlockEntity.TargetKey(threat.getUUID(), false), Set.of(),
                        threat.getBoundingBox().getCenter(), Vec3.ZERO, threat.getBoundingBox(), 28.0, 0.0, true));
                // Guidance was armed at the threat's current centre and bounds before this fire,
                // the order the display uses.
                assertTrue(MianbaoAirDefenseCompat.fireOne(level, launcher));
            }
            // Both interceptors fly the mathematical route; ten ticks on, both strike their threats in one server
            // tick, and the server ticks on.
            game.tick(10);
            // The ten ticks just run bring both interceptors to their tenth step, the one that
            // passes through the threats.
            for (Entity threat : threats) {
                // Each threat must be both removed and marked intercepted in its persistent data.
                assertTrue(threat.isRemoved() && threat.getPersistentData().getBoolean("CreateFireControlIntercepted"));
            }
            // One further tick shows the server still ticks after the double strike.
            game.tick(1);
        } finally {
            // The saved trajectory mode is restored even when an assertion fails, then any
            // remaining threats are discarded.
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", route));
            threats.forEach(Entity::discard);
            for (BlockPos pos : List.of(displayPos, launchers.get(0), launchers.get(1))) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** The missile mod's missile type with this id; its missiles can be struck by other missiles. */
    static EntityType<?> missileModEntity(String path) {
        // The id is looked up first, and a new 0.5-block Missile type is registered only when the
        // id is absent, so repeat calls return the same type.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
        return BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id)
                : BuiltInRegistries.ENTITY_TYPE.register(id, EntityType.Builder.<Missile>of(Missile::new, MobCategory.MISC)
                .sized(0.5F, 0.5F).build(path));
    }

    static final class Missile extends AbstractArrow {
        Missile(EntityType<? extends Missile> type, Level level) {
            super(type, level);
        }

        /**
         * Returning true is what lets missiles of this type be struck, as the Javadoc above
         * states.
         */
        @Override
        public boolean isPickable() {
            return true;
        }
    }

    /** The missile mod's cruise missile block (with a block entity) and its missile, registered under their ids. */
    static final class CruiseMissileBlock extends Block implements EntityBlock {
        /**
         * A block entity type with no valid blocks and no data fixer; its factory builds an
         * anonymous plain BlockEntity and reads TYPE only when called, after the field is set.
         */
        static final BlockEntityType<BlockEntity> TYPE =
                new BlockEntityType<>((pos, state) -> new BlockEntity(CruiseMissileBlock.TYPE, pos, state) { }, Set.of(), null);
        /**
         * BLOCK is set during class initialization, so register() runs once, the first time the
         * class is used, including through new CruiseMissileBlock() elsewhere in this file.
         */
        static final Block BLOCK = register();

        CruiseMissileBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return TYPE.create(pos, state);
        }

        /**
         * Registers the cruise missile entity type and block with no prior lookup; BLOCK's
         * initializer is its only caller here.
         */
        static Block register() {
            BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "cruisemissiletanshe"),
                    EntityType.Builder.<CruiseMissile>of(CruiseMissile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("cruisemissiletanshe"));
            return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "cruisemissileblock"),
                    new CruiseMissileBlock());
        }
    }

    static final class CruiseMissile extends AbstractArrow {
        CruiseMissile(EntityType<? extends CruiseMissile> type, Level level) {
            super(type, level);
        }
    }

    /**
     * The auto-defense test's fixed positions: radar, yaw bearing and indicator in steps of two
     * blocks east of the display.
     */
    static final BlockPos DISPLAY = new BlockPos(4500, 64, 0), RADAR = DISPLAY.east(2), YAW = DISPLAY.east(4),
            INDICATOR = DISPLAY.east(6);
    /**
     * An entity type built in place for the radar contraptions, also used by
     * ConnectedDisplayAutoAttackTest.
     */
    static final EntityType<ControlledContraptionEntity> CONTRAPTION =
            EntityType.Builder.<ControlledContraptionEntity>of(ControlledContraptionEntity::new, MobCategory.MISC).build("contraption");

    /** The flight-control mod's forward indicator, known to the program by its id: a block facing away from its forward. */
    static Block forwardIndicator() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_flight_control", "forward_indicator");
        // The aim-session test registers this id when its class loads; that block is reused when present.
        try {
            // Class.forName with one argument also initializes the class, so any registration in
            // its static setup runs before the registry check below.
            Class.forName("com.ralnevan.stabilizedturret.content.controller.AimSessionTest$ForwardIndicator");
        } catch (ClassNotFoundException absent) {
            // Registered below instead.
        }
        // A block already registered under the id, whether by that class or an earlier call, is
        // returned as it is.
        if (BuiltInRegistries.BLOCK.containsKey(id)) return BuiltInRegistries.BLOCK.get(id);
        return BuiltInRegistries.BLOCK.register(id, new HorizontalDirectionalBlock(BlockBehaviour.Properties.of()) {
            @Override
            protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
                return null;
            }

            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                // FACING is added so setValue with HorizontalDirectionalBlock.FACING works on this
                // block's states.
                builder.add(FACING);
            }
        });
    }

    /**
     * Calls onPress directly on the first matching button and fails with the key in the message
     * when none matches.
     */
    static void press(Screen screen, String key) {
        screen.children().stream().filter(c -> c instanceof AbstractButton button && hasKey(button.getMessage(), key))
                .map(AbstractButton.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + key)).onPress();
    }

    static boolean hasKey(Component message, String key) {
        // Checks the message's own translation key, then each sibling component recursively, so a
        // key inside an appended part still matches.
        return message.getContents() instanceof TranslatableContents t && t.getKey().equals(key)
                || message.getSiblings().stream().anyMatch(sibling -> hasKey(sibling, key));
    }

    /** Places a 2x2 wall facing south with the display item, standing south of it; returns what was placed. */
    static List<BlockPos> wall(Launcher.Instance game, BlockPos bottomRight) {
        var level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // The player stands on the line between the two columns, 4.5 blocks south, and yaw 180
        // faces north toward the wall, so the placed cells face south.
        player.setPos(bottomRight.getX() + 1.0, bottomRight.getY(), bottomRight.getZ() + 4.5);
        player.setYRot(180.0F);
        player.setXRot(0.0F);
        ItemStack stack = new ItemStack(ModItems.CONNECTED_DISPLAY.get(), 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Sneaking makes each use place the item rather than interact with the block that was
        // clicked.
        player.setShiftKeyDown(true);
        for (BlockPos column : List.of(bottomRight, bottomRight.east())) {
            level.setBlockAndUpdate(column.below(), Blocks.STONE.defaultBlockState());
            // In each column, a use on the stone's top places the bottom cell and a use on that
            // cell's top places the one above; the four uses spend the stack of 4.
            for (BlockPos on : List.of(column.below(), column)) {
                player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(on).add(0, 0.5, 0), Direction.UP, on, false));
            }
        }
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The four cells and then the two stones beneath them, for the caller's cleanup.
        return List.of(bottomRight, bottomRight.above(), bottomRight.east(), bottomRight.east().above(),
                bottomRight.below(), bottomRight.east().below());
    }

    static DisplayConnection connection(Level level, BlockPos pos) {
        return level.getBlockState(pos).getValue(ConnectedDisplayBlock.CONNECTION);
    }

    /** Where on the front of a wall (width x height cells) the canvas pixel (x, y) lies. */
    static BlockHitResult canvasHit(Level level, BlockPos anyCell, int width, int height, double x, double y) {
        Direction facing = level.getBlockState(anyCell).getValue(ConnectedDisplayBlock.FACING);
        // For a south-facing wall, the clockwise direction, the wall's right looking out, is west.
        Direction right = facing.getClockWise();
        BlockPos topLeft = ConnectedDisplayLayout.canonicalTopLeft(level, anyCell, facing);
        double inset = ConnectedDisplayLayout.SCREEN_INSET;
        // Canvas x runs against that right direction: with width 2, x = 0 gives alongRight = 2 -
        // inset, column 1, the west cell, while x = CANVAS_W gives alongRight = inset, column 0,
        // the top-left cell.
        double alongRight = width - inset - x * (width - 2 * inset) / ConnectedDisplayLayout.CANVAS_W;
        // The inset is taken off at both edges so canvas pixels span only the screen area; rows
        // count down from the top-left cell.
        double down = inset + y * (height - 2 * inset) / ConnectedDisplayLayout.CANVAS_H;
        int column = (int) Math.floor(alongRight), row = (int) Math.floor(down);
        BlockPos cell = topLeft.relative(right, column).below(row);
        // The hit starts at the cell's centre, moves half a block to the front face, then shifts
        // by the fraction within the column and within the row; a row fraction of 0 lands on the
        // cell's top edge.
        Vec3 hit = Vec3.atCenterOf(cell).relative(facing, 0.5).relative(right, alongRight - column - 0.5)
                .add(0, 0.5 - (down - row), 0);
        return new BlockHitResult(hit, facing, cell, false);
    }

    static void click(Launcher.Instance game, BlockHitResult hit) {
        ServerPlayer player = game.server.player;
        // No flush follows, so callers that read client state afterwards flush themselves.
        player.gameMode.useItemOn(player, game.server.overworld, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    @Test
    void aDisplayOnTheTurretThatCarriesTheRadarIsNoContact() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var container = SubLevelContainer.getContainer(level);
        BlockPos displayPos = new BlockPos(4700, 64, 0), yawPos = displayPos.east(3);
        // A display whose radar turns on a swivel bearing's turret, and a second display on that turret.
        level.setBlockAndUpdate(displayPos, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState()
                .setValue(ConnectedDisplayBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(yawPos, SimBlocks.SWIVEL_BEARING.get().defaultBlockState().setValue(SwivelBearingBlock.FACING, Direction.UP));
        var yaw = (SwivelBearingBlockEntity) level.getBlockEntity(yawPos);
        yaw.assemble();
        var turret = (ServerSubLevel) container.getSubLevel(yaw.getSubLevelID());
        // The radar bearing stands on the turret's plate, and the second display one block east of
        // it.
        BlockPos radarPos = yaw.getPlatePos().above(), otherPos = radarPos.east();
        level.setBlockAndUpdate(radarPos, AllBlocks.MECHANICAL_BEARING.getDefaultState());
        level.setBlockAndUpdate(otherPos, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState());
        // The plot is grown so the second display belongs to the turret's sub-level.
        turret.getPlot().expandTo(otherPos);
        var radar = (MechanicalBearingBlockEntity) level.getBlockEntity(radarPos);
        radar.attach(new ControlledContraptionEntity(CONTRAPTION, level));
        radar.setSpeed(32);
        var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(displayPos);
        assertTrue(display.bind(BindingSlot.RADAR_BEARING, BindingRef.capture(level, radarPos)));
        try {
            game.tick(5);
            // The turret that carries the radar must not show up as a contact of the display bound
            // to that radar.
            assertNull(display.getContact(new ConnectedDisplayBlockEntity.TargetKey(turret.getUniqueId(), false)));
        } finally {
            // The turret's blocks are cleared before disassembly, then the bearing, the cell above
            // it and the display.
            for (BlockPos pos : List.of(radarPos, otherPos)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            yaw.disassemble();
            for (BlockPos pos : List.of(displayPos, yawPos, yawPos.above())) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void aPitchOffsetBeyondTwentyBlocksIsClampedOnTheCustomBearingToo() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // The stone support stands 2 east of the display, and the custom bearing ends up in the
        // cell above it.
        BlockPos displayPos = new BlockPos(4720, 64, 0), support = displayPos.east(2), cell = support.above();
        level.setBlockAndUpdate(displayPos, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState()
                .setValue(ConnectedDisplayBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        CustomBearingEntity bearing = null;
        try {
            // A custom bearing set on the stone and bound to the display as its pitch bearing.
            ItemStack stack = new ItemStack(CustomBearings.ITEM.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The use on the stone's top face places the custom bearing in the cell above the
            // stone.
            player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(support.getCenter().add(0, 0.5, 0), Direction.UP, support, false));
            bearing = CustomBearings.at(level, cell);
            var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(displayPos);
            BindingRef ref = BindingRef.capture(bearing);
            assertTrue(display.bind(BindingSlot.PITCH, ref));

            // Each axis is held within 20 blocks, on the bearing as in the display's settings.
            display.setPitchOffset(ref, new Vec3(25, -3, -40));
            // Each axis is held to the range -20 to 20: 25 becomes 20, -40 becomes -20 and -3
            // stays as it is.
            assertEquals(new Vec3(20, -3, -20), bearing.settings().offset());
            assertEquals(new Vec3(20, -3, -20), display.getPitchOffset(ref));
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // bearing stays null if the test failed before the lookup, so it is discarded only
            // when it was found.
            if (bearing != null) bearing.discard();
            for (BlockPos pos : List.of(displayPos, support)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
