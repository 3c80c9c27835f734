/*
 * Sets up the three ponder storyboards for the connected display, all tagged with the fire-control
 * tag. Each scene first calls begin, which clears the area, shows the base plate and places a 3×2
 * wall of panels without showing it. The scene then reveals the wall with showWall and adds its
 * own overlays. The binding scene also places and shows a sensor block and a weapon block. Text
 * lengths and idle times are in ticks, and each idle runs a few ticks past its text.
 */
package com.ralnevan.stabilizedturret.client.ponder;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlock;
import com.ralnevan.stabilizedturret.content.display.DisplayConnection;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ConnectedDisplayPonderScenes {
    /**
     * Every storyboard loads this schematic, but begin clears the space above the plate, so the
     * scenes show only blocks they place themselves.
     */
    private static final ResourceLocation DISPLAY_TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("create", "depot");
    /**
     * The wall covers x 2..4 and y 1..2 at z 2; the bottom row is y 1, right above the base plate.
     */
    private static final BlockPos BOTTOM_LEFT = new BlockPos(2, 1, 2);
    private static final BlockPos BOTTOM_MIDDLE = new BlockPos(3, 1, 2);
    private static final BlockPos BOTTOM_RIGHT = new BlockPos(4, 1, 2);
    private static final BlockPos TOP_LEFT = new BlockPos(2, 2, 2);
    private static final BlockPos TOP_MIDDLE = new BlockPos(3, 2, 2);
    private static final BlockPos TOP_RIGHT = new BlockPos(4, 2, 2);
    /**
     * Both devices sit at z 4, two blocks in front of the wall, with the sensor to the left of the
     * wall's left edge.
     */
    private static final BlockPos SENSOR = new BlockPos(1, 1, 4);
    private static final BlockPos WEAPON = new BlockPos(4, 1, 4);

    /**
     * The three storyboards are added in order, and each one points to the plugin's fire-control
     * tag.
     */
    public static void register(final PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.forComponents(ModBlocks.CONNECTED_DISPLAY.getId())
                .addStoryBoard(
                        DISPLAY_TEMPLATE,
                        ConnectedDisplayPonderScenes::wall,
                        FireControlPonderPlugin.FIRE_CONTROL
                )
                .addStoryBoard(
                        DISPLAY_TEMPLATE,
                        ConnectedDisplayPonderScenes::binding,
                        FireControlPonderPlugin.FIRE_CONTROL
                )
                .addStoryBoard(
                        DISPLAY_TEMPLATE,
                        ConnectedDisplayPonderScenes::operation,
                        FireControlPonderPlugin.FIRE_CONTROL
                );
    }

    private static void wall(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "connected_display_wall", "Building a connected display wall");

        showWall(scene, util);
        scene.idle(20);

        // fromTo with opposite corners covers all six panels.
        scene.overlay().showOutline(
                PonderPalette.BLUE,
                "display_wall",
                util.select().fromTo(BOTTOM_LEFT, TOP_RIGHT),
                90
        );
        scene.overlay().showText(90)
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(TOP_LEFT))
                .placeNearTarget()
                .attachKeyFrame()
                .text("Place six matching displays facing the same direction in a 3-wide, 2-high rectangle. They connect into one seamless screen.");
        // The text lasts 90 ticks and the idle 95, leaving a 5-tick gap before the next text;
        // later scenes use the same pattern.
        scene.idle(95);

        scene.overlay().showText(80)
                .pointAt(util.vector().centerOf(BOTTOM_LEFT))
                .placeNearTarget()
                .attachKeyFrame()
                .text("All panels share one controller. Existing bindings and settings are retained when the wall grows or its panels are used.");
        scene.idle(85);
    }

    private static void binding(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "connected_display_binding", "Connecting sensors and weapons");

        showWall(scene, util);
        // Devices are placed after begin, so the clearing in begin doesn't remove them; each is
        // then revealed on its own.
        scene.world().setBlock(SENSOR, AllBlocks.MECHANICAL_BEARING.getDefaultState(), false);
        scene.world().setBlock(WEAPON, cannonMount(), false);
        scene.world().showSection(util.select().position(SENSOR), Direction.DOWN);
        scene.world().showSection(util.select().position(WEAPON), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(BOTTOM_LEFT), Pointing.DOWN, 45)
                .rightClick()
                .withItem(AllItems.WRENCH.asStack());
        scene.overlay().showText(70)
                .pointAt(util.vector().topOf(BOTTOM_LEFT))
                .placeNearTarget()
                .attachKeyFrame()
                .text("Wrench any panel to enter display binding mode. Compatible devices are highlighted across normal and Sable sub-levels.");
        scene.idle(75);

        // The outline box runs from x 1 to x 4 at y 1, z 4, so it also takes in the empty cells
        // between the two devices.
        scene.overlay().showOutline(
                PonderPalette.BLUE,
                "display_devices",
                util.select().fromTo(SENSOR, WEAPON),
                80
        );
        scene.overlay().showText(85)
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(SENSOR))
                .placeNearTarget()
                .attachKeyFrame()
                .text("Bind a radar bearing, yaw and pitch bearings, cannon mounts, air-defense launchers, or cruise-missile launchers with the wrench.");
        scene.idle(90);
    }

    private static void operation(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "connected_display_operation", "Configuring and operating the display");

        showWall(scene, util);
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(BOTTOM_LEFT), Pointing.DOWN, 45)
                .rightClick()
                .whileSneaking();
        scene.overlay().showText(80)
                .pointAt(util.vector().centerOf(BOTTOM_LEFT))
                .placeNearTarget()
                .attachKeyFrame()
                .text("Sneak-right-click a panel to open settings for radar range, map detail, bearing limits, weapon ranges, and automatic modes.");
        scene.idle(85);

        scene.overlay().showControls(util.vector().centerOf(TOP_RIGHT), Pointing.LEFT, 45)
                .rightClick();
        scene.overlay().showText(85)
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(TOP_RIGHT))
                .placeNearTarget()
                .attachKeyFrame()
                .text("Use the screen directly to select contacts, choose the cannon or missile category, set a manual aim point, and fire.");
        scene.idle(90);

        // With no pointAt, this text is not tied to any block.
        scene.overlay().showText(90)
                .colored(PonderPalette.RED)
                .attachKeyFrame()
                .text("Automatic attack and missile defense require valid bound sensors and weapons. Configure safe firing ranges before enabling either mode.");
        scene.idle(95);
    }

    private static void begin(
            final SceneBuilder scene,
            final SceneBuildingUtil util,
            final String id,
            final String title
    ) {
        scene.title(id, title);
        // Base plate from (0,0) with a width of 6, matching the x and z range the wall and devices
        // use.
        scene.configureBasePlate(0, 0, 6);
        scene.scaleSceneView(0.95f);
        // Clears x 0..7, y 1..7, z 0..7, keeping the plate layer at y 0, so no template blocks
        // stay above the plate.
        scene.world().setBlocks(
                util.select().fromTo(0, 1, 0, 7, 7, 7),
                Blocks.AIR.defaultBlockState(),
                false
        );
        scene.showBasePlate();
        // The panels are placed here but stay hidden until showWall, so each scene decides when
        // the wall appears.
        placeDisplayWall(scene);
    }

    private static void showWall(final SceneBuilder scene, final SceneBuildingUtil util) {
        // Drops the whole 3×2 wall in as one section; it has to run after begin has placed the
        // panels.
        scene.world().showSection(util.select().fromTo(BOTTOM_LEFT, TOP_RIGHT), Direction.DOWN);
    }

    private static void placeDisplay(
            final SceneBuilder scene,
            final BlockPos pos,
            final DisplayConnection connection
    ) {
        // All panels face NORTH. The connection value for each slot is set here explicitly, giving
        // the placed wall its joined shape.
        final BlockState state = ModBlocks.CONNECTED_DISPLAY.get()
                .defaultBlockState()
                .setValue(ConnectedDisplayBlock.FACING, Direction.NORTH)
                .setValue(ConnectedDisplayBlock.CONNECTION, connection);
        scene.world().setBlock(pos, state, false);
    }

    private static void placeDisplayWall(final SceneBuilder scene) {
        // Corners get corner connections and the middle column gets TOP or BOTTOM, matching each
        // panel's position in the 3×2 grid.
        placeDisplay(scene, BOTTOM_LEFT, DisplayConnection.BOTTOM_LEFT);
        placeDisplay(scene, BOTTOM_MIDDLE, DisplayConnection.BOTTOM);
        placeDisplay(scene, BOTTOM_RIGHT, DisplayConnection.BOTTOM_RIGHT);
        placeDisplay(scene, TOP_LEFT, DisplayConnection.TOP_LEFT);
        placeDisplay(scene, TOP_MIDDLE, DisplayConnection.TOP);
        placeDisplay(scene, TOP_RIGHT, DisplayConnection.TOP_RIGHT);
    }

    private static BlockState cannonMount() {
        // Looked up by id in the block registry; the block registry returns air for an unknown id,
        // so the scene still builds.
        return BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount")
        ).defaultBlockState();
    }

    /**
     * Only holds static members and is never instantiated.
     */
    private ConnectedDisplayPonderScenes() {
    }
}
