/*
 * Covers the perforation editor in two ways: an end-to-end run in a launched game, and one mesh
 * operation on its own. In the first, a wedge-shaped poly block is bored once, and a sneaking use
 * then opens the mesh editor instead of the shape editor. The client snapshot is checked against
 * the server menu. The mesh is then mirrored on x, exported to the blueprint library as an .nbt
 * file under the game directory, reset, imported back and applied. The block's stored snapshot
 * must then equal the mirrored mesh, and the bore must still be recorded. The second test connects
 * two vertices of a flat triangle strip and checks that a guide edge is recorded while the total
 * area stays the same.
 */
package com.ralnevan.stabilizedturret.content.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.armor.ArmorMeshScreen;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Point;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ArmorMeshEditorTest {
    /**
     * A triangular prism in 16-unit block coordinates, full height at x 0 and sloping to nothing
     * at x 16, so it is not symmetric on x and a mirror on x changes it.
     */
    private static final Polyhedron WEDGE = Polyhedron.of(List.of(
            new Point(0, 0, 0), new Point(16, 0, 0), new Point(0, 0, 16), new Point(16, 0, 16),
            new Point(0, 16, 0), new Point(0, 16, 16)));
    private static final String NAME = "aaa-t6-mirrored-wedge";

    @Test
    void aBoredBlockOpensThePerforationEditorWhichAppliesAMirroredMeshKeptInTheBlueprintLibrary() throws IOException {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(6500, 64, 0);
        // The blueprint file lands under the game directory as NAME plus .nbt; it is deleted just
        // before export and again in finally, so a leftover file cannot satisfy the isRegularFile
        // check.
        Path saved = mc.gameDirectory.toPath().resolve("config/create_fire_control/armor_blueprints/" + NAME + ".nbt");
        Vec3 home = player.position();
        player.moveTo(6500.5, 64, 2.5);
        // The client player is moved as well, because the editor screen and its snapshot live on
        // the client side of the same game.
        game.server.clientPlayer.moveTo(6500.5, 64, 2.5);
        level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
        PolyBlockEntity block = (PolyBlockEntity) level.getBlockEntity(pos);
        block.setDocument(PolyShape.fromGeometry(WEDGE));
        ArmorDamage damage = ((PolyArmorAccess) block).fireControl$armorDamage();
        // perforate returns true once the bore is recorded. The bore starts at (0.25, 0.25, 0.5)
        // in block units, where the wedge is 0.75 tall, and runs along +z. This recorded hole is
        // what sends the later sneak-use to the perforation editor.
        assertTrue(damage.perforate(block.poly(), ArmorHole.along(new Vec3(0.25, 0.25, 0.5), new Vec3(0, 0, 1))));
        try {
            // Sneak-use on a bored block opens the perforation editor instead of the shape editor.
            player.setShiftKeyDown(true);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            player.setShiftKeyDown(false);
            // The server menu is checked before any flush, so it is already open on the server as
            // soon as useItemOn returns.
            ArmorMeshMenu menu = assertInstanceOf(ArmorMeshMenu.class, player.containerMenu);
            // The client opens the same menu and its screen, then the snapshot arrives.
            NetworkRegistry.flush();
            ArmorMeshScreen screen = assertInstanceOf(ArmorMeshScreen.class, mc.screen);
            // One client tick after the flush lets the snapshot be applied; only then is the
            // client's snapshot non-null and equal to the server menu's.
            game.server.tickClient();
            EditableArmorMesh snapshot = screen.getMenu().snapshot();
            assertNotNull(snapshot);
            assertEquals(menu.snapshot(), snapshot);

            // Mirror along x and keep that in the blueprint library; reset the mesh, then take the
            // mirrored one back from the library and apply it. The bore stays recorded.
            click(screen, "mirror_x");
            Files.deleteIfExists(saved);
            click(screen, "screen.create_fire_control.polyhedron.blueprints");
            // The blueprints button has replaced the editor with the library screen; its first
            // EditBox takes the name the file is saved under.
            Screen library = mc.screen;
            library.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst()
                    .orElseThrow().setValue(NAME);
            click(library, "screen.create_fire_control.armor_blueprint.export");
            assertTrue(Files.isRegularFile(saved));
            click(library, "screen.create_fire_control.armor_blueprint.back");
            // back returns to the very same editor object, not a new one, so the mirrored edit it
            // holds is still there to be reset.
            assertSame(screen, mc.screen);
            click(screen, "reset_mesh");
            click(screen, "screen.create_fire_control.polyhedron.blueprints");
            // import also returns straight to the same editor, now holding the saved mirrored mesh
            // in place of the reset one.
            click(mc.screen, "screen.create_fire_control.armor_blueprint.import");
            assertSame(screen, mc.screen);
            for (int i = 0; i < 4; i++) game.server.tickServer();
            click(screen, "apply");
            NetworkRegistry.flush();
            game.server.tickClient();
            // The screen is gone only after apply's packets are flushed and one client tick has
            // run.
            assertNull(mc.screen);
            // The expected mesh is computed here, apart from the editor, by mapping each point p
            // to (1 - x, y, z) in block units; for example (0.25, 0.25, 0.5) becomes (0.75, 0.25,
            // 0.5). assertNotEquals makes sure the mirror really changes the wedge, otherwise the
            // next check would prove nothing.
            EditableArmorMesh mirrored = snapshot.transform(p -> new Vec3(1 - p.x, p.y, p.z), true);
            assertNotEquals(snapshot, mirrored);
            // editorSnapshot rebuilds the mesh from the block's current poly and document, so
            // equality shows the applied mesh was stored. A hole count of 1 shows that apply kept
            // the bore.
            assertEquals(mirrored, damage.editorSnapshot(block.poly(), block.document()));
            assertEquals(1, damage.holes().size());
        } finally {
            Files.deleteIfExists(saved);
            player.closeContainer();
            NetworkRegistry.flush();
            player.moveTo(home);
            game.server.clientPlayer.moveTo(home);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Short names get the armour editor prefix, while keys already starting with "screen." are
     * used as they are, so the same helper reaches buttons on the library screen. A missing or
     * inactive button fails the test instead of being skipped.
     */
    private static void click(Screen screen, String key) {
        String full = key.startsWith("screen.") ? key : "screen.create_fire_control.armor." + key;
        Button button = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(full))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        assertTrue(button.active, key + " is inactive");
        button.onPress();
    }

    @Test
    void aLinkDrawnAcrossAStripOfFacesKeepsTheSurfaceItCovers() {
        // A flat strip zig-zagging between a top and a bottom row; the link runs along its middle
        // and crosses four of its edges.
        List<Vec3> points = List.of(new Vec3(0, 0.5, 0.5), new Vec3(1, 0.5, 0.5), new Vec3(0.1, 1, 0.5),
                new Vec3(0.5, 1, 0.5), new Vec3(0.9, 1, 0.5), new Vec3(0.3, 0, 0.5), new Vec3(0.7, 0, 0.5));
        // Vertices 0 and 1 are the left and right ends at mid-height, 2 to 4 the top row and 5 and
        // 6 the bottom row; the five triangles alternate between the rows, all in the plane z 0.5.
        EditableArmorMesh strip = new EditableArmorMesh(points, List.of(new EditableArmorMesh.Triangle(0, 5, 2),
                new EditableArmorMesh.Triangle(2, 5, 3), new EditableArmorMesh.Triangle(5, 6, 3),
                new EditableArmorMesh.Triangle(3, 6, 4), new EditableArmorMesh.Triangle(6, 1, 4)));
        // The straight link from vertex 0 to vertex 1 along y 0.5 crosses the four shared edges
        // 5-2, 5-3, 6-3 and 6-4, so it cannot run along existing edges.
        EditableArmorMesh linked = strip.connect(new EditableArmorMesh.Edge(0, 1));
        assertEquals(List.of(new EditableArmorMesh.Edge(0, 1)), linked.guides());
        // Equal total area shows that the triangles after linking still cover the same surface as
        // the strip did.
        assertEquals(area(strip), area(linked), 1e-9);
    }

    /**
     * Each triangle's area is half the length of the cross product of its two edge vectors from
     * vertex a; the sum is the mesh's total area.
     */
    private static double area(EditableArmorMesh mesh) {
        return mesh.triangles().stream().mapToDouble(t -> mesh.vertices().get(t.b()).subtract(mesh.vertices().get(t.a()))
                .cross(mesh.vertices().get(t.c()).subtract(mesh.vertices().get(t.a()))).length() / 2).sum();
    }
}
