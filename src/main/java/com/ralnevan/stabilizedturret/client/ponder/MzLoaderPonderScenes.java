/*
 * Builds the Ponder scenes for the MZ loader block and attaches them to that block's id with the
 * same template and tag as the fire-control scenes. Each scene runs begin to clear the stage and
 * place the loader, adds the cannon mount or lever where needed, and then shows hints and texts.
 * Each text is followed by an idle of its display time plus five ticks. Blocks and items from
 * other namespaces are looked up in the registries at call time.
 */
package com.ralnevan.stabilizedturret.client.ponder;

import com.ralnevan.stabilizedturret.registry.ModBlocks;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MzLoaderPonderScenes {
    /**
     * Layout: the loader sits at the stage centre, the cannon mount two blocks south with an empty
     * cell at z=3 between them, and the lever one block west of the loader.
     */
    private static final BlockPos LOADER = new BlockPos(2, 1, 2);
    private static final BlockPos MOUNT = new BlockPos(2, 1, 4);
    private static final BlockPos LEVER = new BlockPos(1, 1, 2);

    /**
     * Three storyboards, in listed order. This method is invoked from
     * FireControlPonderScenes.register, which passes in the same helper.
     */
    public static void register(final PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.forComponents(ModBlocks.MZ_LOADER.getId())
                .addStoryBoard(FireControlPonderScenes.BASE_TEMPLATE, MzLoaderPonderScenes::ammunition, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(FireControlPonderScenes.BASE_TEMPLATE, MzLoaderPonderScenes::binding, FireControlPonderPlugin.FIRE_CONTROL)
                .addStoryBoard(FireControlPonderScenes.BASE_TEMPLATE, MzLoaderPonderScenes::cycle, FireControlPonderPlugin.FIRE_CONTROL);
    }

    /**
     * Adds no extra block. The right-click hint on the loader's top face carries the cartridge
     * item, and is followed by the capacity text and the locking rule.
     */
    private static void ammunition(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "mz_loader_ammunition", "Filling the MZ ammunition carousel");
        final Vec3 loaderTop = util.vector().topOf(LOADER);
        scene.overlay().showControls(loaderTop, Pointing.DOWN, 55).rightClick().withItem(cartridgeStack());
        scene.overlay().showText(75).pointAt(loaderTop).placeNearTarget().attachKeyFrame()
                .text("Use an APFSDS medium-cannon cartridge on the loader to fill one carousel slot. It stores up to 24 rounds.");
        scene.idle(80);
        scene.overlay().showText(80).colored(PonderPalette.RED).pointAt(util.vector().centerOf(LOADER)).placeNearTarget().attachKeyFrame()
                .text("Once the first loading cycle starts, the carousel is locked against topping up until all loaded rounds have been used.");
        scene.idle(85);
    }

    private static void binding(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "mz_loader_binding", "Binding the loader to a cannon mount");
        // Set and revealed directly, since this class has no place helper.
        scene.world().setBlock(MOUNT, cannonMount(), false);
        scene.world().showSection(util.select().position(MOUNT), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showControls(util.vector().topOf(LOADER), Pointing.DOWN, 45).rightClick().withItem(AllItems.WRENCH.asStack());
        scene.overlay().showText(70).pointAt(util.vector().topOf(LOADER)).placeNearTarget().attachKeyFrame()
                .text("Right-click the MZ loader with a Create Wrench to begin binding.");
        scene.idle(75);
        // The blue outline and the wrench hint on the mount start together and both last about as
        // long as the 75-tick text, so the second binding step reads as one frame.
        scene.overlay().showOutline(PonderPalette.BLUE, "mz_mount", util.select().position(MOUNT), 65);
        scene.overlay().showControls(util.vector().topOf(MOUNT), Pointing.DOWN, 45).rightClick().withItem(AllItems.WRENCH.asStack());
        scene.overlay().showText(75).colored(PonderPalette.BLUE).pointAt(util.vector().centerOf(MOUNT)).placeNearTarget().attachKeyFrame()
                .text("Then wrench the cannon mount to bind it. Standard, fixed and compact cannon mounts are supported.");
        scene.idle(80);
    }

    /**
     * Sets the mount and lever together but reveals them as two sections. The lever is revealed
     * with Direction.EAST, while every other reveal in these scenes uses DOWN.
     */
    private static void cycle(final SceneBuilder scene, final SceneBuildingUtil util) {
        begin(scene, util, "mz_loader_cycle", "Automatic and redstone loading cycles");
        scene.world().setBlock(MOUNT, cannonMount(), false);
        scene.world().setBlock(LEVER, Blocks.LEVER.defaultBlockState(), false);
        scene.world().showSection(util.select().position(MOUNT), Direction.DOWN);
        scene.world().showSection(util.select().position(LEVER), Direction.EAST);
        scene.idle(10);
        // The line runs from the loader centre (2.5, 1.5, 2.5) to the mount centre (2.5, 1.5,
        // 4.5), two blocks across the empty z=3 cell.
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().centerOf(LOADER), util.vector().centerOf(MOUNT), 80);
        scene.overlay().showText(85).colored(PonderPalette.GREEN).pointAt(util.vector().centerOf(MOUNT)).placeNearTarget().attachKeyFrame()
                .text("After a bound cannon fires, the loader opens the breech, inserts one round, waits one second, and closes the breech automatically.");
        scene.idle(90);
        scene.overlay().showControls(util.vector().topOf(LEVER), Pointing.DOWN, 45).rightClick();
        // Visual redstone effect only; the lever's block state is never switched, so it stays in
        // its default state throughout.
        scene.effects().indicateRedstone(LEVER);
        scene.overlay().showText(80).pointAt(util.vector().centerOf(LEVER)).placeNearTarget().attachKeyFrame()
                .text("Without a bound mount, a redstone rising edge can still run one animation and consume one stored round. Signals are ignored while busy.");
        scene.idle(85);
    }

    /**
     * Same stage setup as the fire-control begin, but at 0.95 view scale and with the loader
     * placed at LOADER.
     */
    private static void begin(final SceneBuilder scene, final SceneBuildingUtil util, final String id, final String title) {
        scene.title(id, title);
        scene.configureBasePlate(0, 0, 6);
        scene.scaleSceneView(0.95F);
        scene.world().setBlocks(util.select().fromTo(0, 1, 0, 7, 7, 7), Blocks.AIR.defaultBlockState(), false);
        scene.showBasePlate();
        scene.world().setBlock(LOADER, ModBlocks.MZ_LOADER.get().defaultBlockState(), false);
        scene.world().showSection(util.select().position(LOADER), Direction.DOWN);
        scene.idle(10);
    }

    /**
     * When the lookup yields air, which the comparison treats as an unregistered cartridge, it
     * uses an iron nugget instead, so the hint on the loader still shows an item.
     */
    private static ItemStack cartridgeStack() {
        final Item cartridge = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_fire_control", "apfsds_medium_cannon_cartridge"));
        return cartridge == Items.AIR ? Items.IRON_NUGGET.getDefaultInstance() : cartridge.getDefaultInstance();
    }

    /**
     * No fallback: places the default state of whatever the block registry returns for that id.
     */
    private static BlockState cannonMount() {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount")).defaultBlockState();
    }
    /**
     * Private constructor; the class holds only static scene methods.
     */
    private MzLoaderPonderScenes() {}
}
