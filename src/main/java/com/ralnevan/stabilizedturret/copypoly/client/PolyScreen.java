/*
 * Client-side editor for a polyhedral block shape that runs either as a floating panel over a free
 * world camera or as a table with its own rotatable preview. Vertex coordinates are held twice: as
 * formatted string triples in rows, which edit boxes and gizmo drags write, and as the PolyShape
 * document, which syncDocument rebuilds from rows. validate parses, compiles and refreshes the
 * preview, and tick calls it once edits have settled for 160 ms. Structural edits share one order:
 * check waiting and conflict, build a new shape, remember the old state, then loadDocument. Apply
 * sends the document to the server and waits for result, and a changed block revision puts the
 * screen into a conflict state that blocks editing.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.PolyMenu;
import com.ralnevan.stabilizedturret.copypoly.PolyPackets;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShapeCodec;
import com.ralnevan.stabilizedturret.copypoly.api.VertexType;
import com.ralnevan.stabilizedturret.copypoly.geometry.MeshOpenings;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;
import com.ralnevan.stabilizedturret.copypoly.geometry.VertexEditing;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Selection has three modes in selectionMode: 0 picks vertices, 1 edges and 2 faces. gizmo holds
 * vertex indices into document.vertices(), selectedConnections holds normalised edges, and
 * selectedFaces holds surface-triangle indices, which selectedFaceCount groups into patches.
 */
public class PolyScreen extends Screen implements MenuAccess<PolyMenu>, PolyWorldEditor.CameraView {
    private final PolyMenu menu;
    private int leftPos, topPos, imageWidth, imageHeight;
    /**
     * One String[3] per vertex, kept in the same order as document.vertices(). A half-typed
     * coordinate stays here until Polyhedron.parse accepts the whole text, so the document can lag
     * behind rows.
     */
    private final List<String[]> rows = new ArrayList<>();
    private int page, visibleRows, tableWidth, previewX, previewWidth;
    private Button apply, multiEdit, blueprints;
    /**
     * Computed once in the constructor from the document's bounds and never changed, so a pasted
     * or imported shape is parsed against the same limits.
     */
    private final ShapeBounds bounds; private final Vec3 center; private final double span;
    private final Polyhedron editBox; private Polyhedron preview; private PolyShape document;
    private PolyShape.Compilation compiled; private final FaceSavePrompt faceSavePrompt = new FaceSavePrompt();
    private List<Polyhedron.Edge> abnormalEdges = List.of();
    /**
     * coordinateSession is the edit box whose typing opened the current undo step, so a run of
     * keystrokes in one box costs a single history entry; clicks and rebuilds reset it to null.
     */
    private final ShapeHistory history = new ShapeHistory(); private EditBox coordinateSession;
    /**
     * dragCheckpoint limits a gizmo drag to one history entry. dragPreview holds a mutable copy of
     * the points and faces that the drag updates, and dragPreviewDirty asks tick to rebuild
     * dragSurface from it.
     */
    private boolean dragCheckpoint; private AxisDragPreview dragPreview; private boolean dragPreviewDirty;
    private Polyhedron dragSurface; private PolyEditorTopology cachedTopology;
    private record AxisDragPreview(List<Polyhedron.Point> points, List<Polyhedron.Triangle> faces) {}
    private List<BakedQuad> previewQuads = List.of(); private BlockState material;
    /**
     * dirty means rows changed after the last validate; changedAt is when, and tick waits 160 ms
     * after it before validating. waiting is set while an apply or multi-edit request is in
     * flight.
     */
    private boolean dirty, valid = true, waiting, previewLooking; private long changedAt;
    private Component error = Component.empty(), notice = Component.empty();
    private double yaw = .65, pitch = .45, zoom = 1;
    private final PolyGizmo gizmo; private final WorldEditorCamera camera = new WorldEditorCamera();
    private final VertexMarquee marquee = new VertexMarquee(); private boolean panelDragging, openingBlueprints;
    private final EditorMouseCapture cameraMouse = new EditorMouseCapture();
    private boolean rightPending, linkDragging, popupOpen;
    /**
     * linkSource is the vertex index pressed in vertex mode, or -1. linkX and linkY are where the
     * press happened, and the release decides between select and connect by distance from them.
     */
    private double rightX, rightY, linkX, linkY; private int linkSource = -1; private boolean linkControl;
    private boolean axesVisible = true, advanced; private Polyhedron.Point contextPoint;
    private int popupX, popupY; private final List<Button> contextButtons = new ArrayList<>();
    private int panelX = 8, panelY = 8; private double pointerX, pointerY;
    private boolean worldMode = true, minimized, conflict; private EditorWorldProjection worldView;
    private PolyBlockEntity previewTarget;
    /**
     * Parallel lists: fields.get(i) holds the X, Y and Z boxes for the vertex whose index is
     * fieldIndices.get(i).
     */
    private final List<EditBox[]> fields = new ArrayList<>(); private final List<Integer> fieldIndices = new ArrayList<>();
    private boolean facePicking; private int selectionMode; private boolean xray = EditorPreferences.xray();
    private boolean groupTextures = EditorPreferences.groupTextures();
    private final Set<PolyShape.Connection> selectedConnections = new LinkedHashSet<>();
    private final ArmorEditorOverlay overlay = new ArmorEditorOverlay(); private int controlsY, statusY;
    private final Set<Integer> selectedFaces = new LinkedHashSet<>(); private PolyShape.Connection selectedConnection;
    private boolean showOpenings; private long openingsUntil; private List<Polyhedron.Triangle> openingFaces = List.of();
    private List<Polyhedron.Point> openingPoints = List.of();
    /**
     * Set by syncFields while it writes into the boxes, so their responders do not treat the
     * update as typing and record history.
     */
    private boolean updatingFields;

    /**
     * Compiling can throw for an incomplete shape. In that case the screen keeps menu.initial as
     * its geometry, with no pending data, and starts invalid so apply goes through the repair and
     * prompt path.
     */
    public PolyScreen(PolyMenu menu, Inventory inv, Component title) {
        super(title); this.menu = menu; preview = menu.initial; document = menu.document;
        try { compiled = document.compile(); } catch (IllegalArgumentException incomplete) {
            compiled = new PolyShape.Compilation(preview, Set.of(), Map.of()); valid = false;
        }
        // Bounds are in sixteenths of a block, so center is half of each bound in blocks. With
        // bounds of 16 on every axis, center is (0.5, 0.5, 0.5) and span is 1.
        bounds = document.bounds(); gizmo = new PolyGizmo(bounds); center = new Vec3(bounds.x() / 32.0, bounds.y() / 32.0, bounds.z() / 32.0);
        // editBox is the fallback surface that surfaceHit ray-tests for manual meshes: the
        // eight-corner box of the bounds for a multi-block menu, otherwise the unit cube.
        span = Math.max(bounds.x(), Math.max(bounds.y(), bounds.z())) / 16.0; editBox = menu.multiBlock() ? boundingBox(bounds) : Polyhedron.CUBE;
        setRows(document.vertices().stream().map(PolyShape.Vertex::position).toList());
    }

    @Override public PolyMenu getMenu() { return menu; }
    protected BlockPos editOrigin() { return menu.pos; }
    protected int editingBlockCount() { return 1; }
    /**
     * A conflict is only detected for a single-block edit, since previewTarget is set only then;
     * it fires once the block entity reports a revision other than the one the menu opened with.
     */
    protected boolean targetChanged() { return previewTarget != null && previewTarget.revision() != menu.revision; }

    public record MaterialPreview(BlockPos pos, BlockState material, Vec3 offset, List<BakedQuad> quads) {}

    /**
     * Returns one batch at the menu's position with no offset and the cached quads.
     * drawPreviewMaterials adds each batch's offset to every quad vertex before projecting it.
     */
    protected List<MaterialPreview> previewMaterials(Polyhedron draft) {
        return List.of(new MaterialPreview(menu.pos, material, Vec3.ZERO, previewQuads));
    }

    /**
     * Empty here; captureWorldView calls it each frame with the view, the block transform and the
     * camera position unless there is a conflict or the draft is drawn as translucent.
     */
    protected void renderWorldDraft(Polyhedron draft, Matrix4f view, Matrix4d transform, Vec3 camera) { }

    /**
     * Passing null removes the block's client-side preview, which is what removed, a conflict and
     * table mode rely on.
     */
    protected void setWorldPreview(Polyhedron draft) { if (previewTarget != null) previewTarget.setClientPreview(draft); }

    /**
     * The Apply packet carries the container id and the revision the menu opened with, so the
     * server can compare that revision with the block's current one.
     */
    protected void submit(PolyShape shape) { PacketDistributor.sendToServer(new PolyPackets.Apply(menu.containerId, menu.revision, shape)); }

    protected void submit(PolyShape shape, boolean confirmed) {
        PacketDistributor.sendToServer(new PolyPackets.Apply(menu.containerId, menu.revision, shape, confirmed));
    }

    /**
     * Order matters here. The rows must parse to the same vertex count before anything else;
     * validate then compiles. An invalid document gets one repairForApply attempt, which is only
     * recorded in history if it returned a different shape.
     */
    private void apply() {
        if (waiting || conflict) return;
        try {
            var points = Polyhedron.parse(text(), bounds);
            // A vertex count that differs from the document means rows and document are out of
            // step; throwing "format" reuses the same error key that validate raises in that case.
            if (points.size() != document.vertices().size()) throw new IllegalArgumentException("format");
        } catch (IllegalArgumentException malformed) { error = tr("error." + malformed.getMessage()); return; }
        validate();
        if (!valid) {
            var repaired = document.repairForApply();
            if (repaired != document) {
                remember();
                loadDocument(repaired, orderedIds());
            }
        }
        // A valid document is sent unconfirmed. An invalid one first stops any mouse action and
        // camera input, so the prompt has the pointer to itself.
        if (valid) saveSurface(false);
        else {
            stopMouseAction();
            camera.clear();
            // Confirming sends the open surface anyway. Declining marks openings in red for 5000
            // ms; expireOpenings clears them later from tick or validate.
            faceSavePrompt.open(confirmed -> {
                if (confirmed) saveSurface(true);
                else {
                    showOpenings = true;
                    openingsUntil = Util.getMillis() + 5000;
                    updateOpenings();
                }
            });
        }
    }

    /**
     * Checked again here because the prompt callback can run after a conflict or an earlier
     * submit. The multi-block vertex rule is applied last, before the apply button is disabled and
     * the packet goes out.
     */
    private void saveSurface(boolean confirmed) {
        if (waiting || conflict) return;
        if (!acceptsVertexCount(document.vertices().size())) return;
        clearOpenings();
        waiting = true; apply.active = false; error = tr("saving"); updateSessionButtons(); submit(document, confirmed);
    }

    /**
     * Builds all eight combinations of 0 and each bound on the three axes. For bounds (32, 16, 16)
     * this gives corners from (0,0,0) to (32,16,16), which Polyhedron.of turns into a box.
     */
    private static Polyhedron boundingBox(ShapeBounds bounds) {
        List<Polyhedron.Point> corners = new ArrayList<>();
        for (int x : new int[]{0, bounds.x()}) for (int y : new int[]{0, bounds.y()}) for (int z : new int[]{0, bounds.z()})
            corners.add(bounds.point(x, y, z));
        return Polyhedron.of(corners, bounds);
    }
    /**
     * Only a multi-block edit with an active world camera refocuses. The shape center goes through
     * the same block transform used for drawing, so the camera lands on the shape where it is
     * rendered.
     */
    private void focusGroup() {
        if (!menu.multiBlock() || !camera.active()) return;
        var target = blockTransform(1).transformPosition(new Vector3d(center.x, center.y, center.z));
        camera.focus(new Vec3(target.x, target.y, target.z));
    }

    /**
     * from is zero here because editOrigin returns menu.pos. The captured transform is for
     * menu.pos at the given partial tick.
     */
    private Matrix4d blockTransform(float partialTick) {
        var from = editOrigin().subtract(menu.pos);
        return EditorBlockTransform.capture(minecraft.level, menu.pos, partialTick)
                .translate(from.getX(), from.getY(), from.getZ());
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * setRows also resets paging and selection. replaceRows keeps both, because loadDocument sets
     * the selection itself afterwards.
     */
    private void setRows(List<Polyhedron.Point> points) { replaceRows(points); page = 0; gizmo.clearSelection(); }
    private void replaceRows(List<Polyhedron.Point> points) {
        rows.clear(); for (var p : points) rows.add(new String[]{VertexEditing.format(p.x()), VertexEditing.format(p.y()), VertexEditing.format(p.z())});
    }

    /**
     * Runs on first open, on a window resize and whenever setWorldMode switches layout. Each pass
     * drops pointer state, restarts the world camera only when it was not already running, and
     * rebuilds widgets and preview.
     */
    @Override protected void init() {
        // The world panel is at most 176 wide and the table layout at most 440, each kept 12
        // pixels inside the window. imageHeight is only a starting value; rebuild sets it from
        // where the last row of buttons ends.
        imageWidth = worldMode ? Math.min(176, width - 12) : Math.min(440, width - 12); imageHeight = Math.min(320, height - 16);
        super.init(); leftPos = (width - imageWidth) / 2; topPos = (height - imageHeight) / 2;
        if (worldMode) clampPanel();
        // On a window wider than 188 the world panel is 176 wide, so the table is 152 wide. In
        // table mode the table is always 152 and the preview takes the width that is left.
        tableWidth = worldMode ? imageWidth - 24 : 152; previewX = leftPos + tableWidth + 16;
        previewWidth = imageWidth - tableWidth - 28; visibleRows = 2;
        // The preview material comes from the block entity when there is one, so the table preview
        // shows the real texture; otherwise a default block state is used.
        material = minecraft.level.getBlockEntity(menu.pos) instanceof PolyBlockEntity block ? block.getMaterial() : AllBlocks.COPYCAT_BASE.getDefaultState();
        if (!menu.multiBlock() && minecraft.level.getBlockEntity(menu.pos) instanceof PolyBlockEntity target) previewTarget = target;
        stopMouseAction(); marquee.cancel(); camera.clear();
        if (worldMode) {
            // camera.active() is read before start, so a layout rebuild while the camera already
            // runs keeps the player's view and does not jump back to the shape.
            var alreadyActive = camera.active(); camera.start();
            if (!alreadyActive) focusGroup();
        } else camera.stop();
        worldView = null;
        rebuild(); updatePreview();
    }

    private Component tr(String key, Object... args) { return Component.translatable("screen.create_fire_control.polyhedron." + key, args); }
    private Button button(String key, int x, int y, int w, Runnable action) { return addRenderableWidget(Button.builder(tr(key), b -> action.run()).bounds(x, y, w, 18).build()); }
    /**
     * Rebuilds every widget from current state, so any toggle that changes labels or enabled
     * states calls it. Focus and the typing session are dropped first, because the old edit boxes
     * are discarded.
     */
    private void rebuild() {
        setFocused(null); coordinateSession = null; clearWidgets(); fields.clear(); fieldIndices.clear(); contextButtons.clear(); popupOpen = false; multiEdit = null; blueprints = null;
        if (worldMode) {
            // The minimize toggle is always present in world mode. When minimized, nothing else is
            // added and the panel shrinks to its 25-pixel header.
            addRenderableWidget(Button.builder(Component.literal(minimized ? "+" : "−"), b -> {
                minimized = !minimized;
                gizmo.release();
                rebuild();
            }).bounds(leftPos + imageWidth - 25, topPos + 3, 18, 18).build());
            if (minimized) return;
        }
        // The blueprints button is sized to its label, at least 30 wide, and placed left of the
        // minimize toggle in world mode.
        if (EditorBlueprints.available()) {
            var blueprintsWidth = Math.max(30, font.width(tr("blueprints")) + 10);
            var right = leftPos + imageWidth - (worldMode ? 33 : 8);
            blueprints = button("blueprints", right - blueprintsWidth, topPos + 7, blueprintsWidth, this::openBlueprints); blueprints.active = !waiting && !conflict;
        }
        // With a 152-wide table, third is 49 and half is 74; the gaps of 2 and 3 pixels between
        // them fill the row back to 152.
        var third = (tableWidth - 4) / 3; var half = (tableWidth - 3) / 2;
        String[] modes = {"select_vertices", "select_edges", "select_faces"};
        // The button for the current mode is disabled, so it doubles as the mode indicator.
        for (int i = 0; i < 3; i++) { var mode = i; button(modes[i], leftPos + 10 + i * (third + 2), topPos + 28, third, () -> selectionMode(mode)).active = selectionMode != i; }
        button(xray ? "xray_on" : "xray_off", leftPos + 10, topPos + 49, half, () -> { xray = !xray; EditorPreferences.xray(xray); rebuild(); })
                .setTooltip(Tooltip.create(tr("xray_help")));
        button("reset_view", leftPos + 13 + half, topPos + 49, half, () -> {
            if (worldMode) { camera.resetView(); focusGroup(); } else { yaw = .65; pitch = .45; zoom = 1; }
        });
        // Indices past rows.size() are dropped, and page is clamped to the last valid page. With 5
        // selected vertices and visibleRows of 2, pages are 0, 1 and 2, and page 2 shows one row.
        var selected = gizmo.selectedIndices().stream().filter(index -> index < rows.size()).toList();
        page = Math.min(page, Math.max(0, (selected.size() - 1) / visibleRows));
        var fieldWidth = (tableWidth - 40) / 3; int rowCount = Math.min(visibleRows, Math.max(0, selected.size() - page * visibleRows));
        for (int line = 0; line < rowCount; line++) {
            int index = selected.get(page * visibleRows + line), y = topPos + 99 + line * 22;
            var rowFields = new EditBox[3]; fields.add(rowFields); fieldIndices.add(index);
            // The numbered button shows the vertex's one-based index; clicking it switches to
            // vertex mode and selects only that vertex.
            var row = index; addRenderableWidget(Button.builder(Component.literal("" + (index + 1)), b -> { selectionMode(0); gizmo.select(row, false); rebuild(); }).bounds(leftPos + 4, y, 17, 18).build());
            for (int axis = 0; axis < 3; axis++) {
                int a = axis;
                var box = new EditBox(font, leftPos + 23 + axis * (fieldWidth + 2), y, fieldWidth, 18, Component.literal((index + 1) + " " + "XYZ".charAt(axis)));
                // The boxes take at most 8 characters each and start from the row's text, not the
                // document, so invalid input survives a rebuild.
                box.setMaxLength(8); box.setValue(rows.get(index)[axis]);
                // Each keystroke writes straight into rows and syncs the document. History is
                // recorded only when typing moves into a different box, and updatingFields blocks
                // this path when syncFields writes the values.
                box.setResponder(value -> { if (updatingFields) return; if (coordinateSession != box) { remember(); coordinateSession = box; } rows.get(index)[a] = value; gizmo.selected = index; syncDocument(); markDirty(); });
                rowFields[axis] = addRenderableWidget(box);
            }
            // Deletes by vertex id, not index, since ids stay valid across the rebuild that
            // deleteVertices triggers.
            addRenderableWidget(Button.builder(Component.literal("×"), b -> deleteVertices(List.of(document.vertices().get(index).id()))).bounds(leftPos + tableWidth - 8, y, 16, 18).build());
        }
        // Below the rows, or two pixels lower when there are no rows. The paging arrows take one
        // more 21-pixel line only when the selection does not fit on one page.
        int y = topPos + (selected.isEmpty() ? 101 : 103 + rowCount * 22);
        if (selected.size() > visibleRows) {
            int nav = y; addRenderableWidget(Button.builder(Component.literal("<"), b -> { page--; rebuild(); }).bounds(leftPos + 10, nav, 24, 18).build()).active = page > 0;
            addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; rebuild(); }).bounds(leftPos + 36, nav, 24, 18).build()).active = page < (selected.size() - 1) / visibleRows; y += 21;
        }
        // create_face needs vertex mode and at least three selected vertices. controlsY records
        // where this row starts.
        controlsY = y; button("create_face", leftPos + 10, y, half, this::createFace).active = selectionMode == 0 && gizmo.selectedCount() >= 3 && !waiting && !conflict; button("undo", leftPos + 13 + half, y, half, this::undo); y += 21;
        button("simplify_vertices", leftPos + 10, y, tableWidth, this::simplifyVertices)
                .setTooltip(Tooltip.create(tr("simplify_vertices_help"))); y += 21;
        if (advanced) {
            button("delete_faces", leftPos + 10, y, half, this::deleteFaces);
            button("clear_faces", leftPos + 13 + half, y, half, this::clearFaces)
                    .setTooltip(Tooltip.create(tr("clear_faces_help")));
            y += 21;
        }
        // The multi-edit entry only appears for a single-block edit when PolyMenu.hasMultiEditor()
        // allows it. When neither multi-edit nor group textures is shown, the advanced toggle
        // takes the full row.
        var enterGroup = !menu.multiBlock() && PolyMenu.hasMultiEditor();
        button(advanced ? "advanced_close" : "advanced", leftPos + 10, y, !enterGroup && !menu.multiBlock() ? tableWidth : half, () -> { advanced = !advanced; rebuild(); });
        if (enterGroup) { multiEdit = button("multi_edit", leftPos + 13 + half, y, half, this::openMultiEdit); updateSessionButtons(); }
        else if (menu.multiBlock()) button(groupTextures ? "group_textures_on" : "group_textures_off", leftPos + 13 + half, y, half, () -> { groupTextures = !groupTextures; EditorPreferences.groupTextures(groupTextures); rebuild(); })
                .setTooltip(Tooltip.create(tr("group_textures_help"))); y += 21;
        for (int axis = 0; axis < 3; axis++) {
            // Mirror and rotate share three columns, one per axis, with rotate on the line below.
            // Both are disabled while waiting or in conflict, and transform checks the same again.
            int a = axis; var mirror = addRenderableWidget(Button.builder(tr("mirror_axis", "" + "XYZ".charAt(axis)), b -> transform(true, a)).bounds(leftPos + 10 + axis * (third + 2), y, third, 18).build()); mirror.setTooltip(Tooltip.create(tr("mirror_help", "" + "XYZ".charAt(axis)))); mirror.active = !waiting && !conflict;
            var rotate = addRenderableWidget(Button.builder(tr("rotate_axis", "" + "XYZ".charAt(axis)), b -> transform(false, a)).bounds(leftPos + 10 + axis * (third + 2), y + 21, third, 18).build()); rotate.active = !waiting && !conflict;
        }
        y += 42; button("copy", leftPos + 10, y, third, this::copyWholeShape).setTooltip(Tooltip.create(tr("copy_all_help")));
        button("paste", leftPos + 12 + third, y, third, this::pasteWholeShape).setTooltip(Tooltip.create(tr("paste_replace_help")));
        // Reset goes to the menu's original document for a multi-block edit and to a plain cube
        // otherwise. It is recorded in history, so undo brings the previous shape back.
        button("reset", leftPos + 14 + 2 * third, y, third, () -> { remember(); loadDocument(menu.multiBlock() ? menu.document : PolyShape.fromGeometry(Polyhedron.CUBE), List.of()); });
        y += 23; button(worldMode ? "table" : "world", leftPos + 10, y, third, () -> setWorldMode(!worldMode));
        apply = button("apply", leftPos + 12 + third, y, third, this::apply); button("cancel", leftPos + 14 + 2 * third, y, third, this::onClose); statusY = y + 23;
        // The panel height follows the last row plus 24 pixels for the status text. Table mode
        // keeps at least 300 so the preview area stays usable.
        imageHeight = Math.max(worldMode ? 0 : 300, statusY - topPos + 24);
        apply.active = !waiting && !conflict;
        // Moving the panel changes every widget position, so one more rebuild places them again;
        // on that pass clampPanel leaves the position unchanged, which ends the loop.
        if (worldMode) { int oldX = leftPos, oldY = topPos; clampPanel(); if (leftPos != oldX || topPos != oldY) rebuild(); }
    }

    private void setWorldMode(boolean enabled) { worldMode = enabled; minimized = false; init(); }

    /**
     * The multi-block editor may only open while nothing is pending: no request in flight, no
     * conflict, no unvalidated typing, and a document equal to the one the menu opened with.
     */
    private boolean canUseOriginalShape() { return !waiting && !conflict && !dirty && document.equals(menu.document); }

    private void updateSessionButtons() { if (blueprints != null) blueprints.active = !waiting && !conflict; var unchanged = canUseOriginalShape(); if (multiEdit != null) { multiEdit.active = unchanged; multiEdit.setTooltip(Tooltip.create(tr(unchanged ? "multi_help" : "multi_pending"))); } }

    /**
     * openingBlueprints tells removed(), which setScreen invokes on this screen, to skip closing
     * the menu and camera. If a third screen ends up current, the full teardown is run here.
     */
    private void openBlueprints() {
        if (waiting || conflict) return;
        if (dirty) validate();
        var library = EditorBlueprints.create(this, document, this::importBlueprint);
        openingBlueprints = true;
        try { minecraft.setScreen(library); } finally {
            openingBlueprints = false;
            if (minecraft.screen != this && minecraft.screen != library) removed();
        }
    }

    protected int initialVertexCount() { return menu.document.vertices().size(); }

    /**
     * Multi-block edits use the configured limit; single blocks use the point limit of their
     * bounds.
     */
    private int vertexLimit() { return menu.multiBlock() ? FireControlSettings.armorMaxEditVertices() : bounds.maxPoints(); }

    /**
     * Single-block edits always pass here, since their limit is enforced elsewhere. Multi-block
     * edits are judged against the vertex count the menu opened with, and a refusal leaves the
     * error text set.
     */
    private boolean acceptsVertexCount(int count) {
        if (!menu.multiBlock() || FireControlSettings.allowsArmorVertices(initialVertexCount(), count)) return true;
        error = tr("error.vertex_limit");
        return false;
    }

    /**
     * Refuses while waiting or in conflict, or when the blueprint breaks the multi-block vertex
     * rule; otherwise it behaves like any undoable load and clears the selection.
     */
    protected final void importBlueprint(PolyShape shape) {
        if (waiting || conflict || !acceptsVertexCount(shape.vertices().size())) return;
        remember();
        loadDocument(shape, List.of());
        notice = tr("blueprint_loaded");
    }

    /**
     * Marks the screen as waiting and sends button 1 to the open container through the game mode.
     * The reply is handled outside this class, and waiting blocks further edits meanwhile.
     */
    private void openMultiEdit() {
        if (!canUseOriginalShape() || minecraft.gameMode == null) return;
        waiting = true; apply.active = false; error = tr("multi_loading"); updateSessionButtons();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
    }
    /**
     * The text Polyhedron.parse reads: each row's three values joined by ", ", one row per line,
     * in vertex order.
     */
    private String text() { return String.join("\n", rows.stream().map(r -> String.join(", ", r)).toList()); }
    /**
     * Both turn selected indices into vertex ids. selectedIds follows gizmo's index order, while
     * orderedIds follows click order, which createFace needs to wind the face.
     */
    private List<Integer> selectedIds() { return gizmo.selectedIndices().stream().filter(i -> i < document.vertices().size()).map(i -> document.vertices().get(i).id()).toList(); }
    private List<Integer> orderedIds() { return gizmo.selectionOrder().stream().filter(i -> i < document.vertices().size()).map(i -> document.vertices().get(i).id()).toList(); }
    private void selectionMode(boolean faces) { selectionMode(faces ? 2 : 0); }
    private void selectionMode(int mode) { selectionMode = mode; facePicking = mode == 2; selectedFaces.clear(); selectedConnections.clear(); selectedConnection = null; gizmo.clearSelection(); stopMouseAction(); marquee.cancel(); axesVisible = true; rebuild(); }
    /**
     * Rebuilt only when the cached topology no longer matches the document, so drawing and picking
     * every frame reuse one instance.
     */
    private PolyEditorTopology topology() { if (cachedTopology == null || !cachedTopology.matches(document)) cachedTopology = new PolyEditorTopology(document); return cachedTopology; }
    /**
     * While an axis drag runs, positions come from the drag copy, so edges and faces follow the
     * moving points before the document is updated.
     */
    private Vec3 previewPoint(PolyEditorTopology topology, int id) { return topology.point(id, dragPreview == null ? null : dragPreview.points()); }
    /**
     * Selects both end vertices of every selected edge. selectedConnection is kept as the first
     * edge in insertion order, or null when none is selected.
     */
    private void edgeVertices() {
        var ids = new LinkedHashSet<Integer>();
        for (var edge : selectedConnections) { ids.add(edge.source()); ids.add(edge.target()); }
        gizmo.replaceSelection(IntStream.range(0, document.vertices().size()).filter(i -> ids.contains(document.vertices().get(i).id())).boxed().toList());
        selectedConnection = selectedConnections.isEmpty() ? null : selectedConnections.iterator().next();
    }
    /**
     * Without the multiple flag the edge becomes the only selection. Adding an edge already
     * present removes it instead, so a control-click toggles.
     */
    private void selectEdge(PolyShape.Connection edge, boolean multiple) {
        selectedFaces.clear(); if (!multiple) selectedConnections.clear();
        if (!selectedConnections.add(edge)) selectedConnections.remove(edge);
        edgeVertices(); axesVisible = true; page = 0; rebuild();
    }
    /**
     * The pick radius is 15 scaled pixels but never below 6. Vertices hidden behind the shape are
     * skipped unless x-ray is on.
     */
    private int pickVertex(double x, double y, int exclude) { return PolyGizmo.pickVertex(x, y, draftPoints(), this::editProject, exclude, Math.max(6.0, 15.0 * SmoothOverlay.pixel()), p -> xray || overlay.visible(p)); }

    /**
     * Rows are synced first so the face uses the typed positions. The vertex ids go in click
     * order. An unchanged result records nothing.
     */
    private void createFace() {
        if (waiting || conflict) return;
        try {
            syncDocument();
            var selected = orderedIds();
            // draftSurface is called on the new shape so that any IllegalArgumentException it
            // raises lands in the catch before the history changes.
            var changed = document.editableMesh().toBuilder().faceAutomatically(selected).build(); changed.draftSurface();
            if (changed.equals(document)) return; remember(); loadDocument(changed, selected);
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    private void deleteFaces() {
        if (waiting || conflict) return;
        try {
            syncDocument();
            // Without picked faces, every surface triangle whose three vertex ids are all selected
            // is deleted; selecting the four corners of a quad therefore removes both of its
            // triangles.
            var surface = document.surfaceTriangles(); var selected = new LinkedHashSet<>(selectedFaces);
            if (selected.isEmpty()) {
                var ids = new HashSet<>(selectedIds());
                for (int i = 0; i < surface.size(); i++) if (Arrays.stream(surface.get(i).indices()).allMatch(ids::contains)) selected.add(i);
            }
            if (selected.isEmpty()) { error = tr("error.no_faces"); return; }
            var changed = document.editableMesh().toBuilder().removeFaces(selected).build();
            remember(); loadDocument(changed, List.of());
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    private void clearFaces() {
        if (waiting || conflict) return;
        try {
            // Drops all mesh faces and keeps vertices and connections; undo is the only way back.
            var changed = document.toBuilder().meshFaces(List.of()).build();
            remember(); loadDocument(changed, List.of());
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    /**
     * Stores the shape with every part of the selection so undo can restore the mode, picked faces
     * and edges and whether axis handles were shown.
     */
    private void remember() { history.remember(document, orderedIds(), selectedFaces, axesVisible, facePicking, selectedConnection, selectionMode, selectedConnections); }

    /**
     * Failures are swallowed on purpose: while a coordinate is half typed, the document keeps its
     * last good positions and validate reports the error. Positions are matched to vertices by
     * index and stored by id.
     */
    private void syncDocument() {
        try {
            var points = Polyhedron.parse(text(), bounds); if (points.size() != document.vertices().size()) return;
            var positions = new LinkedHashMap<Integer, Polyhedron.Point>();
            for (int i = 0; i < points.size(); i++) positions.put(document.vertices().get(i).id(), points.get(i));
            document = document.withPositions(positions);
        } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Every document replacement goes through here. It cancels pointer actions, clears edge and
     * face selection, rewrites rows from the shape, and then validates and rebuilds.
     */
    private void loadDocument(PolyShape shape, List<Integer> selection) {
        stopMouseAction(); marquee.cancel(); camera.clear(); selectedFaces.clear(); selectedConnections.clear(); selectedConnection = null;
        document = shape;
        replaceRows(shape.vertices().stream().map(PolyShape.Vertex::position).toList());
        // The selection comes as vertex ids; each is looked up in the new shape and dropped when
        // absent, so deleted vertices fall out quietly.
        gizmo.replaceSelection(selection.stream().map(id -> IntStream.range(0, shape.vertices().size()).filter(i -> shape.vertices().get(i).id() == id).findFirst().orElse(-1)).filter(i -> i >= 0).toList());
        page = 0; markDirty(); validate(); rebuild();
    }

    /**
     * removed is the drop in vertex count. Zero only sets a notice and leaves history alone;
     * otherwise the vertex selection is kept only in vertex mode.
     */
    private void simplifyVertices() {
        if (waiting || conflict) return;
        if (dirty) syncDocument();
        try {
            var simplified = document.simplifyVertices();
            int removed = document.vertices().size() - simplified.vertices().size();
            if (removed == 0) { notice = tr("nothing_to_simplify"); return; }
            remember();
            loadDocument(simplified, selectionMode == 0 ? orderedIds() : List.of());
            notice = tr("vertices_simplified", removed);
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    /**
     * For multi-block edits, vertices are first dissolved in the editable mesh. If that throws,
     * they are removed one by one from the same mesh; single blocks remove them from the document
     * directly.
     */
    private void deleteVertices(List<Integer> ids) {
        if (ids.isEmpty() || conflict || waiting) return;
        try { var builder = document.toBuilder();
            if (menu.multiBlock()) {
                try { builder = document.editableMesh().toBuilder().dissolveVertices(ids); }
                catch (IllegalArgumentException unavailable) { builder = document.editableMesh().toBuilder(); for (int id : ids) builder.removeVertex(id); }
            } else for (int id : ids) builder.removeVertex(id);
            var changed = builder.build(); remember(); loadDocument(changed, List.of());
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    /**
     * loadDocument clears face and edge selection, so the stored faces, edges and mode are
     * restored after it, followed by one more rebuild to show them.
     */
    private void undo() {
        if (conflict || waiting) return;
        var state = history.undo(); if (state == null) return;
        loadDocument(state.shape(), state.selection()); selectedFaces.addAll(state.faces()); selectedConnection = state.connection(); selectedConnections.addAll(state.connections()); selectionMode = state.mode();
        axesVisible = state.axes(); facePicking = selectionMode == 2; rebuild();
    }

    /**
     * A selected edge matching one of the document's connections is disconnected. Any other edge
     * counts as a surface edge, and every triangle that contains it is removed, so the two
     * triangles on either side of an interior edge both disappear.
     */
    private void deleteConnection() {
        if (selectedConnections.isEmpty() || waiting || conflict) return;
        try {
            var builder = document.toBuilder(); var structural = new LinkedHashSet<PolyShape.Connection>();
            for (var e : selectedConnections) {
                var original = document.connections().stream()
                        .filter(c -> PolyEditorTopology.edge(c.source(), c.target()).equals(e)).findFirst();
                if (original.isPresent()) builder.disconnect(original.get().source(), original.get().target()); else structural.add(e);
            }
            var changed = builder.build();
            if (!structural.isEmpty()) {
                var triangles = changed.surfaceTriangles();
                var remove = new HashSet<Integer>();
                for (int i = 0; i < triangles.size(); i++) {
                    var t = triangles.get(i).indices();
                    for (int j = 0; j < 3; j++) if (structural.contains(PolyEditorTopology.edge(t[j], t[(j + 1) % 3]))) remove.add(i);
                }
                changed = changed.editableMesh().toBuilder().removeFaces(remove).build();
            }
            remember(); loadDocument(changed, List.of()); axesVisible = false;
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    private void createVertex(VertexType type, Polyhedron.Point point) {
        // The limit check comes first so a full shape gives its error without changing anything.
        // The new vertex is the only one selected afterwards.
        if (document.vertices().size() >= vertexLimit()) { error = tr(menu.multiBlock() ? "error.vertex_limit" : "error.count"); return; }
        try {
            var builder = document.toBuilder(); int id = builder.addVertex(type, point); var changed = builder.build();
            remember(); selectionMode = 0; facePicking = false; loadDocument(changed, List.of(id)); axesVisible = false;
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    /**
     * Works as a toggle: an existing connection from source to target is removed, otherwise one is
     * added. Indices are turned into ids before the builder runs.
     */
    private void connectVertices(int sourceIndex, int targetIndex) {
        if (conflict || waiting || sourceIndex < 0 || targetIndex < 0 || sourceIndex == targetIndex) return;
        int source = document.vertices().get(sourceIndex).id(), target = document.vertices().get(targetIndex).id();
        try {
            var builder = document.toBuilder(); boolean removing = document.targets(source).contains(target);
            if (removing) builder.disconnect(source, target); else builder.connect(source, target); var changed = builder.build();
            // For line meshes, a new connection is refused when it turns any earlier settled
            // connection into a pending one.
            if (!removing && document.lineMesh() && document.connections().stream().anyMatch(c -> !document.pendingConnections().contains(c) && changed.pendingConnections().contains(c))) {
                error = tr("error.line_crossing"); return;
            }
            remember(); loadDocument(changed, List.of(source)); axesVisible = false;
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    private void copyWholeShape() {
        // Rows are synced first so the clipboard gets typed positions that parse.
        try { syncDocument(); minecraft.keyboardHandler.setClipboard(PolyShapeCodec.toText(document)); }
        catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    private void pasteWholeShape() {
        // The clipboard text is parsed against this editor's bounds. A multi-block refusal leaves
        // history alone; any other parse error shows up through its message key.
        try { var shape = PolyShapeCodec.fromText(minecraft.keyboardHandler.getClipboard(), bounds);
            if (!acceptsVertexCount(shape.vertices().size())) return;
            remember(); loadDocument(shape, List.of());
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    private void copySelectedVertices() {
        try { syncDocument(); minecraft.keyboardHandler.setClipboard(PolyShapeCodec.copyVertices(document, selectedIds())); error = Component.empty(); }
        catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    /**
     * Copied vertices get fresh ids in the current document, and the added map turns each copied
     * id into its new one so pasted connections link the copies. The pasted vertices become the
     * selection.
     */
    private void pasteVertices() {
        if (conflict) { error = tr("error.changed"); return; }
        try {
            var clipboard = minecraft.keyboardHandler.getClipboard();
            syncDocument(); var copied = PolyShapeCodec.readVertices(clipboard, bounds);
            // The limit counts existing rows plus pasted vertices. The builder's own "count" error
            // is shown with the same paste_limit text and limit number.
            if (rows.size() + copied.vertices().size() > vertexLimit()) throw new IllegalArgumentException("paste_limit");
            var builder = document.toBuilder(); var added = new LinkedHashMap<Integer, Integer>();
            for (var v : copied.vertices()) added.put(v.id(), builder.addVertex(v.type(), v.position()));
            for (var link : copied.connections()) builder.pasteConnection(added.get(link.source()), added.get(link.target()));
            var shape = builder.build();
            remember(); loadDocument(shape, List.copyOf(added.values()));
        } catch (IllegalArgumentException ex) {
            var key = ex.getMessage(); error = "count".equals(key) || "paste_limit".equals(key) ? tr("error.paste_limit", vertexLimit()) : tr("error." + key);
        }
    }

    /**
     * Only valid documents or manual meshes can be mirrored or rotated. For other documents the
     * result is compiled first, so a transform that breaks compilation fails before the history
     * changes.
     */
    private void transform(boolean mirror, int axis) {
        if (waiting || conflict) return;
        try {
            validate(); if (!valid && !document.manualMesh()) return;
            // Holding shift passes -1 instead of 1 to VertexEditing.rotate.
            var changed = document.transformPositions(p -> mirror ? VertexEditing.mirror(p, axis, bounds) : VertexEditing.rotate(p, axis, hasShiftDown() ? -1 : 1, bounds));
            if (!document.manualMesh()) changed.compile(); var selection = selectedIds(); remember(); loadDocument(changed, selection);
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); }
    }

    /**
     * Passes the input to WorldEditorCamera.suppressPlayerInput.
     */
    void updateMovement(Input input) { WorldEditorCamera.suppressPlayerInput(input); }
    boolean worldCameraActive() { return worldMode && camera.active(); }
    @Override public Entity editorCamera() { return worldMode ? camera.entity() : null; }
    /**
     * Clears the notice so it does not outlive the edit, and refreshes the session buttons since
     * multi-edit depends on the document being unchanged.
     */
    private void markDirty() { notice = Component.empty(); dirty = true; changedAt = System.currentTimeMillis(); updateSessionButtons(); }

    /**
     * dirty is cleared first, so a failure does not make tick retry every frame. coordinatesValid
     * separates text that fails to parse from a shape that parses but fails to compile.
     */
    private void validate() {
        dirty = false; boolean coordinatesValid = false;
        try {
            var parsed = Polyhedron.parse(text(), bounds);
            if (parsed.size() != document.vertices().size()) throw new IllegalArgumentException("format");
            coordinatesValid = true; syncDocument(); compiled = document.compile(); preview = compiled.geometry();
            valid = true; error = Component.empty();
        } catch (IllegalArgumentException ex) {
            valid = false; error = tr("error." + ex.getMessage());
            // A manual or line mesh with good coordinates still gets a draft preview and an error
            // naming how many edges are open.
            if (coordinatesValid && (document.manualMesh() || document.lineMesh())) try {
                preview = document.draftSurface(); compiled = new PolyShape.Compilation(preview, Set.of(), document.lineMesh() ? document.pendingVertices() : Map.of());
                var edges = new HashMap<Long, Integer>();
                for (var t : document.baseFaces()) {
                    int[] p = t.indices();
                    for (int i = 0; i < 3; i++) {
                        int a = p[i], b = p[(i + 1) % 3];
                        // undirected edge key: smaller id in the high half
                        long e = ((long) Math.min(a, b) << 32) | Math.max(a, b) & 0xFFFFFFFFL; edges.merge(e, 1, Integer::sum);
                    }
                }
                // An edge used by exactly one base face is open. Zero open edges with at least one
                // edge means the mesh is closed but still fails compilation, and that gets its own
                // message.
                long open = edges.values().stream().filter(n -> n == 1).count();
                error = open <= 0 && !edges.isEmpty() ? tr("draft_invalid") : tr("draft_open", open);
            } catch (IllegalArgumentException ignored) { }
        }
        if (conflict) error = tr("error.changed");
        updatePreview();
        expireOpenings();
        // A valid shape drops the opening markers; an invalid one refreshes them while they are
        // shown, so they follow the edits.
        if (valid) clearOpenings(); else if (showOpenings) updateOpenings();
        if (apply != null) apply.active = !waiting && !conflict; updateSessionButtons();
    }

    private void clearOpenings() { showOpenings = false; openingsUntil = 0; openingFaces = List.of(); openingPoints = List.of(); abnormalEdges = List.of(); }

    /**
     * Clears the markers once their time runs out and clears the error only when it is still the
     * markers' own message.
     */
    private void expireOpenings() {
        if (showOpenings && Util.getMillis() >= openingsUntil) {
            clearOpenings(); if (error.equals(tr("openings_marked"))) error = Component.empty();
        }
    }

    /**
     * Surface triangles use vertex ids, so they are rewritten to positions in the vertex list
     * before MeshOpenings.inspect gets them. Its result replaces openingPoints, openingFaces and
     * abnormalEdges.
     */
    private void updateOpenings() {
        try {
            var vertices = document.vertices();
            var index = new HashMap<Integer, Integer>();
            for (int i = 0; i < vertices.size(); i++) index.put(vertices.get(i).id(), i);
            openingPoints = vertices.stream().map(PolyShape.Vertex::position).toList();
            var faces = document.surfaceTriangles().stream()
                    .map(t -> new Polyhedron.Triangle(index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList();
            var issues = MeshOpenings.inspect(openingPoints, faces);
            openingPoints = issues.points(); openingFaces = issues.faces(); abnormalEdges = issues.edges();
            // A shape with no faces but at least four points is shown as the polyhedron
            // Polyhedron.of builds from them, its triangles mapped back to opening points by
            // indexOf.
            if (faces.isEmpty() && openingPoints.size() >= 4) try {
                var hull = Polyhedron.of(openingPoints, bounds);
                var indices = hull.points().stream().map(openingPoints::indexOf).toList();
                openingFaces = hull.triangles().stream().map(t -> new Polyhedron.Triangle(indices.get(t.a()), indices.get(t.b()), indices.get(t.c()))).toList();
            } catch (IllegalArgumentException ignored) { }
            if (!openingFaces.isEmpty() || !abnormalEdges.isEmpty()) error = tr("openings_marked");
        } catch (IllegalArgumentException ex) { openingFaces = List.of(); }
    }

    private Polyhedron displayedPreview() { return dragSurface == null ? preview : dragSurface; }

    /**
     * While dragging, the surface built from the drag copy is shown. Material quads are only
     * rebuilt for single-block edits whose block model is a PolyModel.
     */
    private void updatePreview() {
        var geometry = displayedPreview();
        if (!menu.multiBlock() && minecraft.getBlockRenderer().getBlockModel(Copypoly.POLY.get().defaultBlockState()) instanceof PolyModel model)
            previewQuads = model.preview(geometry, material, minecraft.level, menu.pos, previewTarget != null && previewTarget.connectedTextures());
        setWorldPreview(worldMode && !conflict ? geometry : null);
    }

    /**
     * The server's reply to Apply: an empty message means success and closes the screen, and any
     * other message is shown as an error key while editing resumes.
     */
    public void result(String message) { waiting = false; if (message.isEmpty()) onClose(); else { error = tr("error." + message); if (apply != null) apply.active = !conflict; updateSessionButtons(); } }

    /**
     * Closes when the player is gone or dead, or no longer has this menu open. It drops to table
     * mode when the world camera stops, and runs the validation delay.
     */
    @Override public void tick() {
        super.tick(); expireOpenings();
        if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isRemoved() || minecraft.player.containerMenu != menu) { onClose(); return; }
        if (!menu.stillValid(minecraft.player)) { onClose(); return; }
        if (!minecraft.isWindowActive()) { stopMouseAction(); marquee.cancel(); }
        if (worldMode && !camera.active()) {
            LogUtils.getLogger().info("Polyhedron editor camera unavailable at {}; switching to preview editing", menu.pos);
            setWorldMode(false); notice = tr("camera_lost");
        }
        // The camera only takes movement input when nothing else owns the pointer or keyboard, and
        // the pointer is captured or over the canvas.
        if (worldMode) camera.tick(!faceSavePrompt.active() && !waiting && !(getFocused() instanceof EditBox) && !gizmo.dragging() && !marquee.pending() && !panelDragging && !popupOpen && !rightPending && linkSource < 0 && (cameraMouse.active() || inCanvas(pointerX, pointerY)));
        if (gizmo.dragging()) {
            if (dragPreviewDirty) {
                dragPreviewDirty = false;
                // The surface is rebuilt at most once per tick from the latest drag positions. A
                // failed build keeps the last good one in view.
                try { dragSurface = Polyhedron.surface(dragPreview.points(), dragPreview.faces(), bounds); updatePreview(); }
                catch (IllegalArgumentException ignored) { }
            }
        } else if (dirty && System.currentTimeMillis() - changedAt >= 160) validate();
        // Raised only once: afterwards conflict stays set, the world preview is removed, and apply
        // stays disabled.
        if (!conflict && !waiting && targetChanged()) {
            conflict = true; stopMouseAction(); error = tr("error.changed");
            if (apply != null) apply.active = false; setWorldPreview(null); updateSessionButtons();
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // Passing -1, -1 to the widgets hides hover effects and tooltips while the save prompt or
        // camera capture owns the mouse.
        if (faceSavePrompt.active()) {
            super.render(g, -1, -1, partial); clearTooltipForNextRenderPass();
            faceSavePrompt.render(g, mx, my, partial, width, height); return;
        }
        if (cameraMouse.active()) { super.render(g, -1, -1, partial); clearTooltipForNextRenderPass(); }
        else super.render(g, mx, my, partial);
    }
    /**
     * Only table mode darkens the screen; world mode leaves the world visible behind the panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partial) { if (!worldMode) g.fillGradient(0, 0, width, height, 0xB0101820, 0xD0101820); renderBg(g, partial, mx, my); }
    private void renderBg(GuiGraphics g, float partial, int mx, int my) {
        // While the camera holds the mouse, pointerX and pointerY keep the spot where the capture
        // began.
        if (!cameraMouse.active()) { pointerX = mx; pointerY = my; }
        if (worldMode) { drawWorld(g); drawMarquee(g); }
        int panelHeight = worldMode && minimized ? 25 : imageHeight;
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + panelHeight, 0xF218252B); g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 25, 0xFF273C43);
        // The title is clipped so that it stops before the blueprints button.
        if (blueprints != null) g.enableScissor(leftPos + 8, topPos + 5, blueprints.getX() - 4, topPos + 25);
        g.drawString(font, menu.multiBlock() ? title : worldMode ? tr("world_title") : title, leftPos + 12, topPos + 9, 0xFFE3F2EC, false);
        if (blueprints != null) g.disableScissor();
        if (worldMode && minimized) return;
        // The count follows the mode: selected edges, selected face patches, or selected vertices.
        g.drawString(font, tr("mode_selected", tr(selectionMode == 0 ? "select_vertices" : selectionMode == 1 ? "select_edges" : "select_faces"), selectionMode == 1 ? selectedConnections.size() : selectionMode == 2 ? selectedFaceCount() : gizmo.selectedCount()), leftPos + 10, topPos + 73, 0xFFA6B4B9, false);
        int fieldWidth = (tableWidth - 40) / 3;
        if (!fieldIndices.isEmpty()) for (int a = 0; a < 3; a++) g.drawString(font, "" + "XYZ".charAt(a), leftPos + 23 + a * (fieldWidth + 2), topPos + 88, 0xFF94B5AD, false);
        else g.drawWordWrap(font, tr(selectionMode == 0 ? "empty_selection" : selectionMode == 1 ? "empty_edge_selection" : "empty_face_selection"), leftPos + 10, topPos + 88, tableWidth, 0xFFA6B4B9);
        if (!worldMode) { g.fill(previewX, topPos + 30, previewX + previewWidth, topPos + imageHeight - 64, 0xFF101C22); drawPreview(g);
            g.drawString(font, tr("count", rows.size(), vertexLimit()), previewX + 5, topPos + 35, 0xFFA6C9BD, false); g.drawWordWrap(font, tr("drag"), previewX + 5, topPos + imageHeight - 91, previewWidth - 10, 0xFFA6B4B9); g.drawString(font, tr("step", hasControlDown() ? "0.1" : "1"), previewX + 5, topPos + imageHeight - 55, 0xFFA6B4B9, false); }
        // An error takes priority over a notice; notices and waiting messages are drawn green and
        // errors red.
        var status = error.getString().isEmpty() ? notice : error;
        if (!status.getString().isEmpty()) { g.enableScissor(leftPos + 8, statusY, leftPos + tableWidth + 12, statusY + 20); g.drawWordWrap(font, status, leftPos + 10, statusY, tableWidth, status == notice || waiting ? 0xFFAACFC1 : 0xFFFFA599); g.disableScissor(); }
    }

    /**
     * Turns by yaw about the vertical axis, then by pitch about the horizontal screen axis; with
     * both at zero the point is returned as is.
     */
    private Vec3 rotate(Vec3 p) {
        double x = Math.cos(yaw) * p.x + Math.sin(yaw) * p.z; double z = -Math.sin(yaw) * p.x + Math.cos(yaw) * p.z;
        return new Vec3(x, Math.cos(pitch) * p.y - Math.sin(pitch) * z, Math.sin(pitch) * p.y + Math.cos(pitch) * z);
    }

    /**
     * Faces in one patch share a set object, so an identity set counts patches, not triangles.
     */
    private int selectedFaceCount() {
        var top = topology(); var patches = Collections.<Set<Integer>>newSetFromMap(new IdentityHashMap<>());
        for (var face : selectedFaces) if (face < top.faces.size()) patches.add(top.patch(face));
        return patches.size();
    }

    /**
     * Centres the shape and rotates it, then scales to the smaller of preview width minus 30 and
     * panel height minus 125. For example, with both at 200, span 1 and zoom 1, one block covers
     * 84 pixels. Rotated z is kept for depth.
     */
    private Vec3 project(Vec3 p) {
        var r = rotate(p.subtract(center));
        double scale = Math.min(previewWidth - 30, imageHeight - 125) * .42 * zoom / span;
        return new Vec3(previewX + previewWidth * .5 + r.x * scale, topPos + 30 + (imageHeight - 94) * .5 - r.y * scale, r.z);
    }
    private record PreviewQuad(MaterialPreview material, BakedQuad source, Vec3[] points, double depth, boolean reverse) {}

    private boolean translucentDraft() { return menu.multiBlock() && !groupTextures; }

    /**
     * The material quads are drawn first, unless the draft is translucent, then the overlay,
     * openings, points and marquee, all clipped to the preview area.
     */
    private void drawPreview(GuiGraphics g) {
        g.enableScissor(previewX, topPos + 47, previewX + previewWidth, topPos + imageHeight - 104);
        if (!translucentDraft()) drawPreviewMaterials(g);
        var top = topology();
        var projected = top.faces.stream().map(t -> Arrays.stream(t.indices()).mapToObj(id -> editProject(previewPoint(top, id))).toArray(Vec3[]::new)).toList();
        overlay.preview(g, width, height, projected);
        if (translucentDraft()) drawTranslucentDraft(g, projected);
        drawOpeningFaces(g);
        drawEditingPoints(g);
        drawMarquee(g);
        g.disableScissor();
    }

    private void drawPreviewMaterials(GuiGraphics g) {
        List<PreviewQuad> sorted = new ArrayList<>();
        var geometry = displayedPreview();
        for (var batch : previewMaterials(geometry)) for (BakedQuad q : batch.quads()) {
            // Each quad stores four vertices of equal stride. Position is read from the first
            // three ints and UV from ints 4 and 5, all as float bits.
            int[] data = q.getVertices(); int stride = data.length / 4; Vec3[] p = new Vec3[4]; double depth = 0;
            for (int i = 0; i < 4; i++) { p[i] = project(new Vec3(Float.intBitsToFloat(data[i * stride]), Float.intBitsToFloat(data[i * stride + 1]), Float.intBitsToFloat(data[i * stride + 2])).add(batch.offset())); depth += p[i].z; }
            // The z part of the cross product of the first two screen edges gives the quad's
            // facing; screen y grows downwards.
            var winding = (p[1].x - p[0].x) * (p[2].y - p[0].y) - (p[1].y - p[0].y) * (p[2].x - p[0].x);
            // For a closed shape, quads with winding of zero or more are skipped as back faces. An
            // open multi-block shape keeps them and draws the positive ones in reverse order so
            // they still show.
            if (geometry.closed() && winding >= 0) continue;
            sorted.add(new PreviewQuad(batch, q, p, depth / 4, menu.multiBlock() && !geometry.closed() && winding > 0));
        }
        // Quads are sorted by rising average depth so later ones paint over earlier ones. The
        // flush before drawing keeps the quads off earlier GUI batches.
        sorted.sort(Comparator.comparingDouble(PreviewQuad::depth)); g.flush();
        for (var quad : sorted) {
            int tint = quad.source.isTinted() ? minecraft.getBlockColors().getColor(quad.material.material(), minecraft.level, quad.material.pos(), quad.source.getTintIndex()) : 0xFFFFFF;
            // Lighting follows the rotated face normal: a face pointing straight at the viewer
            // gets 1.0, while one at right angles or facing away gets 0.68.
            float shade = .68f + .32f * Math.max(0, (float) rotate(Vec3.atLowerCornerOf(quad.source.getDirection().getNormal())).z);
            // Each tint channel is scaled by shade with full alpha; white at shade 0.68 gives 173
            // per channel.
            int color = 0xff000000 | (int) ((tint >> 16 & 255) * shade) << 16 | (int) ((tint >> 8 & 255) * shade) << 8 | (int) ((tint & 255) * shade);
            VertexConsumer v = g.bufferSource().getBuffer(RenderType.text(TextureAtlas.LOCATION_BLOCKS)); int[] data = quad.source.getVertices(); int stride = data.length / 4;
            // Quads are drawn flat on the screen at z zero with their own atlas UVs and full
            // packed light.
            for (int i = 0; i < 4; i++) { int n = quad.reverse ? 3 - i : i; v.addVertex(g.pose().last().pose(), (float) quad.points[n].x, (float) quad.points[n].y, 0).setColor(color).setUv(Float.intBitsToFloat(data[n * stride + 4]), Float.intBitsToFloat(data[n * stride + 5])).setLight(0xF000F0); }
        }
        g.flush();
    }

    private static void line(GuiGraphics g, Vec3 a, Vec3 b, int color) { PolyGizmo.line(g, a, b, color, 1); }

    /**
     * Unparsable text yields an empty list, so picking and handles vanish until the coordinates
     * are valid again.
     */
    private List<Polyhedron.Point> draftPoints() {
        if (dragPreview != null) return dragPreview.points();
        try { return Polyhedron.parse(text(), bounds); } catch (IllegalArgumentException ex) { return List.of(); }
    }

    /**
     * Called with the frame's view matrices; the projection is stored so editProject and editRay
     * use the same camera the world was drawn with.
     */
    public void captureWorldView(Matrix4f view, Matrix4f projection, Vec3 camera, float partialTick) {
        if (!worldMode) return;
        var transform = blockTransform(partialTick);
        if (!conflict && !translucentDraft()) renderWorldDraft(displayedPreview(), view, transform, camera);
        worldView = new EditorWorldProjection(view, projection, camera, width, height, transform); overlay.capture(width, height);
    }

    /**
     * Table mode turns z the other way round so both modes hand callers depth in the same sense.
     * World mode returns null until the first frame is captured, and callers must handle a null
     * result.
     */
    private Vec3 editProject(Vec3 local) {
        if (!worldMode) { var p = project(local); return new Vec3(p.x, p.y, -p.z); }
        return worldView == null ? null : worldView.project(local);
    }

    /**
     * Table-mode handles point along each rotated axis with screen y turned over, since screen y
     * grows downwards.
     */
    private EditorAxisHandles axisHandles(Vec3 origin) {
        double pixel = SmoothOverlay.pixel();
        if (worldMode) return worldView == null ? null : worldView.axisHandles(origin, pixel);
        return EditorAxisHandles.layout(project(origin), axis -> {
            var direction = rotate(PolyGizmo.axis(axis));
            return new Vec3(direction.x, -direction.y, 0);
        }, pixel);
    }

    /**
     * Table mode maps the pointer onto the screen image of one sixteenth of a block along the
     * axis. If that step spans (10, 0) pixels and the pointer sits 25 pixels along it, the result
     * is 2.5 steps.
     */
    private PolyGizmo.AxisCoordinate axisMapper() {
        if (!worldMode) return (x, y, origin, axis) -> {
            var a = project(origin); var b = project(origin.add(PolyGizmo.axis(axis).scale(1.0 / 16.0)));
            double dx = b.x - a.x, dy = b.y - a.y;
            return ((x - a.x) * dx + (y - a.y) * dy) / (dx * dx + dy * dy);
        };
        return (x, y, origin, axis) -> worldView == null ? Double.NaN : worldView.axisCoordinate(x, y, origin, axis);
    }

    /**
     * In a conflict the draft and markers are hidden, but the help and info text are still drawn.
     */
    private void drawWorld(GuiGraphics g) {
        if (!conflict) {
            var top = topology();
            var projected = top.faces.stream().map(t -> Arrays.stream(t.indices()).mapToObj(id -> editProject(previewPoint(top, id))).toArray(Vec3[]::new)).toList();
            overlay.occlude(g, projected);
            if (translucentDraft()) drawTranslucentDraft(g, projected);
            drawOpeningFaces(g); drawEditingPoints(g);
        }
        var status = tr("world_help");
        // The help box goes on the side of the screen away from the panel, or from the left edge
        // when the panel is minimized.
        int hudLeft = !minimized && leftPos < width / 2 ? leftPos + imageWidth + 10 : 10;
        int hudRight = !minimized && leftPos >= width / 2 ? leftPos - 10 : width - 10;
        int helpWidth = Math.max(60, hudRight - hudLeft);
        int lines = font.split(status, helpWidth).size(); int y = height - 52 - lines * 10;
        g.fill(hudLeft - 5, y - 4, hudLeft + helpWidth + 5, height - 46, 0xB0101C22);
        g.drawWordWrap(font, status, hudLeft, y, helpWidth, 0xFFD3E7E2);
        var info = tr("count", rows.size(), vertexLimit()).copy().append("  ·  ").append(tr("step", hasControlDown() ? "0.1" : "1"));
        if (menu.multiBlock()) info = info.copy().append("  ·  ").append(tr("multi_blocks", editingBlockCount()));
        if (gizmo.selectedCount() > 0) info = info.copy().append("  ·  ").append(tr("selection", gizmo.selectedCount()));
        // When the last selected index has a row, its one-based number and its raw coordinate text
        // are appended.
        if (gizmo.selected >= 0 && gizmo.selected < rows.size()) info = info.copy().append("  #" + (gizmo.selected + 1) + "  " + String.join(", ", rows.get(gizmo.selected)));
        int infoLines = font.split(info, helpWidth).size();
        g.drawWordWrap(font, info, hudLeft, y - 8 - infoLines * 10, helpWidth, 0xFFFFDC8B);
    }

    /**
     * Drawn only when the overlay can begin a pass; one flush ends it.
     */
    private void drawTranslucentDraft(GuiGraphics g, List<Vec3[]> projected) { if (!overlay.begin(g, false)) return; for (var triangle : projected) overlay.face(g, triangle[0], triangle[1], triangle[2], 0xC54E6972); g.flush(); }

    private void drawEditingPoints(GuiGraphics g) {
        var top = topology();
        // Picked surface triangles are filled with a translucent blue before edges, so edges and
        // points draw on top.
        if (overlay.begin(g, false)) { for (int i : selectedFaces) if (i < top.faces.size()) { var t = top.faces.get(i); overlay.face(g, editProject(previewPoint(top, t.a())), editProject(previewPoint(top, t.b())), editProject(previewPoint(top, t.c())), 0x666ACBFF); } g.flush(); }
        if (overlay.begin(g, xray)) {
            var guides = new HashSet<PolyShape.Connection>(); for (var e : document.connections()) guides.add(PolyEditorTopology.edge(e.source(), e.target()));
            for (var edge : top.edges) {
                var a = editProject(previewPoint(top, edge.source())); var b = editProject(previewPoint(top, edge.target()));
                // An edge is pending when it matches a connection that is pending in a line mesh,
                // or, in other meshes, whose source vertex the compilation marks as pending.
                boolean selected = selectedConnections.contains(edge); boolean pending = document.connections().stream().anyMatch(c -> PolyEditorTopology.edge(c.source(), c.target()).equals(edge) && (document.lineMesh() ? document.pendingConnections().contains(c) : compiled.pending().containsKey(c.source())));
                // Selected edges are yellow, drawn connections purple and other surface edges
                // teal.
                int color = selected ? 0xFFFFEC86 : guides.contains(edge) ? 0xFFCF96FF : 0xFFA4D4C3;
                if (pending && a != null && b != null) {
                    // Pending edges are dashed: the length is cut into segments of about 6 scaled
                    // pixels, at least 1 and at most 512, and every other one is drawn. A 60-pixel
                    // edge at scale 1 makes 10 segments and 5 dashes.
                    int n = Math.max(1, Math.min(512, (int) Math.ceil(Math.hypot(b.x - a.x, b.y - a.y) / (6.0 * SmoothOverlay.pixel()))));
                    for (int i = 0; i < n; i += 2) overlay.line(g, a.lerp(b, (double) i / n), a.lerp(b, (double) Math.min(i + 1, n) / n), color, selected, 1.5);
                } else overlay.line(g, a, b, color, selected, 1.5);
            }
            // Points are drawn only in vertex mode: custom vertices purple, normal ones yellow,
            // with flags for selection, the last selected vertex and pending state.
            if (selectionMode == 0) for (int i = 0; i < document.vertices().size(); i++) { var v = document.vertices().get(i); overlay.point(g, editProject(previewPoint(top, v.id())), v.type() == VertexType.CUSTOM ? 0xFFCF96FF : 0xFFFFDC8B, gizmo.isSelected(i), gizmo.selected == i, compiled.pending().containsKey(v.id())); }
            g.flush();
        }
        if (linkDragging && linkSource >= 0 && linkSource < rows.size()) {
            var a = editProject(PolyGizmo.position(document.vertices().get(linkSource).position()));
            // The drag line snaps to the vertex under the pointer, apart from the source; without
            // one it ends at the pointer.
            int target = pickVertex(pointerX, pointerY, linkSource); var b = target < 0 ? new Vec3(pointerX, pointerY, 0) : editProject(PolyGizmo.position(document.vertices().get(target).position()));
            SmoothOverlay.line(g, a, b, 0xFFE3C3FF, 4.5 * SmoothOverlay.pixel());
        }
        if (handlesVisible()) gizmo.drawAxes(g, font, draftPoints(), this::axisHandles);
    }
    /**
     * Axis handles are hidden while linking from a vertex or box-selecting, because those drags
     * would fight the handles over the same press.
     */
    private boolean handlesVisible() { return axesVisible && linkSource < 0 && !linkDragging && !marquee.active(); }

    private void drawOpeningFaces(GuiGraphics g) {
        if (!showOpenings || conflict) return;
        // Edges reported by MeshOpenings are drawn as thick red lines; endpoints that do not
        // project are skipped.
        for (var edge : abnormalEdges) { var a = editProject(PolyGizmo.position(edge.a())); var b = editProject(PolyGizmo.position(edge.b())); if (a != null && b != null) SmoothOverlay.line(g, a, b, 0xDDFF4343, 3 * SmoothOverlay.pixel()); }
        for (var t : openingFaces) {
            var a = editProject(PolyGizmo.position(openingPoints.get(t.a()))); var b = editProject(PolyGizmo.position(openingPoints.get(t.b()))); var c = editProject(PolyGizmo.position(openingPoints.get(t.c())));
            if (a == null || b == null || c == null) continue;
            SmoothOverlay.triangle(g, a.x, a.y, b.x, b.y, c.x, c.y, 0x88FF4343);
            for (var e : new Vec3[][]{{a, b}, {b, c}, {c, a}}) SmoothOverlay.line(g, e[0], e[1], 0xDDFF6868, 2 * SmoothOverlay.pixel());
        }
    }
    /**
     * In table mode the screen point is mapped back to view space at depth 10 and unrotated, and
     * the ray points along the view's -z axis, so it passes through the shape from the viewer's
     * side.
     */
    private EditorWorldProjection.Ray editRay(double x, double y) {
        EditorWorldProjection.Ray ray;
        if (worldMode) { if (worldView == null) return null; ray = worldView.ray(x, y); }
        else {
            double scale = Math.min(previewWidth - 30, imageHeight - 125) * .42 * zoom / span;
            Vec3 origin = new Vec3((x - previewX - previewWidth * .5) / scale, -(y - topPos - 30.0 - (imageHeight - 94) * .5) / scale, 10);
            ray = new EditorWorldProjection.Ray(unrotate(origin).add(center), unrotate(new Vec3(0, 0, -1)));
        }
        return ray;
    }
    private Polyhedron.Point surfaceHit(double x, double y) {
        var ray = editRay(x, y); if (ray == null) return null;
        // The compiled preview is tried first. A manual mesh with nothing hit falls back to
        // editBox, so vertices can be placed in empty space inside the bounds.
        var point = EditorSurfacePicking.hit(preview, ray.origin(), ray.direction(), hasControlDown());
        return point == null && document.manualMesh() ? EditorSurfacePicking.hit(editBox, ray.origin(), ray.direction(), hasControlDown()) : point;
    }

    /**
     * Triangles are rebuilt from surface faces with vertex ids mapped to list indices. A hit
     * hidden by the overlay counts as a miss, and edge selection is cleared either way.
     */
    private boolean pickFace(double x, double y, boolean multiple) {
        var ray = editRay(x, y);
        if (ray == null) return false;
        selectedConnection = null; selectedConnections.clear();
        try {
            var triangles = document.surfaceTriangles(); var vertices = document.vertices(); var index = new HashMap<Integer, Integer>();
            for (int i = 0; i < vertices.size(); i++) index.put(vertices.get(i).id(), i);
            var indexed = triangles.stream().map(t -> new Polyhedron.Triangle(index.get(t.a()), index.get(t.b()), index.get(t.c()))).toList();
            var mesh = Polyhedron.surface(vertices.stream().map(PolyShape.Vertex::position).toList(), indexed, bounds);
            var hit = EditorSurfacePicking.triangle(mesh, ray.origin(), ray.direction());
            if (hit != null && !overlay.visible(editProject(ray.origin().add(ray.direction().scale(hit.distance()))))) hit = null;
            if (!multiple) selectedFaces.clear();
            if (hit != null) {
                var patch = new LinkedHashSet<Integer>();
                patch.add(indexed.indexOf(mesh.triangles().get(hit.index())));
                if (!hasShiftDown()) {
                    var plane = mesh.faces().get(hit.index()).plane();
                    boolean progress = true;
                    // Without shift, the hit grows into every coplanar triangle reachable through
                    // shared edges that are not drawn edges, repeating until a full pass adds
                    // nothing.
                    while (progress) {
                        progress = false;
                        for (int i = 0; i < mesh.triangles().size(); i++) {
                            int candidate = indexed.indexOf(mesh.triangles().get(i));
                            if (!patch.contains(candidate) && mesh.faces().get(i).plane().equals(plane)
                                    && patch.stream().anyMatch(j -> shareUncutEdge(triangles.get(candidate), triangles.get(j)))) {
                                patch.add(candidate); progress = true;
                            }
                        }
                    }
                }
                // A control-click on a patch that is already fully selected removes it, otherwise
                // it is added.
                if (multiple && selectedFaces.containsAll(patch)) selectedFaces.removeAll(patch); else selectedFaces.addAll(patch);
            }
            var ids = new LinkedHashSet<Integer>(); for (int i : selectedFaces) for (int id : triangles.get(i).indices()) ids.add(index.get(id));
            // Only face mode mirrors the face selection into vertex selection; in other modes the
            // vertex selection is cleared.
            if (facePicking) gizmo.replaceSelection(ids); else gizmo.clearSelection();
            page = 0; rebuild(); return hit != null;
        } catch (IllegalArgumentException ex) { error = tr("error." + ex.getMessage()); return false; }
    }

    private boolean shareUncutEdge(Polyhedron.Triangle a, Polyhedron.Triangle b) {
        // Neighbours must share exactly two vertex ids, and that pair must not be a drawn edge, so
        // drawn edges split coplanar patches.
        int[] shared = Arrays.stream(a.indices()).filter(b::uses).toArray(); return shared.length == 2 && !document.isDrawnEdge(shared[0], shared[1]);
    }

    /**
     * The inverse of rotate: undoes pitch first, then yaw, as editRay needs to map screen rays
     * back into shape space.
     */
    private Vec3 unrotate(Vec3 p) {
        double y = Math.cos(pitch) * p.y + Math.sin(pitch) * p.z, z = -Math.sin(pitch) * p.y + Math.cos(pitch) * p.z;
        return new Vec3(Math.cos(yaw) * p.x - Math.sin(yaw) * z, y, Math.sin(yaw) * p.x + Math.cos(yaw) * z);
    }

    private void closePopup() { for (var b : contextButtons) removeWidget(b); contextButtons.clear(); popupOpen = false; setFocused(null); }

    private void openPopup(double x, double y, Polyhedron.Point point) {
        closePopup(); camera.clear(); popupOpen = true;
        int w = Math.max(130, Math.max(font.width(tr("add_custom")), font.width(tr("add_normal"))) + 16);
        // The popup is kept on screen: clamped so its width and both 22-pixel buttons, 44 pixels,
        // stay inside the window.
        popupX = Math.clamp((int) x, 0, Math.max(0, width - w)); popupY = Math.clamp((int) y, 0, Math.max(0, height - 44));
        for (int i = 0; i < 2; i++) {
            var type = i == 0 ? VertexType.CUSTOM : VertexType.NORMAL;
            var b = button(i == 0 ? "add_custom" : "add_normal", popupX, popupY + i * 22, w, () -> { closePopup(); createVertex(type, point); });
            // Both buttons are disabled once the shape reaches the vertex limit; createVertex
            // checks the limit again.
            b.active = rows.size() < vertexLimit();
            contextButtons.add(b);
        }
    }

    private boolean inCanvas(double x, double y) {
        // In world mode the canvas is every point outside the panel rectangle, whose height is 25
        // when minimized; the negated comparisons also treat a NaN coordinate as outside.
        if (worldMode) return !(x >= leftPos) || !(x < leftPos + imageWidth) || !(y >= topPos) || !(y < topPos + (minimized ? 25 : imageHeight));
        return x >= previewX && x < previewX + previewWidth && y >= topPos + 47 && y < topPos + imageHeight - 96;
    }
    /**
     * Keeps the whole panel in the window; the stored panelX and panelY are clamped as well, so
     * the panel does not jump back after a resize.
     */
    private void clampPanel() { panelX = Math.clamp(panelX, 0, Math.max(0, width - imageWidth)); panelY = Math.clamp(panelY, 0, Math.max(0, height - (minimized ? 25 : imageHeight))); leftPos = panelX; topPos = panelY; }
    /**
     * Resets every pointer gesture at once: gizmo drag, drag copy, link, right-press, panel drag
     * and camera capture. Callers rely on it before any document change.
     */
    private void stopMouseAction() { previewLooking = false; panelDragging = false; gizmo.release(); dragPreview = null; dragPreviewDirty = false; dragSurface = null; rightPending = false; linkSource = -1; linkDragging = false; linkControl = false; dragCheckpoint = false; cameraMouse.release(); }

    /**
     * Recomputes the selection from the whole box on every drag step, so shrinking the box
     * deselects again. Edge mode also selects edge ends; face mode selects face vertices by id.
     */
    private void updateMarquee() {
        if (!marquee.active()) return;
        var top = topology(); var box = new PolyEditorTopology.Box(marquee.minX(), marquee.minY(), marquee.maxX(), marquee.maxY());
        selectedFaces.clear(); selectedConnections.clear(); selectedConnection = null;
        if (selectionMode == 0) gizmo.replaceSelection(marquee.find(draftPoints(), this::editProject, p -> inCanvas(p.x, p.y)));
        else if (selectionMode == 1) { selectedConnections.addAll(top.edgesIn(box, this::editProject)); edgeVertices(); }
        else {
            selectedFaces.addAll(top.facesIn(box, this::editProject));
            var ids = new HashSet<Integer>(); for (int i : selectedFaces) for (int id : top.faces.get(i).indices()) ids.add(id);
            gizmo.replaceSelection(IntStream.range(0, document.vertices().size()).filter(i -> ids.contains(document.vertices().get(i).id())).boxed().toList());
        }
        rebuild();
    }
    private void drawMarquee(GuiGraphics g) {
        if (!marquee.active()) return;
        // The fill is floored and ceiled to whole pixels; the border uses smooth two-pixel lines.
        double x0 = marquee.minX(), y0 = marquee.minY(), x1 = marquee.maxX(), y1 = marquee.maxY(); g.fill((int) x0, (int) y0, (int) Math.ceil(x1), (int) Math.ceil(y1), 0x286ACBFF);
        var a = new Vec3(x0, y0, 0); var b = new Vec3(x1, y0, 0); var c = new Vec3(x1, y1, 0); var d = new Vec3(x0, y1, 0);
        for (var edge : new Vec3[][]{{a, b}, {b, c}, {c, d}, {d, a}}) SmoothOverlay.line(g, edge[0], edge[1], 0xFF86D9FF, 2 * SmoothOverlay.pixel());
    }

    @Override public void mouseMoved(double x, double y) { if (cameraMouse.active()) return; pointerX = x; pointerY = y; super.mouseMoved(x, y); }

    /**
     * The save prompt gets first call. While waiting, capturing the camera or dragging, clicks are
     * consumed without effect. An open popup takes the click or closes on it.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (faceSavePrompt.mouseClicked(x, y, button)) return true;
        if (waiting || cameraMouse.active() || gizmo.dragging()) return true;
        pointerX = x; pointerY = y;
        if (popupOpen) {
            boolean over = contextButtons.stream().anyMatch(b -> b.isMouseOver(x, y));
            if (over) { for (var b : List.copyOf(contextButtons)) if (b.mouseClicked(x, y, button)) break; return true; }
            closePopup(); return true;
        }
        // Outside the canvas, widgets get the click; in world mode a left press on the 25-pixel
        // header starts moving the panel. The click is consumed either way.
        if (!inCanvas(x, y)) {
            if (super.mouseClicked(x, y, button)) return true;
            if (worldMode && button == 0 && y >= topPos && y < topPos + 25) { panelDragging = true; return true; }
            return true;
        }
        setFocused(null); coordinateSession = null; boolean control = hasControlDown();
        // A right press only records its place and the surface point under it; the release decides
        // between popup and camera.
        if (button == 1) { rightPending = true; rightX = x; rightY = y; contextPoint = surfaceHit(x, y); return true; }
        if (button == 0 && !conflict) {
            int vertex = selectionMode == 0 ? pickVertex(x, y, -1) : -1;
            // A press on a vertex starts a link gesture that is settled on release; with control
            // held, it can also become a box selection.
            if (vertex >= 0) { linkSource = vertex; linkX = x; linkY = y; linkControl = control; linkDragging = false; axesVisible = false; if (control) marquee.begin(x, y); return true; }
            if (handlesVisible()) {
                var points = draftPoints();
                if (gizmo.clickAxes(x, y, points, this::axisHandles, axisMapper())) {
                    // Pending edits are validated so the drag starts from the compiled faces. The
                    // drag copy takes the parsed points and the topology's indexed faces.
                    if (dirty) validate(); dragPreview = new AxisDragPreview(new ArrayList<>(points), topology().indexedFaces()); return true;
                }
            }
            if (control) marquee.begin(x, y);
            if (selectionMode == 1) {
                var edge = topology().pickEdge(x, y, this::editProject, p -> xray || overlay.visible(p), Math.max(4, 9 * SmoothOverlay.pixel()));
                if (edge != null) { selectEdge(edge, control); return true; }
            }
            // In face mode a hit or a control-click ends here; a plain miss goes on to clear the
            // selection.
            if (selectionMode == 2) { boolean hit = pickFace(x, y, control); axesVisible = true; if (hit || control) return true; }
            if (marquee.pending()) return true;
            // A plain click on empty space clears all selection; a control-click keeps it for the
            // box that may follow.
            if (!control) {
                selectedFaces.clear(); selectedConnections.clear(); selectedConnection = null; gizmo.clearSelection(); rebuild();
            }
        }
        return true;
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (faceSavePrompt.active()) return true;
        if (cameraMouse.active()) { if (cameraMouse.owns(button)) camera.look(dx, dy); return true; }
        pointerX = x; pointerY = y;
        if (button == 0 && gizmo.dragging()) {
            boolean changed = false;
            // Each moved vertex is written as formatted text. Unchanged rows are skipped, so a
            // drag that snaps back to the same values records no history.
            for (var moved : gizmo.dragSelection(x, y, hasControlDown()).entrySet()) {
                int index = moved.getKey();
                var p = moved.getValue();
                if (index < 0 || index >= rows.size()) continue;
                var row = new String[]{VertexEditing.format(p.x()), VertexEditing.format(p.y()), VertexEditing.format(p.z())};
                if (Arrays.equals(rows.get(index), row)) continue;
                // The first real change of a drag saves the state before it, giving one undo step
                // per drag.
                if (!dragCheckpoint) { remember(); dragCheckpoint = true; }
                rows.set(index, row); dragPreview.points().set(index, p); changed = true;
            }
            if (changed) { dragPreviewDirty = true; markDirty(); syncFields(); }
            return true;
        }
        // The box becomes active only after moving more than 3 scaled pixels. From then on it
        // replaces the link gesture and hides the axis handles.
        if (button == 0 && marquee.pending()) { marquee.drag(x, y, 3 * SmoothOverlay.pixel()); if (marquee.active()) { linkSource = -1; linkDragging = false; axesVisible = false; } updateMarquee(); return true; }
        if (button == 0 && linkSource >= 0) { if (Math.hypot(x - linkX, y - linkY) > 3 * SmoothOverlay.pixel()) linkDragging = true; return true; }
        if (button == 0 && panelDragging) { panelX += (int) Math.round(dx); panelY += (int) Math.round(dy); clampPanel(); rebuild(); return true; }
        // A right drag of more than 3 scaled pixels becomes camera look: captured mouse in world
        // mode, preview orbit in table mode.
        if (button == 1 && rightPending && Math.hypot(x - rightX, y - rightY) > 3 * SmoothOverlay.pixel()) {
            rightPending = false; if (worldMode) { pointerX = rightX; pointerY = rightY; cameraMouse.grab(button, rightX, rightY); camera.look(dx, dy); return true; }
            previewLooking = true;
        }
        // Each pixel turns the view by 0.015 radians, and pitch stays within ±1.4 radians so the
        // view never flips over the top.
        if (button == 1 && previewLooking) { yaw += dx * .015; pitch = Math.max(-1.4, Math.min(1.4, pitch + dy * .015)); return true; }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    private void syncFields() {
        updatingFields = true;
        // The values are written under the guard, and finally releases it even if setValue throws.
        try { for (int line = 0; line < fields.size(); line++) for (int axis = 0; axis < 3; axis++) fields.get(line)[axis].setValue(rows.get(fieldIndices.get(line))[axis]); }
        finally { updatingFields = false; }
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        if (faceSavePrompt.active()) return true;
        // Releasing the button that started the capture ends it; other buttons are ignored while
        // capturing.
        if (cameraMouse.active()) { if (cameraMouse.owns(button)) stopMouseAction(); return true; }
        if (gizmo.dragging() && button != 0) return true;
        boolean consumed = gizmo.dragging() || previewLooking || panelDragging || marquee.pending() || rightPending || linkSource >= 0;
        // A right click without drag opens the add-vertex popup at the surface point found on
        // press, unless nothing was hit or a conflict is raised.
        if (button == 1 && rightPending) { var p = contextPoint; stopMouseAction(); if (p != null && !conflict) openPopup(x, y, p); return true; }
        if (button == 0 && marquee.pending()) {
            marquee.drag(x, y, 3 * SmoothOverlay.pixel()); updateMarquee();
            // A box that became active ends all gestures and shows handles again. A press that
            // never moved far enough falls through to the link or click handling below.
            if (marquee.active()) { marquee.cancel(); stopMouseAction(); axesVisible = true; rebuild(); return true; }
            marquee.cancel();
        }
        if (button == 0 && linkSource >= 0) {
            int source = linkSource; boolean control = linkControl;
            // The gesture counts as a drag if it was flagged during motion or the release is more
            // than 3 scaled pixels from the press; only then is a target vertex picked.
            boolean dragged = linkDragging || Math.hypot(x - linkX, y - linkY) > 3 * SmoothOverlay.pixel(); int target = dragged ? pickVertex(x, y, source) : -1;
            stopMouseAction();
            // A drag toggles the connection to the vertex under the pointer. A plain click selects
            // the source, extending with control, after dropping any face or edge selection.
            if (dragged) { axesVisible = false; if (target >= 0) connectVertices(source, target); }
            else {
                if (!selectedFaces.isEmpty() || selectedConnection != null) { selectedFaces.clear(); selectedConnections.clear(); selectedConnection = null; gizmo.clearSelection(); }
                gizmo.select(source, control); axesVisible = true; page = 0; rebuild();
            }
            return true;
        }
        // Other releases end gestures and validate pending edits, so a finished axis drag compiles
        // at once and need not wait for tick.
        stopMouseAction(); if (button == 0 && dirty) validate(); return consumed || super.mouseReleased(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (faceSavePrompt.active()) return true;
        if (cameraMouse.active()) { camera.dolly(vertical); return true; }
        if (popupOpen) return true;
        if (gizmo.dragging()) return true;
        // Over the canvas, scrolling dollies the world camera or zooms the table preview by 0.08
        // per step, within 0.5 to 1.5.
        if (inCanvas(x, y)) { if (worldMode) camera.dolly(vertical); else zoom = Math.max(.5, Math.min(1.5, zoom + vertical * .08)); return true; }
        // Elsewhere scrolling pages through the selected rows: scrolling up goes back a page. With
        // 5 selected and 2 rows per page, page stays within 0 to 2.
        page = Math.max(0, Math.min(Math.max(0, (gizmo.selectedCount() - 1) / visibleRows), page - (int) Math.signum(vertical)));
        rebuild(); return true;
    }

    @Override public void removed() {
        // When leaving for the blueprints screen, only transient state is dropped, so the camera,
        // menu and preview target's session remain for the return.
        stopMouseAction(); marquee.cancel(); camera.clear(); overlay.close(); gizmo.release(); setWorldPreview(null); if (openingBlueprints) { super.removed(); return; } camera.stop();
        if (minecraft.player != null) { menu.removed(minecraft.player);
            // The close packet is sent only if the player still holds this menu, and the player's
            // menu goes back to the inventory, so the close is not sent twice.
            if (minecraft.player.containerMenu == menu) { minecraft.player.connection.send(new ServerboundContainerClosePacket(menu.containerId)); minecraft.player.containerMenu = minecraft.player.inventoryMenu; } }
        super.removed();
    }
    @Override public void onClose() {
        // Closing the container goes through the player so the server is told; removed() then
        // finishes the client-side teardown.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer();
        else super.onClose();
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        if (faceSavePrompt.keyPressed(key, scan, mods)) return true;
        // Escape closes the popup before the screen, and works even while waiting.
        if (key == GLFW.GLFW_KEY_ESCAPE) { if (popupOpen) closePopup(); else onClose(); return true; }
        if (waiting) return true;
        if (cameraMouse.active() && camera.key(key, scan, true)) return true;
        // Control-Z is checked before the drag and text-box tests, so undo works while a
        // coordinate box has focus, though undo itself does nothing mid-request or in conflict.
        if (((mods & GLFW.GLFW_MOD_CONTROL) != 0 || hasControlDown()) && key == GLFW.GLFW_KEY_Z) { undo(); return true; } if (gizmo.dragging()) return true;
        // A focused edit box that does not handle the key still stops the shortcuts below, so
        // typing digits does not switch modes.
        if (getFocused() instanceof EditBox box && box.keyPressed(key, scan, mods)) return true; if (getFocused() instanceof EditBox) return false;
        // Keys 1 to 3 map to modes 0 to 2.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_3) { selectionMode(key - GLFW.GLFW_KEY_1); return true; }
        if (key == GLFW.GLFW_KEY_F) { createFace(); return true; }
        // Delete acts on the current mode: edges, faces, or the selected vertices by id.
        if (key == GLFW.GLFW_KEY_DELETE) { if (selectionMode == 1) deleteConnection(); else if (selectionMode == 2) deleteFaces(); else deleteVertices(selectedIds()); return true; }
        if (((mods & GLFW.GLFW_MOD_CONTROL) != 0) || hasControlDown()) {
            // Select all follows the mode: every topology edge with their ends, every face with
            // all vertices, or all vertices.
            if (key == GLFW.GLFW_KEY_A) { selectedConnection = null; selectedConnections.clear(); selectedFaces.clear(); if (selectionMode == 1) { selectedConnections.addAll(topology().edges); edgeVertices(); } else if (selectionMode == 2) { var top = topology(); for (int i = 0; i < top.faces.size(); i++) selectedFaces.add(i); gizmo.replaceSelection(IntStream.range(0, rows.size()).boxed().toList()); } else gizmo.replaceSelection(IntStream.range(0, rows.size()).boxed().toList()); rebuild(); return true; }
            if (key == GLFW.GLFW_KEY_C) { copySelectedVertices(); return true; }
            if (key == GLFW.GLFW_KEY_V) { pasteVertices(); return true; }
        }
        if (worldMode && camera.key(key, scan, true)) return true;
        return super.keyPressed(key, scan, mods);
    }
    /**
     * Key releases always reach the camera first so held movement keys are let go even after focus
     * changes.
     */
    @Override public boolean keyReleased(int key, int scan, int mods) { boolean handled = camera.key(key, scan, false); return handled || super.keyReleased(key, scan, mods); }
    /**
     * Typed characters are swallowed while the prompt is open, a request is pending or a drag
     * runs, so edit boxes cannot change rows mid-gesture.
     */
    @Override public boolean charTyped(char character, int modifiers) { return faceSavePrompt.active() || waiting || gizmo.dragging() || super.charTyped(character, modifiers); }
}
