/*
 * Builds the Ponder tutorial scenes for the stabilizer controller block and registers them, with
 * the scenes of two sibling classes, under the fire-control tag. Each scene method starts from the
 * shared Create template and first calls begin to clear the stage and place the computer. It then
 * adds devices with place and alternates overlays from explain or showText with idle pauses. Every
 * text here is followed by an idle of its display time plus five ticks, so texts appear one after
 * another rather than stacking. All scenes share the fixed block positions declared at the top of
 * the class.
 */
package com.ralnevan.stabilizedturret.client.ponder;

import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FireControlPonderScenes {
    /**
     * Schematic id that every storyboard here and in the loader scenes starts from; it is
     * package-private so the loader class can reuse it. begin clears x and z 0..7 for y 1..7 to
     * air, so the scenes build on an empty stage whatever the template holds above its floor.
     */
    static final ResourceLocation BASE_TEMPLATE = createTemplate("empty_blaze_burner");

    /**
     * Fixed stage layout shared by all scenes. The computer is at the centre, the yaw bearing is
     * one block south of it (+z), and the pitch bearing is stacked directly on top of the yaw
     * bearing. The seat is one block west and the sight block one block east.
     */
    private static final BlockPos COMPUTER = new BlockPos(2, 1, 2);
    private static final BlockPos YAW = new BlockPos(2, 1, 3);
    private static final BlockPos PITCH = new BlockPos(2, 2, 3);
    private static final BlockPos SEAT = new BlockPos(1, 1, 2);
    private static final BlockPos SIGHT = new BlockPos(3, 1, 2);

    /**
     * Attaches the six stabilizer-controller storyboards in the order listed, all with the same
     * template and tag. It then passes the same helper to the loader and connected-display
     * classes, so this one call registers the scenes of all three components.
     */
    public static void register(final PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.forComponents(ModBlocks.STABILIZER_CONTROLLER.getId())
                .addStoryBoard(BASE_TEMPLATE, FireControlPonderScenes::architecture, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(BASE_TEMPLATE, FireControlPonderScenes::binding, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(BASE_TEMPLATE, FireControlPonderScenes::configuration, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(BASE_TEMPLATE, FireControlPonderScenes::operation, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(BASE_TEMPLATE, FireControlPonderScenes::optics, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(BASE_TEMPLATE, FireControlPonderScenes::troubleshooting, FireControlPonderPlugin.FIRE_CONTROL);
        MzLoaderPonderScenes.register(helper);
        ConnectedDisplayPonderScenes.register(helper);
    }

    /**
     * Shows both bearings plus a three-block iron row at y=2, z=4, x=1..3, adjacent to the south
     * face of the pitch bearing at (2,2,3). Only then come the yaw, pitch and hierarchy texts.
     */
    private static void architecture(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "fire_control_architecture", "Planning the stabilized structure");
        place(scene, util, YAW, swivelBearing());
        place(scene, util, PITCH, swivelBearing());
        // The same selection is both filled and shown, so the row appears at once rather than
        // block by block.
        scene.world().setBlocks(util.select().fromTo(1, 2, 4, 3, 2, 4), Blocks.IRON_BLOCK.defaultBlockState(), false);
        scene.world().showSection(util.select().fromTo(1, 2, 4, 3, 2, 4), Direction.DOWN);
        scene.idle(10);
        explain(scene, util, YAW, 70, PonderPalette.BLUE, "The horizontal physical bearing is the yaw drive: its child structure is the turret.");
        scene.idle(75);
        explain(scene, util, PITCH, 70, PonderPalette.GREEN, "Install the pitch bearing on the turret. Its child structure is the cannon or sensor head.");
        scene.idle(75);
        scene.overlay().showText(90).colored(PonderPalette.RED).attachKeyFrame()
                .text("Required hierarchy: hull → yaw bearing → turret → pitch bearing → cannon. Assemble both bearings before testing.");
        scene.idle(95);
    }

    /**
     * Places all four bindable devices, then walks through the wrench flow. The computer is
     * clicked first, then blue marks unbound modules and red marks bound ones, and a final text
     * lists the minimum set to bind.
     */
    private static void binding(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "fire_control_binding", "Binding devices with the Create Wrench");
        place(scene, util, YAW, swivelBearing());
        place(scene, util, PITCH, swivelBearing());
        place(scene, util, SEAT, AllBlocks.SEATS.get(DyeColor.GRAY).getDefaultState());
        place(scene, util, SIGHT, Blocks.OBSERVER.defaultBlockState());
        scene.idle(10);

        // Computed once so that the wrench hint and its text bubble point at the same spot on the
        // computer's top face.
        final Vec3 computerTop = util.vector().topOf(COMPUTER);
        scene.overlay().showControls(computerTop, Pointing.DOWN, 45).rightClick().withItem(AllItems.WRENCH.asStack());
        scene.overlay().showText(70).pointAt(computerTop).placeNearTarget().attachKeyFrame()
                .text("First, right-click the Fire-control Computer with a Create Wrench to enter binding mode.");
        scene.idle(75);

        // fromTo(SEAT, SIGHT) spans x=1..3 at y=1, z=2, so the blue box also covers the computer
        // between the two modules. On the next outline, fromTo(YAW, PITCH) covers just the two
        // stacked bearings.
        scene.overlay().showOutline(PonderPalette.BLUE, "bindable", util.select().fromTo(SEAT, SIGHT), 75);
        scene.overlay().showText(75).colored(PonderPalette.BLUE).pointAt(util.vector().centerOf(SEAT)).placeNearTarget()
                .text("Blue outlines are compatible, unbound modules. Keep holding the wrench and right-click the module you need.");
        scene.idle(80);

        scene.overlay().showOutline(PonderPalette.RED, "bound", util.select().fromTo(YAW, PITCH), 75);
        scene.overlay().showText(75).colored(PonderPalette.RED).pointAt(util.vector().centerOf(YAW)).placeNearTarget().attachKeyFrame()
                .text("Red outlines are already bound to this computer. Bearings are auto-classified by placement and can be reassigned in Bound Devices.");
        scene.idle(80);

        scene.overlay().showText(80).attachKeyFrame()
                .text("Bind at least: yaw bearing, pitch bearing, operator seat, and an assembled cannon mount or supported ground-vehicle missile launcher.");
        scene.idle(85);
    }

    /**
     * Places only the two bearings; the texts then point at the computer, the pitch bearing and
     * the yaw bearing in turn, each with its own colour.
     */
    private static void configuration(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "fire_control_configuration", "Configuring limits, speeds and direction");
        place(scene, util, YAW, swivelBearing());
        place(scene, util, PITCH, swivelBearing());
        scene.idle(10);
        // Plain right-click hint with no item, unlike the wrench hints used for binding.
        scene.overlay().showControls(util.vector().topOf(COMPUTER), Pointing.DOWN, 40).rightClick();
        explain(scene, util, COMPUTER, 80, PonderPalette.WHITE, "Open the computer GUI. Use Yaw Settings for traverse speed/offset and Pitch Settings for depression, elevation, speed and offset.");
        scene.idle(85);
        explain(scene, util, PITCH, 80, PonderPalette.RED, "Depression and elevation are rigid limits relative to the turret. They also apply when stress power tries to drive past them.");
        scene.idle(85);
        explain(scene, util, YAW, 80, PonderPalette.BLUE, "Offsets move the controlled child structure around its bearing anchor. Adjust in 0.1-block steps and test at low speed.");
        scene.idle(85);
        scene.overlay().showText(90).colored(PonderPalette.GREEN).attachKeyFrame()
                .text("If an axis turns away from the reticle, enable only that axis' Reverse option. Manual reverse overrides automatic direction detection.");
        scene.idle(95);
    }

    /**
     * Places the bearings and the seat, anchors the stabilizer and head-aim texts on the computer
     * and the seat, and then draws the cannon ray.
     */
    private static void operation(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "fire_control_operation", "Stabilizer and head-aim operation");
        place(scene, util, YAW, swivelBearing());
        place(scene, util, PITCH, swivelBearing());
        place(scene, util, SEAT, AllBlocks.SEATS.get(DyeColor.GRAY).getDefaultState());
        scene.idle(10);
        explain(scene, util, COMPUTER, 75, PonderPalette.GREEN, "Enable Stabilizer to isolate each controlled rotation axis from its parent structure.");
        scene.idle(80);
        explain(scene, util, SEAT, 80, PonderPalette.BLUE, "Sit in the bound operator seat. Head Aim then drives the cannon aim point toward your reticle while respecting speed and pitch limits.");
        scene.idle(85);
        // The line runs from the pitch bearing centre (2.5, 2.5, 3.5) to (2.5, 3.0, 6.0), on the
        // edge of the 6-block plate and half a block higher. The next text is anchored at that far
        // end.
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(PITCH), util.vector().of(2.5, 3.0, 6.0), 70);
        scene.overlay().showText(70).pointAt(util.vector().of(2.5, 3.0, 6.0)).placeNearTarget().attachKeyFrame()
                .text("The cannon ray, not the player's body rotation, is the final aiming reference. First-person and unlocked Sable view remain stabilized.");
        scene.idle(75);
        scene.overlay().showText(85).colored(PonderPalette.RED).attachKeyFrame()
                .text("Remote authorization only replaces who activates Head Aim. Seat optics, radar, locking and other seat functions remain available.");
        scene.idle(90);
    }

    /**
     * Only the sight block is added. Its scroll hint and zoom text are followed by the
     * input-binding text on the computer and the single-user rule.
     */
    private static void optics(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "fire_control_optics", "Scope, optical pod and thermal imaging");
        place(scene, util, SIGHT, Blocks.OBSERVER.defaultBlockState());
        scene.idle(10);
        explain(scene, util, SIGHT, 80, PonderPalette.BLUE, "Bind an assembled cannon mount for the gun sight, or bind an electro-optical pod for an independently aimed sensor view.");
        scene.idle(85);
        // The scroll hint lasts 55 ticks, so it disappears before the 75-tick text beside it.
        scene.overlay().showCenteredScrollInput(SIGHT, Direction.UP, 55);
        scene.overlay().showText(75).pointAt(util.vector().topOf(SIGHT)).placeNearTarget().attachKeyFrame()
                .text("While either optical view is open, use the mouse wheel to change magnification. Zoom eases smoothly and is remembered separately.");
        scene.idle(80);
        // Adds a visual redstone effect at the computer; the scene changes no block there.
        scene.effects().indicateRedstone(COMPUTER);
        explain(scene, util, COMPUTER, 85, PonderPalette.GREEN, "Bind input actions in Input Bindings: one action toggles the selected optical view, and Thermal toggles white-hot imaging. Pod thermal starts off.");
        scene.idle(90);
        scene.overlay().showText(80).colored(PonderPalette.RED).attachKeyFrame()
                .text("Only one player can use a particular scope or pod at a time. Leaving the seat, dying, or losing the device safely closes the view.");
        scene.idle(85);
    }

    /**
     * Places the bearings and the sight block but no seat, and points each checklist text at the
     * device it concerns before ending with a general test text.
     */
    private static void troubleshooting(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "fire_control_troubleshooting", "Quick fault-finding checklist");
        place(scene, util, YAW, swivelBearing());
        place(scene, util, PITCH, swivelBearing());
        place(scene, util, SIGHT, Blocks.OBSERVER.defaultBlockState());
        scene.idle(10);
        explain(scene, util, YAW, 70, PonderPalette.RED, "Axis does not move: confirm the physical bearing is assembled, still bound, has a child structure, and its maximum speed is above zero.");
        scene.idle(75);
        explain(scene, util, PITCH, 70, PonderPalette.RED, "Pitch runs away or reverses: verify the hierarchy, then toggle Pitch Reverse. Do not compensate by swapping depression/elevation signs.");
        scene.idle(75);
        explain(scene, util, SIGHT, 75, PonderPalette.BLUE, "Head Aim has no direction: bind an assembled cannon mount or supported ground-vehicle missile launcher and verify the operator is in the bound seat.");
        scene.idle(80);
        scene.overlay().showText(90).colored(PonderPalette.GREEN).attachKeyFrame()
                .text("Recommended first test: low traverse speed, ±10° pitch limits, stabilizer on, head aim on. Expand limits only after both axes follow correctly.");
        scene.idle(95);
    }

    /**
     * Setup that every scene here runs before anything else. It sets the title, sets a 6-wide base
     * plate at the origin and scales the view to 0.9. It clears x and z 0..7 for y 1..7 to air,
     * reveals the plate, places and reveals the computer at COMPUTER, and waits 10 ticks before
     * the caller adds devices.
     */
    private static void begin(final SceneBuilder scene, final SceneBuildingUtil util, final String id, final String title) {
        scene.title(id, title);
        scene.configureBasePlate(0, 0, 6);
        scene.scaleSceneView(0.90F);
        scene.world().setBlocks(util.select().fromTo(0, 1, 0, 7, 7, 7), Blocks.AIR.defaultBlockState(), false);
        scene.showBasePlate();
        scene.world().setBlock(COMPUTER, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState(), false);
        scene.world().showSection(util.select().position(COMPUTER), Direction.DOWN);
        scene.idle(10);
    }

    /**
     * Sets the block and reveals only that one position. Callers place several devices in a row
     * and idle once afterwards, so those blocks appear together.
     */
    private static void place(final SceneBuilder scene, final SceneBuildingUtil util, final BlockPos pos, final BlockState state) {
        scene.world().setBlock(pos, state, false);
        scene.world().showSection(util.select().position(pos), Direction.DOWN);
    }

    /**
     * Outline and text share one duration and one keyframe, both anchored at the block centre. It
     * does not idle, so each caller follows it with idle(duration + 5); for example explain(…, 70,
     * …) is followed by idle(75).
     */
    private static void explain(final SceneBuilder scene, final SceneBuildingUtil util, final BlockPos pos, final int duration,
                                final PonderPalette color, final String text) {
        final TextElementBuilder builder = scene.overlay().showOutlineWithText(util.select().position(pos), duration)
                .colored(color).pointAt(util.vector().centerOf(pos)).placeNearTarget().attachKeyFrame();
        builder.text(text);
    }

    /**
     * Looks the block up by registry id on every call instead of through a static reference, so
     * this class names no type from the simulated namespace. Unlike the loader's cartridge lookup
     * it has no fallback and uses whatever the registry returns for that id.
     */
    private static BlockState swivelBearing() {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing");
        final Block block = BuiltInRegistries.BLOCK.get(id);
        return block.defaultBlockState();
    }

    /**
     * Builds an id in the create namespace; its only use is BASE_TEMPLATE.
     */
    private static ResourceLocation createTemplate(final String path) {
        return ResourceLocation.fromNamespaceAndPath("create", path);
    }
    /**
     * Private constructor; the class holds only static scene methods.
     */
    private FireControlPonderScenes() {}
}
