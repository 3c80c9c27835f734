/*
 * Runs a client-side editor for the armor mesh of a poly block. It keeps an editable copy of the
 * mesh, draws it over the world through an ArmorEditorView camera, and turns mouse and key input
 * into vertex, edge and face selections and edits. Each edit first pushes the previous mesh, mode
 * and selection onto a bounded undo stack, then changed() rebuilds topology, refreshes the panel
 * and updates a preview set on the block's armor damage. tick() loads the mesh from the menu
 * snapshot, and reads back the server's reply after apply sends a payload. Editing locks while a
 * reply is pending or after the block's revision diverges from the menu's.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.client.ClientVisualConfig;
import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.content.armor.ArmorDamage;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.ArmorMeshMenu;
import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.client.ArmorEditorView;
import com.ralnevan.stabilizedturret.copypoly.client.EditorMouseCapture;
import com.ralnevan.stabilizedturret.copypoly.client.FaceSavePrompt;
import com.ralnevan.stabilizedturret.copypoly.client.PolyWorldEditor;
import com.ralnevan.stabilizedturret.copypoly.geometry.MeshOpenings;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.VertexEditing;
import com.ralnevan.stabilizedturret.network.ApplyArmorMeshPayload;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ArmorMeshScreen extends Screen implements MenuAccess<ArmorMeshMenu>, PolyWorldEditor.CameraView {

    private final ArmorMeshMenu menu;
    final ArmorEditorView view;
    /**
     * Null until tick() copies the menu snapshot, and editable() is false while it is null. Edits
     * assign the mesh returned by an operation here, and State records keep the earlier references
     * for undo.
     */
    private EditableArmorMesh document;
    private final FaceSavePrompt faceSavePrompt = new FaceSavePrompt();
    /**
     * Issues shown after the user declines to save an invalid surface. They are cleared by any
     * later change, by saving, or in tick() once abnormalUntil passes, which is five seconds after
     * they were set.
     */
    private MeshOpenings.Issues abnormalFaces;
    private long abnormalUntil;
    /**
     * Derived from document in updateTopology(). Edge picking, select-all and Tab cycling all
     * index into this list.
     */
    private List<EditableArmorMesh.Edge> displayEdges = List.of();
    private Set<EditableArmorMesh.Edge> guideEdges = Set.of();
    /**
     * Indices of vertices used by at least one triangle. render() passes whether a vertex is
     * absent from this set to overlayPoint.
     */
    private Set<Integer> activeVertices = Set.of();
    /**
     * Selected vertex indices in insertion order, so getLast() is the most recent pick. In edge
     * and face mode elementVertices() refills it from the selected edges or faces, so center(),
     * the coordinate fields and dragging work the same in every mode.
     */
    private final LinkedHashSet<Integer> selection = new LinkedHashSet<>();
    private final LinkedHashSet<EditableArmorMesh.Edge> selectedEdges = new LinkedHashSet<>();
    private final LinkedHashSet<Integer> selectedFaces = new LinkedHashSet<>();
    private ArmorEditorSelection.Mode mode = ArmorEditorSelection.Mode.VERTEX;
    /**
     * Picking helper rebuilt from document in updateTopology(). It stays null until the first mesh
     * arrives, and the picking and marquee paths only run once editable() is true.
     */
    private ArmorEditorSelection topology;
    /**
     * Snapshot for undo and redo. The selections are copied in state(), so later selection changes
     * do not alter stored history.
     */
    private record State(
            EditableArmorMesh mesh,
            ArmorEditorSelection.Mode mode,
            List<Integer> vertices,
            Set<EditableArmorMesh.Edge> edges,
            Set<Integer> faces
    ) {
    }

    /**
     * Capped at 64 entries by remember(). The oldest entry is dropped from the tail.
     */
    private final Deque<State> undo = new ArrayDeque<>();
    private final Deque<State> redo = new ArrayDeque<>();
    /**
     * X, Y and Z fields showing the selection center in pixels, which are 1/16 of the mesh's unit
     * range.
     */
    private final EditBox[] coordinates = new EditBox[3];
    private PolyBlockEntity target;
    private Component status = tr("loading");
    private Button apply;
    private Button multiEditButton;
    private Button simplifyButton;
    private Button blueprints;
    private int panelWidth;
    private int panelHeight;
    private int statusY;
    /**
     * Index of the gizmo axis being dragged (0 to 2), or -1 when no axis drag is in progress.
     * tick() also blocks camera movement while it is set.
     */
    private int dragAxis = -1;
    private boolean coordinateRowsVisible;
    private boolean xray = ClientVisualConfig.armorEditorXray();
    private Button splitButton;
    private Button createFaceButton;
    private boolean waiting;
    private boolean conflict;
    /**
     * Set while updateFields() writes the boxes, so their responders ignore text the code itself
     * put there.
     */
    private boolean updating;
    /**
     * True after the first accepted typed coordinate has recorded an undo entry. Later keystrokes
     * then share that entry until rebuild() or a canvas click starts a new session.
     */
    private boolean coordinateSession;
    private boolean looking;
    private boolean panning;
    private boolean marquee;
    /**
     * Owns the mouse while the right or middle button rotates or pans the camera. Most input
     * handlers return early while it is active.
     */
    private final EditorMouseCapture cameraMouse = new EditorMouseCapture();
    /**
     * Last cursor position, kept so tick() can tell whether the pointer is over the canvas.
     */
    private double pointerX;
    private double pointerY;
    private double startX;
    private double startY;
    /**
     * Axis parameter at the start of a gizmo drag. dragStart is the mesh at that moment, and
     * dragDelta is the last clamped offset applied to it.
     */
    private double startParameter;
    private Vec3 dragOrigin;
    private Vec3 dragDelta;
    private EditableArmorMesh dragStart;
    /**
     * Vertex pressed in vertex mode, or -1. It becomes the start of a new edge if the press turns
     * into a link drag.
     */
    private int linkSource = -1;
    private double linkX;
    private double linkY;
    private boolean linkDragging;
    /**
     * Whether Ctrl was held at the press. Ctrl makes a click add to or toggle within the
     * selection, and makes a drag from a vertex draw a marquee instead of a link.
     */
    private boolean linkControl;
    private EditableArmorMesh.Edge pressedEdge;
    private int pressedFace = -1;
    /**
     * A left press in the canvas that has not yet been resolved into a click, a marquee or a link
     * drag.
     */
    private boolean pendingClick;
    /**
     * Set only while setScreen swaps to the blueprint library, so removed() keeps the preview,
     * camera and container open.
     */
    private boolean openingBlueprints;
    private static final int[] COLORS = {-38808, -7215508, -10114305};

    public ArmorMeshScreen(ArmorMeshMenu menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        view = new ArmorEditorView(menu.pos);
    }

    /**
     * Prefixes every screen key, so tr("saving") looks up
     * "screen.create_fire_control.armor.saving".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.create_fire_control.armor." + key, args);
    }

    @Override
    public ArmorMeshMenu getMenu() {
        return menu;
    }

    @Override
    public Entity editorCamera() {
        return view.cameraEntity();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Runs on the first open and again whenever the screen is resized or shown again. The
        // panel is at most 176 wide and shrinks to leave 8 pixels on each side in narrow windows.
        panelWidth = Math.min(176, width - 16);
        // May be null if the block entity is not loaded yet. tick() retries and rebuilds once it
        // appears.
        target = minecraft.level.getBlockEntity(menu.pos) instanceof PolyBlockEntity be ? be : null;
        updatePreview();
        cancelGesture();
        // Returning from the blueprint screen calls init() again. This check keeps an already
        // running camera view from being restarted.
        if (!view.active()) {
            view.start();
        }
        rebuild();
    }

    /**
     * All panel buttons are 18 high. Only the "apply" key passes true as the final style argument.
     */
    private Button button(String key, int x, int y, int w, Runnable action) {
        return addRenderableWidget(StabilizerControllerScreen.createBrassButton(
                tr(key), b -> action.run(), x, y, w, 18, key.equals("apply")));
    }

    private boolean editable() {
        return document != null && !waiting && !conflict;
    }

    /**
     * Discards and recreates every widget. Layout depends on the mode, the xray flag and whether
     * coordinate rows are shown, so any change to these calls this method. It also ends the
     * current coordinate typing session.
     */
    private void rebuild() {
        clearWidgets();
        setFocused(null);
        coordinateSession = false;
        var blueprintLabel = Component.translatable("screen.create_fire_control.polyhedron.blueprints");
        int blueprintWidth = Math.max(30, font.width(blueprintLabel) + 10);
        blueprints = addRenderableWidget(StabilizerControllerScreen.createBrassButton(
                blueprintLabel, b -> openBlueprints(), panelWidth - blueprintWidth, 15, blueprintWidth,
                18, false));
        // With the full panel width of 176, column is 78 and third is 50, so two or three buttons
        // fill a row with 4-pixel gaps.
        int column = (panelWidth - 20) / 2;
        int third = (panelWidth - 24) / 3;
        for (var value : ArmorEditorSelection.Mode.values()) {
            var select = button("mode_" + value.name().toLowerCase(Locale.ROOT),
                    16 + value.ordinal() * (third + 4), 38, third, () -> selectionMode(value));
            // The button for the current mode is disabled. Its tooltip names key 1, 2 or 3, which
            // matches the number-key handling in keyPressed.
            select.active = value != mode;
            select.setTooltip(Tooltip.create(tr("mode_help", value.ordinal() + 1)));
        }
        button(xray ? "xray_on" : "xray_off", 16, 59, column, () -> {
            xray = !xray;
            ClientVisualConfig.armorEditorXray(xray);
            rebuild();
        }).setTooltip(Tooltip.create(tr("xray_help")));
        button("reset_view", 20 + column, 59, column, view::reset);
        // updateFields() compares this value against the selection again and calls rebuild() when
        // it flips.
        coordinateRowsVisible = !selection.isEmpty();
        int fieldWidth = (panelWidth - 24) / 3;
        for (int axis = 0; axis < 3; axis++) {
            int a = axis;
            var box = new EditBox(font, 16 + axis * (fieldWidth + 4), 106, fieldWidth, 18,
                    Component.literal("XYZ".substring(axis, axis + 1)));
            ArmorEditorTheme.field(box);
            box.visible = coordinateRowsVisible;
            box.setMaxLength(6);
            coordinates[axis] = addRenderableWidget(box);
            // Input is in pixels and must lie between 0 and 16 with at most three decimals. For
            // example, "8" becomes 0.5, "17" is silently ignored, and "1.2345" is ignored because
            // 1234.5 is not a whole number. Non-numeric text throws NumberFormatException, which
            // is an IllegalArgumentException, and sets the range error.
            box.setResponder(text -> {
                if (updating || !editable() || selection.isEmpty()) return;
                try {
                    double pixel = Double.parseDouble(text);
                    double n = pixel / 16.0;
                    if (!Double.isFinite(n) || n < 0.0 || n > 1.0 || Math.abs(pixel * 1000.0 - Math.rint(pixel * 1000.0)) > 1.0E-7) return;
                    if (!coordinateSession) {
                        remember();
                        coordinateSession = true;
                    }
                    // Moves the whole selection so its center lands on the typed value. For
                    // example, with the center at x 0.25 and "8" typed, the delta is 0.25 on X,
                    // then bounded() clamps it so no vertex leaves the unit range.
                    Vec3 delta = axis(a).scale(n - component(center(), a));
                    document = document.move(selection, bounded(document, selection, delta), true);
                    // Passes false so updateFields() does not rewrite the box with reformatted
                    // text while the user is typing in it.
                    changed(false);
                } catch (IllegalArgumentException invalid) {
                    status = tr("error.range");
                }
            });
        }
        int spacing = 21;
        // Button rows start lower when the coordinate rows are shown and then step down by 21
        // pixels.
        int y = coordinateRowsVisible ? 129 : 96;
        int w = column;
        splitButton = button("split", 16, y, w, this::split);
        button("select_all_elements", 20 + w, y, w, this::selectAll);
        y += spacing;
        createFaceButton = button("create_face", 16, y, w, this::createFace);
        button("delete_faces", 20 + w, y, w, this::deleteFaces);
        y += spacing;
        button("undo", 16, y, w, () -> history(false));
        button("redo", 20 + w, y, w, () -> history(true));
        y += spacing;
        int tw = (panelWidth - 24) / 3;
        for (int i = 0; i < 3; i++) {
            int a = i;
            // Holding Shift when one of these buttons is clicked turns the mirror into a
            // quarter-turn rotation about the same axis.
            button("mirror_" + "xyz".charAt(i), 16 + i * (tw + 4), y, tw, () -> transform(a, hasShiftDown()));
        }
        y += spacing;
        button("reset_mesh", 16, y, tw, this::resetMesh);
        button("copy", 20 + tw, y, tw, this::copy);
        button("paste", 24 + 2 * tw, y, tw, this::paste);
        int footer = y + 23;
        multiEditButton = button("multi_edit", 16, footer, w, this::openMultiEdit);
        simplifyButton = button("simplify_vertices", 20 + w, footer, w, this::simplifyVertices);
        simplifyButton.setTooltip(Tooltip.create(tr("simplify_vertices_help")));
        footer += spacing;
        // The status line sits below the last button row. panelHeight, which canvas() also uses,
        // ends just under it.
        statusY = footer + 23;
        panelHeight = statusY + 22 - 8;
        apply = button("apply", 16, footer, w, this::apply);
        button("cancel", 20 + w, footer, w, this::onClose);
        updateFields();
    }

    private static Vec3 axis(int a) {
        return a == 0 ? new Vec3(1, 0, 0) : a == 1 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
    }

    private static double component(Vec3 p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    /**
     * Average of the selected vertices, or the zero vector when nothing is selected. It reads
     * document, so it needs a loaded mesh whenever the selection is non-empty.
     */
    private Vec3 center() {
        Vec3 sum = Vec3.ZERO;
        for (int i : selection) sum = sum.add(document.vertices().get(i));
        return selection.isEmpty() ? sum : sum.scale(1.0 / selection.size());
    }

    private void updateFields() {
        // rebuild() ends by calling this method again with the rows already matching the
        // selection, so the check cannot loop.
        if (coordinateRowsVisible != !selection.isEmpty()) {
            rebuild();
            return;
        }
        updating = true;
        var c = document == null ? Vec3.ZERO : center();
        for (int a = 0; a < 3; a++) {
            coordinates[a].setEditable(editable() && !selection.isEmpty());
            coordinates[a].setValue(selection.isEmpty() ? "" : VertexEditing.format(16.0 * component(c, a)));
        }
        updating = false;
        if (apply != null) apply.active = editable();
        updateMenuButtons();
        // Split needs exactly one edge in edge mode or exactly two vertices in vertex mode,
        // matching the two cases split() accepts.
        if (splitButton != null) splitButton.active = editable() && (
                (mode == ArmorEditorSelection.Mode.EDGE && selectedEdges.size() == 1)
                        || (mode == ArmorEditorSelection.Mode.VERTEX && selection.size() == 2));
        if (createFaceButton != null) createFaceButton.active = editable()
                && mode == ArmorEditorSelection.Mode.VERTEX && selection.size() >= 3;
    }

    private State state() {
        return new State(document, mode, List.copyOf(selection), Set.copyOf(selectedEdges), Set.copyOf(selectedFaces));
    }

    /**
     * Must be called before document is replaced. Any new edit clears the redo branch.
     */
    private void remember() {
        undo.push(state());
        while (undo.size() > 64) undo.removeLast();
        redo.clear();
    }

    private void clearSelection() {
        selection.clear();
        selectedEdges.clear();
        selectedFaces.clear();
    }


    /**
     * Clears the selection because vertex, edge and face indices mean different things. rebuild()
     * then re-enables the other mode buttons.
     */
    private void selectionMode(ArmorEditorSelection.Mode value) {
        mode = value;
        clearSelection();
        cancelGesture();
        updateFields();
        rebuild();
    }

    /**
     * In vertex mode the selection is the primary state, so it is left alone. In the other modes
     * it becomes the corner indices of the selected edges or faces.
     */
    private void elementVertices() {
        if (mode == ArmorEditorSelection.Mode.VERTEX) return;
        selection.clear();
        if (mode == ArmorEditorSelection.Mode.EDGE) {
            for (var edge : selectedEdges) {
                selection.add(edge.a());
                selection.add(edge.b());
            }
        } else if (document != null) {
            for (int i : selectedFaces) for (int id : document.triangles().get(i).indices()) selection.add(id);
        }
    }

    private void selectAll() {
        if (document == null) return;
        clearSelection();
        switch (mode) {
            case VERTEX -> { for (int i = 0; i < document.vertices().size(); i++) selection.add(i); }
            case EDGE -> selectedEdges.addAll(displayEdges);
            case FACE -> { for (int i = 0; i < document.triangles().size(); i++) selectedFaces.add(i); }
        }
        elementVertices();
        updateFields();
    }

    /**
     * Any change invalidates the shown face issues. Passing false skips the field refresh and only
     * updates the menu buttons.
     */
    private void changed(boolean fields) {
        abnormalFaces = null;
        status = tr("unsaved");
        updateTopology();
        if (fields) updateFields(); else updateMenuButtons();
        updatePreview();
    }

    /**
     * Does nothing unless the block entity implements PolyArmorAccess. With no mesh loaded or
     * after a conflict, the preview falls back to the block's own mesh without holes, so edits are
     * no longer shown on the block.
     */
    private void updatePreview() {
        if (target instanceof PolyArmorAccess access) {
            var damage = access.fireControl$armorDamage();
            damage.setClientPreview(document == null || conflict
                    ? damage.meshWithoutHoles(target.poly()) : document.mesh());
            refresh();
        }
    }

    /**
     * Needs a non-null document. Callers run it after each mesh change so that picking, edge
     * drawing and inactive-vertex marking match the current mesh.
     */
    private void updateTopology() {
        topology = new ArmorEditorSelection(document);
        displayEdges = topology.edges();
        guideEdges = Set.copyOf(document.guides());
        var active = new HashSet<Integer>();
        for (var triangle : document.triangles()) {
            active.add(triangle.a());
            active.add(triangle.b());
            active.add(triangle.c());
        }
        activeVertices = active;
    }

    /**
     * Requests a model data update and a block update for the menu position, so the preview
     * becomes visible in the world.
     */
    private void refresh() {
        if (target == null || target.getLevel() == null) return;
        target.requestModelDataUpdate();
        target.getLevel().sendBlockUpdated(menu.pos, target.getBlockState(), target.getBlockState(), 3);
    }

    private void clearPreview() {
        if (target instanceof PolyArmorAccess access) {
            access.fireControl$armorDamage().setClientPreview(null);
            refresh();
        }
    }

    /**
     * Pushes the current state onto the opposite stack before popping. For example, with undo
     * holding A and the screen showing B, undo shows A and leaves B on the redo stack.
     */
    private void history(boolean forward) {
        if (!editable()) return;
        var from = forward ? redo : undo;
        if (from.isEmpty()) return;
        (forward ? undo : redo).push(state());
        var saved = from.pop();
        document = saved.mesh();
        mode = saved.mode();
        clearSelection();
        selection.addAll(saved.vertices());
        selectedEdges.addAll(saved.edges());
        selectedFaces.addAll(saved.faces());
        cancelGesture();
        changed(true);
        rebuild();
    }

    private void split() {
        if (!editable()) return;
        var ids = selection.stream().toList();
        // Accepts a single selected edge in edge mode, or the edge between exactly two selected
        // vertices in vertex mode. Either way it must be an edge of the current topology.
        var edge = mode == ArmorEditorSelection.Mode.EDGE && selectedEdges.size() == 1
                ? selectedEdges.getFirst()
                : mode == ArmorEditorSelection.Mode.VERTEX && ids.size() == 2
                ? new EditableArmorMesh.Edge(ids.get(0), ids.get(1)) : null;
        if (edge == null || !displayEdges.contains(edge)) {
            status = tr("error.edge");
            return;
        }
        // The split runs before remember(), so a rejected split leaves no undo entry. The
        // exception message becomes part of the error key.
        try {
            var next = document.split(edge);
            remember();
            document = next;
            clearSelection();
            mode = ArmorEditorSelection.Mode.VERTEX;
            // Switches to vertex mode and selects the highest vertex index of the split mesh.
            selection.add(document.vertices().size() - 1);
            changed(true);
            rebuild();
        } catch (IllegalArgumentException ex) {
            status = tr("error." + ex.getMessage());
        }
    }

    private void createFace() {
        if (!editable() || mode != ArmorEditorSelection.Mode.VERTEX || selection.size() < 3) return;
        var ids = selection.stream().toList();
        var faces = new ArrayList<>(document.triangles());
        // Builds a fan from the first selected vertex in selection order. Selecting a, b, c, d
        // adds the triangles (a,b,c) and (a,c,d) to the existing ones.
        for (int i = 1; i + 1 < ids.size(); i++) {
            faces.add(new EditableArmorMesh.Triangle(ids.getFirst(), ids.get(i), ids.get(i + 1)));
        }
        try {
            var next = document.withTriangles(faces);
            remember();
            document = next;
            changed(true);
        } catch (IllegalArgumentException ex) {
            status = tr("error." + ex.getMessage());
        }
    }

    private void deleteFaces() {
        if (!editable()) return;
        var faces = new ArrayList<EditableArmorMesh.Triangle>();
        for (int i = 0; i < document.triangles().size(); i++) {
            var t = document.triangles().get(i);
            // In face mode the selected triangle indices are removed. Otherwise, including edge
            // mode where the selection holds derived corners, a triangle goes only when all three
            // of its corners are selected.
            boolean remove = mode == ArmorEditorSelection.Mode.FACE
                    ? selectedFaces.contains(i)
                    : selection.contains(t.a()) && selection.contains(t.b()) && selection.contains(t.c());
            if (!remove) faces.add(t);
        }
        // Returns without an undo entry when no triangle matched.
        if (faces.size() == document.triangles().size()) return;
        remember();
        document = document.withTriangles(faces);
        clearSelection();
        changed(true);
    }

    private void deleteSelected() {
        // In edge and face mode the vertex selection is derived, so an empty one means nothing is
        // selected at all.
        if (!editable() || selection.isEmpty()) return;
        if (mode == ArmorEditorSelection.Mode.FACE) {
            deleteFaces();
            return;
        }
        if (mode == ArmorEditorSelection.Mode.EDGE) {
            // Selected guide edges are only dropped from the guide list. Other selected edges
            // count as structural, and every triangle with one of them as a side is removed, while
            // all vertices stay.
            var guides = document.guides().stream().filter(e -> !selectedEdges.contains(e)).toList();
            var structural = new HashSet<>(selectedEdges);
            structural.removeAll(document.guides());
            var faces = document.triangles().stream()
                    .filter(t -> !structural.contains(new EditableArmorMesh.Edge(t.a(), t.b()))
                            && !structural.contains(new EditableArmorMesh.Edge(t.b(), t.c()))
                            && !structural.contains(new EditableArmorMesh.Edge(t.c(), t.a())))
                    .toList();
            remember();
            document = new EditableArmorMesh(document.vertices(), faces, document.kinds(), guides);
        } else {
            // Compacts the vertex list. For example, deleting vertex 1 of four gives the map
            // [0,-1,1,2], so triangle (0,2,3) becomes (0,1,2) and any triangle or guide touching
            // vertex 1 is dropped.
            var indices = new int[document.vertices().size()];
            Arrays.fill(indices, -1);
            var points = new ArrayList<Vec3>();
            var kinds = new ArrayList<Integer>();
            for (int i = 0; i < indices.length; i++) if (!selection.contains(i)) {
                indices[i] = points.size();
                points.add(document.vertices().get(i));
                kinds.add(document.kinds().get(i));
            }
            var faces = document.triangles().stream()
                    .filter(t -> Arrays.stream(t.indices()).allMatch(i -> indices[i] >= 0))
                    .map(t -> new EditableArmorMesh.Triangle(indices[t.a()], indices[t.b()], indices[t.c()]))
                    .toList();
            var guides = document.guides().stream()
                    .filter(e -> indices[e.a()] >= 0 && indices[e.b()] >= 0)
                    .map(e -> new EditableArmorMesh.Edge(indices[e.a()], indices[e.b()])).toList();
            remember();
            document = new EditableArmorMesh(points, faces, kinds, guides);
        }
        clearSelection();
        changed(true);
    }

    private void transform(int a, boolean rotate) {
        if (!editable()) return;
        remember();
        // Works in unit coordinates. A mirror maps n to 1 - n on axis a, so x 0.25 becomes 0.75.
        document = document.transform(p -> {
            double[] n = {p.x, p.y, p.z};
            if (rotate) {
                // Rotation about axis a turns the other two axes by a quarter. For Y (a=1), b is Z
                // and c is X, so the point (x 0.25, z 0) becomes (x 0, z 0.75).
                int b = (a + 1) % 3;
                int c = (a + 2) % 3;
                double t = n[b];
                n[b] = 1.0 - n[c];
                n[c] = t;
            } else {
                n[a] = 1.0 - n[a];
            }
            return new Vec3(n[0], n[1], n[2]);
        }, !rotate);
        changed(true);
    }

    private void simplifyVertices() {
        if (!editable()) return;
        try {
            var simplified = document.simplifyVertices();
            // Counts removed vertices for the status message. When nothing was removed, no undo
            // entry is recorded.
            int removed = document.vertices().size() - simplified.vertices().size();
            if (removed == 0) {
                status = tr("nothing_to_simplify");
                return;
            }
            remember();
            document = simplified;
            clearSelection();
            changed(true);
            status = tr("vertices_simplified", removed);
        } catch (IllegalArgumentException ex) {
            status = tr("error." + ex.getMessage());
        }
    }

    private void resetMesh() {
        if (!editable()) return;
        remember();
        document = EditableArmorMesh.from(ArmorMesh.of(Polyhedron.CUBE));
        clearSelection();
        changed(true);
    }

    private void copy() {
        if (document == null) return;
        // The prefix marks the clipboard text, and paste() requires it before parsing.
        minecraft.keyboardHandler.setClipboard("fire_control_armor_mesh:" + document.save());
        status = tr("copied");
    }

    private void paste() {
        if (!editable()) return;
        var text = minecraft.keyboardHandler.getClipboard();
        var prefix = "fire_control_armor_mesh:";
        try {
            // Rejects text without the prefix or longer than two million characters before
            // parsing. Parse and load failures all report the same clipboard error and leave the
            // mesh and history untouched.
            if (!text.startsWith(prefix) || text.length() > 2_000_000) throw new IllegalArgumentException("clipboard");
            var next = EditableArmorMesh.load(TagParser.parseTag(text.substring(prefix.length())));
            remember();
            document = next;
            clearSelection();
            changed(true);
        } catch (CommandSyntaxException | IllegalArgumentException invalid) {
            status = tr("error.clipboard");
        }
    }

    private void openBlueprints() {
        if (!editable()) return;
        // The library calls importBlueprint when a mesh is chosen.
        var library = ArmorBlueprintScreen.forMesh(this, document, this::importBlueprint);
        openingBlueprints = true;
        // Minecraft calls removed() on this screen during setScreen, and the flag makes that call
        // skip teardown. If something other than this screen or the library ends up shown,
        // teardown runs here once the flag is cleared.
        try {
            minecraft.setScreen(library);
        } finally {
            openingBlueprints = false;
            if (minecraft.screen != this && minecraft.screen != library) removed();
        }
    }

    private void importBlueprint(EditableArmorMesh mesh) {
        // Checked again because the save state or conflict state may have changed while the
        // library was open.
        if (!editable()) return;
        remember();
        document = mesh;
        clearSelection();
        changed(true);
        status = Component.translatable("screen.create_fire_control.polyhedron.blueprint_loaded");
    }

    private void apply() {
        if (!editable()) return;
        var repaired = document.repairForApply();
        // The identity check detects whether repairForApply produced a new mesh. Only then does
        // the repaired mesh replace the document with its own undo entry and a cleared selection.
        if (repaired != document) {
            remember();
            document = repaired;
            clearSelection();
            changed(true);
        }
        try {
            document.validate();
            saveSurface(false);
        } catch (IllegalArgumentException ex) {
            // When validation throws, gestures and camera input stop before the prompt opens.
            // Confirming saves with the confirmed flag, while declining highlights the face issues
            // for five seconds.
            cancelGesture();
            view.clear();
            faceSavePrompt.open(confirmed -> {
                if (confirmed) saveSurface(true);
                else {
                    abnormalFaces = document.faceIssues();
                    abnormalUntil = Util.getMillis() + 5_000L;
                }
            });
        }
    }

    private void saveSurface(boolean confirmed) {
        if (!editable()) return;
        // Editing stays locked until tick() reads the reply from the menu. The payload carries the
        // menu's revision together with the mesh and whether the user accepted a face warning.
        waiting = true;
        status = tr("saving");
        apply.active = false;
        abnormalFaces = null;
        PacketDistributor.sendToServer(new ApplyArmorMeshPayload(menu.containerId, menu.pos, menu.revision,
                document, confirmed));
    }

    private boolean hasPendingEdits() {
        // Unsaved means the mesh differs from the snapshot the menu currently holds.
        return document != null && !document.equals(menu.snapshot());
    }

    private void updateMenuButtons() {
        if (blueprints != null) blueprints.active = editable();
        if (simplifyButton != null) simplifyButton.active = editable();
        if (multiEditButton != null) {
            // Multi-edit is offered only with no unsaved differences. Its tooltip switches to
            // explain why when it is disabled.
            multiEditButton.active = editable() && !hasPendingEdits();
            multiEditButton.setTooltip(Tooltip.create(Component.translatable(multiEditButton.active
                    ? "screen.create_fire_control.polyhedron.multi_help"
                    : "screen.create_fire_control.polyhedron.multi_pending")));
        }
    }

    private void openMultiEdit() {
        if (!editable() || hasPendingEdits() || minecraft.gameMode == null) return;
        // Sends inventory button id 1 for this container and locks editing. No local state is
        // cleared here.
        waiting = true;
        status = Component.translatable("screen.create_fire_control.polyhedron.multi_loading");
        updateFields();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
    }

    @Override
    public void tick() {
        super.tick();
        // Closes when the player's open container is no longer this menu, the menu is no longer
        // valid, or the camera view has stopped.
        if (minecraft.player == null || minecraft.player.containerMenu != menu
                || !menu.stillValid(minecraft.player) || !view.active()) {
            onClose();
            return;
        }
        var result = menu.takeResult();
        if (result != null) {
            waiting = false;
            // An empty reply ends the save and closes the screen. Any other reply is turned into
            // an error key, and editing resumes because waiting is already false.
            if (result.isEmpty()) {
                onClose();
                return;
            }
            status = tr("error." + result);
            updateFields();
        }
        if (target == null && minecraft.level.getBlockEntity(menu.pos) instanceof PolyBlockEntity be) {
            target = be;
            updatePreview();
            rebuild();
        }
        // The first snapshot the menu receives becomes the editable mesh. Later snapshots do not
        // replace it.
        if (document == null && menu.snapshot() != null) {
            document = menu.snapshot();
            updateTopology();
            updatePreview();
            status = tr("ready");
            updateFields();
        }
        // A block revision that differs from the one the menu was opened with locks editing. It
        // also cancels any axis drag and reverts the preview to the block's own mesh.
        if (!waiting && target != null && target.revision() != menu.revision && !conflict) {
            conflict = true;
            dragAxis = -1;
            status = tr("error.changed");
            updatePreview();
            updateFields();
        }
        if (!minecraft.isWindowActive()) {
            cancelGesture();
            view.clear();
        }
        if (abnormalFaces != null && Util.getMillis() >= abnormalUntil) abnormalFaces = null;
        // The camera moves only when no prompt, pending save, focused text box, axis drag, pending
        // click or marquee is active. The pointer must also be over the canvas unless the camera
        // owns the mouse.
        view.tick(!faceSavePrompt.active() && !waiting && !(getFocused() instanceof EditBox)
                && dragAxis < 0 && !pendingClick && !marquee
                && (cameraMouse.active() || canvas(pointerX, pointerY)));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // While the camera owns the mouse, widgets get -1 coordinates so nothing shows hover;
        // otherwise the pointer position is recorded.
        if (cameraMouse.active()) {
            mx = -1;
            my = -1;
        } else {
            pointerX = mx;
            pointerY = my;
        }
        if (document != null && !conflict) {
            // Every vertex is projected once, and the triangles, edges and points below index into
            // this list.
            var points = document.vertices().stream().map(view::project).toList();
            view.occludeMesh(g, document.triangles().stream()
                    .map(t -> new Vec3[]{points.get(t.a()), points.get(t.b()), points.get(t.c())}).toList());
            if (view.beginOverlay(g, false)) {
                for (int id : selectedFaces) {
                    var t = document.triangles().get(id);
                    view.overlayFace(g, points.get(t.a()), points.get(t.b()), points.get(t.c()), 2002108415);
                }
                g.flush();
            }
            if (view.beginOverlay(g, xray)) {
                for (var edge : displayEdges) {
                    boolean selected = mode == ArmorEditorSelection.Mode.EDGE ? selectedEdges.contains(edge)
                            : selection.contains(edge.a()) && selection.contains(edge.b());
                    // Edges are drawn in one color when selected, another when they are guides or
                    // join two vertices whose kind is above zero, and a third otherwise. In vertex
                    // mode an edge counts as selected when both ends are selected.
                    boolean custom = guideEdges.contains(edge) || document.kinds().get(edge.a()) > 0 && document.kinds().get(edge.b()) > 0;
                    view.overlayLine(g, points.get(edge.a()), points.get(edge.b()), selected ? -9077 : custom ? -3172609 : -5974845, selected);
                }
                if (mode == ArmorEditorSelection.Mode.VERTEX) for (int i = 0; i < points.size(); i++) {
                    view.overlayPoint(g, points.get(i), document.kinds().get(i) > 0 ? -3172609 : -9077,
                            selection.contains(i), !selection.isEmpty() && selection.getLast() == i, !activeVertices.contains(i));
                }
                g.flush();
            }
            if (linkDragging && linkSource >= 0) {
                ArmorEditorView.line(g, points.get(linkSource), new Vec3(mx, my, 0), -3172609, true);
            }
            // The axis gizmo is hidden while a click is unresolved or a marquee is being drawn.
            if (!selection.isEmpty() && !pendingClick && !marquee) view.drawAxes(g, center(), dragAxis);
            if (abnormalFaces != null && view.beginOverlay(g, true)) {
                // Issue points are in pixels and are divided by 16 before projection.
                var marks = abnormalFaces.points().stream().map(p -> view.project(new Vec3(
                        p.x() / 16.0, p.y() / 16.0, p.z() / 16.0))).toList();
                for (var face : abnormalFaces.faces()) {
                    view.overlayFace(g, marks.get(face.a()), marks.get(face.b()), marks.get(face.c()), -1996537021);
                }
                for (var edge : abnormalFaces.edges()) {
                    view.overlayLine(g, view.project(new Vec3(
                            edge.a().x() / 16.0, edge.a().y() / 16.0, edge.a().z() / 16.0)),
                            view.project(new Vec3(edge.b().x() / 16.0, edge.b().y() / 16.0, edge.b().z() / 16.0)),
                            -570473661, true);
                }
                g.flush();
            }
        }
        if (marquee) {
            // Min and max order the corners, so the marquee draws correctly whichever way the drag
            // goes.
            int x0 = (int) Math.min(startX, mx);
            int y0 = (int) Math.min(startY, my);
            int x1 = (int) Math.max(startX, mx);
            int y1 = (int) Math.max(startY, my);
            g.fill(x0, y0, x1, y1, 862637055);
            g.renderOutline(x0, y0, x1 - x0, y1 - y0, -7939585);
        }
        ArmorEditorTheme.panel(g, 8, 8, 8 + panelWidth, 8 + panelHeight);
        // Clips the title so it stays left of the blueprints button.
        g.enableScissor(16, 15, blueprints.getX() - 4, 33);
        g.drawString(font, title, 16, 23, -726059, false);
        g.disableScissor();
        // Edge and vertex modes show the raw count. Face mode counts patches through faceCount().
        int count = mode == ArmorEditorSelection.Mode.VERTEX ? selection.size()
                : mode == ArmorEditorSelection.Mode.EDGE ? selectedEdges.size() : faceCount();
        g.drawString(font, tr("selected_" + mode.name().toLowerCase(Locale.ROOT), count), 16, 82, -12765137, false);
        int[] labels = {-6996427, -12230088, -13279869};
        if (coordinateRowsVisible) for (int a = 0; a < 3; a++) {
            g.drawString(font, "XYZ".substring(a, a + 1), 16 + a * ((panelWidth - 24) / 3 + 4), 96, labels[a], false);
        }
        g.enableScissor(16, statusY, 8 + panelWidth - 8, statusY + 20);
        g.drawWordWrap(font, status, 16, statusY, panelWidth - 16, -12765137);
        g.disableScissor();
        int helpX = panelWidth + 24;
        int helpWidth = width - helpX - 16;
        // Help is shown only when more than 100 pixels remain right of the panel. Its box grows by
        // 10 pixels for each wrapped line.
        if (helpWidth > 100) {
            var help = tr("help");
            int lines = font.split(help, helpWidth).size();
            ArmorEditorTheme.inset(g, helpX - 6, height - 20 - lines * 10, width - 8, height - 8);
            g.drawWordWrap(font, help, helpX, height - 14 - lines * 10, helpWidth, -12765137);
        }
        super.render(g, faceSavePrompt.active() ? -1 : mx, faceSavePrompt.active() ? -1 : my, partial);
        if (cameraMouse.active()) clearTooltipForNextRenderPass();
        faceSavePrompt.render(g, mx, my, partial, width, height);
    }

    /**
     * Counts distinct patch sets by identity, so selecting every triangle of one patch counts as
     * one.
     */
    private int faceCount() {
        var patches = Collections.<Set<Integer>>newSetFromMap(new IdentityHashMap<>());
        if (topology != null) for (int i : selectedFaces) patches.add(topology.patch(i));
        return patches.size();
    }

    /**
     * The canvas is everything outside the panel rectangle from (8, 8) to (8 + panelWidth, 8 +
     * panelHeight).
     */
    private boolean canvas(double x, double y) {
        return !(x >= 8 && x < 8 + panelWidth && y >= 8 && y < 8 + panelHeight);
    }

    private int vertex(double x, double y) {
        // The pick radius is at least 6 and otherwise scales with the GUI pixel size. Hidden
        // vertices can only be picked with xray on.
        return topology.vertex(x, y, view::project,
                p -> xray || view.visible(p), Math.max(6.0, 15.0 * ArmorEditorView.pixel()));
    }

    private EditableArmorMesh.Edge edge(double x, double y) {
        return topology.edge(x, y, view::project, p -> xray || view.visible(p),
                Math.max(4.0, 9.0 * ArmorEditorView.pixel()));
    }

    /**
     * Casts a ray from the cursor and rejects a hit whose point is not visible. This check applies
     * even with xray on.
     */
    private int face(double x, double y) {
        var ray = view.ray(x, y);
        if (ray == null) return -1;
        var hit = topology.face(ray[0], ray[1]);
        return hit == null || !view.visible(view.project(hit.point())) ? -1 : hit.triangle();
    }

    /**
     * Ends every kind of gesture and releases the captured mouse. It is called on mode changes,
     * history steps, focus loss, release and teardown.
     */
    private void cancelGesture() {
        dragAxis = -1;
        linkDragging = false;
        pendingClick = false;
        marquee = false;
        panning = false;
        looking = false;
        linkSource = -1;
        pressedEdge = null;
        pressedFace = -1;
        cameraMouse.release();
    }

    @Override
    public void mouseMoved(double x, double y) {
        if (cameraMouse.active()) return;
        pointerX = x;
        pointerY = y;
        super.mouseMoved(x, y);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The save prompt gets clicks first. Clicks over the panel go to the widgets.
        if (faceSavePrompt.mouseClicked(x, y, button)) return true;
        if (cameraMouse.active()) return true;
        pointerX = x;
        pointerY = y;
        if (!canvas(x, y)) return super.mouseClicked(x, y, button);
        setFocused(null);
        coordinateSession = false;
        // The right button looks around and the middle button pans. Each cancels any other gesture
        // and captures the mouse until that button is released.
        if (button == 1 || button == 2) {
            cancelGesture();
            looking = button == 1;
            panning = button == 2;
            cameraMouse.grab(button, x, y);
            return true;
        }
        if (button != 0 || !editable()) return true;
        // In vertex mode a press on a vertex wins over the gizmo. Otherwise a press on a gizmo
        // axis starts a drag from the selection center.
        int point = mode == ArmorEditorSelection.Mode.VERTEX ? vertex(x, y) : -1;
        if (point >= 0) {
            beginClick(x, y);
            linkSource = point;
            return true;
        }
        if (!selection.isEmpty()) {
            var origin = center();
            int axis = view.pickAxis(x, y, origin);
            if (axis >= 0) {
                double parameter = view.axis(x, y, origin, axis);
                if (Double.isFinite(parameter)) {
                    dragAxis = axis;
                    dragOrigin = origin;
                    startParameter = parameter;
                    dragStart = document;
                    dragDelta = Vec3.ZERO;
                    return true;
                }
            }
        }
        // Records the edge or face under the press. mouseReleased acts on it only if the press
        // stays a click.
        beginClick(x, y);
        if (mode == ArmorEditorSelection.Mode.EDGE) pressedEdge = edge(x, y);
        else if (mode == ArmorEditorSelection.Mode.FACE) pressedFace = face(x, y);
        return true;
    }

    private void beginClick(double x, double y) {
        pendingClick = true;
        linkSource = -1;
        pressedEdge = null;
        pressedFace = -1;
        linkDragging = false;
        // Records Ctrl and the start point at press time, so releasing Ctrl mid-gesture does not
        // change the outcome.
        linkControl = hasControlDown();
        linkX = x;
        startX = x;
        linkY = y;
        startY = y;
    }

    /**
     * Rebuilds the selection from the whole box on every update, so shrinking the box deselects
     * again. The marquee replaces any earlier selection, even with Ctrl held.
     */
    private void updateMarquee(double x, double y) {
        var box = ArmorEditorSelection.Box.between(startX, startY, x, y);
        clearSelection();
        switch (mode) {
            case VERTEX -> selection.addAll(topology.verticesIn(box, view::project));
            case EDGE -> selectedEdges.addAll(topology.edgesIn(box, view::project));
            case FACE -> selectedFaces.addAll(topology.facesIn(box, view::project));
        }
        elementVertices();
        updateFields();
    }

    /**
     * Clamps each axis so every selected vertex stays within 0 to 1. For example, with x values
     * 0.2 and 0.9, a delta of 0.3 becomes 0.1. An empty selection allows -1 to 1.
     */
    private static Vec3 bounded(EditableArmorMesh mesh, Set<Integer> selected, Vec3 delta) {
        double[] d = {delta.x, delta.y, delta.z};
        for (int a = 0; a < 3; a++) {
            double min = -1.0;
            double max = 1.0;
            for (int i : selected) {
                double n = component(mesh.vertices().get(i), a);
                min = Math.max(min, -n);
                max = Math.min(max, 1.0 - n);
            }
            d[a] = Math.clamp(d[a], min, max);
        }
        return new Vec3(d[0], d[1], d[2]);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (faceSavePrompt.active()) return true;
        if (cameraMouse.active()) {
            // Only the button that grabbed the camera drives look or pan.
            if (cameraMouse.owns(button)) {
                if (looking) view.look(dx, dy);
                else if (panning) view.pan(dx, dy);
            }
            return true;
        }
        pointerX = x;
        pointerY = y;
        if (pendingClick && editable()) {
            // Beyond three GUI pixels of travel the press stops being a click. From a vertex
            // without Ctrl it becomes a link drag, and otherwise it becomes a marquee.
            boolean moved = Math.hypot(x - startX, y - startY) > 3.0 * ArmorEditorView.pixel();
            if (linkSource >= 0 && !linkControl && !marquee) linkDragging |= moved;
            else {
                marquee |= moved;
                if (marquee) updateMarquee(x, y);
            }
            return true;
        }
        if (dragAxis >= 0 && editable()) {
            double parameter = view.axis(x, y, dragOrigin, dragAxis);
            if (Double.isFinite(parameter)) {
                double step = hasControlDown() ? 0.1 : 1.0;
                // Snaps to whole steps of the axis parameter, or tenths with Ctrl, then divides by
                // 16. A travel of 2.6 gives 3/16 = 0.1875, or 0.1625 with Ctrl.
                double distance = Math.rint((parameter - startParameter) / step) * step / 16.0;
                // Movement always starts from dragStart, so repeated drag events replace the
                // offset instead of adding to it. The one undo entry is recorded when the drag
                // first changes the mesh.
                var delta = bounded(dragStart, selection, axis(dragAxis).scale(distance));
                // Skips the update while the rounded, clamped offset is unchanged, so small
                // pointer jitter does not rebuild the mesh.
                if (dragDelta.distanceToSqr(delta) > 0.0) {
                    dragDelta = delta;
                    if (document == dragStart) remember();
                    document = dragStart.move(selection, delta, true);
                    changed(true);
                }
            }
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (faceSavePrompt.active()) return true;
        if (cameraMouse.active()) {
            if (cameraMouse.owns(button)) cancelGesture();
            return true;
        }
        if (button == 0 && pendingClick) {
            if (marquee) {
                updateMarquee(x, y);
                cancelGesture();
                return true;
            }
            // A link dragged onto a different vertex connects the two. Releasing on nothing or on
            // the source vertex does nothing, and a rejected connection only sets the edge error.
            if (linkDragging && linkSource >= 0) {
                int source = linkSource;
                int target = vertex(x, y);
                if (target >= 0 && target != source && editable()) {
                    try {
                        var next = document.connect(new EditableArmorMesh.Edge(source, target));
                        remember();
                        document = next;
                        changed(true);
                    } catch (IllegalArgumentException ex) {
                        status = tr("error.edge");
                    }
                }
                cancelGesture();
                return true;
            }
            // A plain click replaces the selection, while a Ctrl click toggles the clicked element
            // in the existing selection.
            if (!linkControl) clearSelection();
            if (mode == ArmorEditorSelection.Mode.VERTEX && linkSource >= 0) {
                if (!selection.add(linkSource)) selection.remove(linkSource);
            } else if (mode == ArmorEditorSelection.Mode.EDGE && pressedEdge != null) {
                if (!selectedEdges.add(pressedEdge)) selectedEdges.remove(pressedEdge);
            } else if (mode == ArmorEditorSelection.Mode.FACE && pressedFace >= 0) {
                // Shift picks just the clicked triangle, otherwise its whole patch. A Ctrl click
                // on a patch that is already fully selected removes it.
                var patch = ((hasShiftDown()
                        ? Set.of(pressedFace) : topology.patch(pressedFace)));
                if (linkControl && selectedFaces.containsAll(patch))
                    selectedFaces.removeAll(patch);
                else selectedFaces.addAll(patch);
            }
            elementVertices();
            cancelGesture();
            updateFields();
            return true;
        }
        // Every other release ends the gesture, including the end of an axis drag.
        cancelGesture();
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (faceSavePrompt.active()) return true;
        // Scrolling dollies the camera over the canvas or while the camera owns the mouse. Over
        // the panel it scrolls the widgets.
        if (!cameraMouse.active() && !canvas(x, y)) return super.mouseScrolled(x, y, horizontal, vertical);
        view.dolly(vertical);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (faceSavePrompt.keyPressed(key, scan, mods)) return true;
        // Escape closes the screen even while a text box is focused, unless the save prompt
        // handled it first.
        if (key == 256) {
            onClose();
            return true;
        }
        if (cameraMouse.active() && view.key(key, scan, true)) return true;
        // A focused coordinate box takes the key directly, so typed digits are not read as mode or
        // shortcut keys.
        if (getFocused() instanceof EditBox) return super.keyPressed(key, scan, mods);
        // Ctrl counts whether it is detected as held or reported in the key's modifiers.
        // Ctrl+Shift+Z redoes and plain Ctrl+Z undoes.
        boolean control = hasControlDown() || (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        if (control && key == GLFW.GLFW_KEY_Z) {
            history(hasShiftDown() || (mods & GLFW.GLFW_MOD_SHIFT) != 0);
            return true;
        }
        if (control && key == GLFW.GLFW_KEY_Y) {
            history(true);
            return true;
        }
        if (control && key == GLFW.GLFW_KEY_C) {
            copy();
            return true;
        }
        if (control && key == GLFW.GLFW_KEY_V) {
            paste();
            return true;
        }
        if (control && key == GLFW.GLFW_KEY_R) {
            resetMesh();
            return true;
        }
        if (control && key == GLFW.GLFW_KEY_A && document != null) {
            selectAll();
            return true;
        }
        // Keys 1 to 3 choose modes in enum order, matching the tooltips on the mode buttons.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_3) {
            selectionMode(ArmorEditorSelection.Mode.values()[key - GLFW.GLFW_KEY_1]);
            return true;
        }
        if (key == GLFW.GLFW_KEY_F) {
            createFace();
            return true;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            deleteSelected();
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB && editable() && !document.vertices().isEmpty()) {
            cycleSelection();
            return true;
        }
        // Unhandled keys go to the camera view first.
        return view.key(key, scan, true) || super.keyPressed(key, scan, mods);
    }

    /**
     * Selects the element after the most recently selected one and wraps at the end. In face mode
     * it selects the whole patch of the next triangle index.
     */
    private void cycleSelection() {
        switch (mode) {
            case VERTEX -> {
                int id = selection.isEmpty() ? 0 : (selection.getLast() + 1) % document.vertices().size();
                clearSelection();
                selection.add(id);
            }
            case EDGE -> {
                if (displayEdges.isEmpty()) return;
                int id = selectedEdges.isEmpty() ? 0 : (displayEdges.indexOf(selectedEdges.getLast()) + 1) % displayEdges.size();
                clearSelection();
                selectedEdges.add(displayEdges.get(id));
            }
            case FACE -> {
                if (document.triangles().isEmpty()) return;
                int id = selectedFaces.isEmpty() ? 0 : (selectedFaces.getLast() + 1) % document.triangles().size();
                clearSelection();
                selectedFaces.addAll(topology.patch(id));
            }
        }
        elementVertices();
        updateFields();
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        // Key releases reach the camera view so held movement keys stop.
        return view.key(key, scan, false) || super.keyReleased(key, scan, mods);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Swallows typed characters while the save prompt is open.
        return faceSavePrompt.active() || super.charTyped(character, modifiers);
    }

    @Override
    public void onClose() {
        // While this menu is still open the player closes the container, otherwise the screen
        // closes normally.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) {
            minecraft.player.closeContainer();
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        cancelGesture();
        view.clear();
        // Gesture and camera input are cleared on every removal. The preview, camera and container
        // are torn down only when not switching to the blueprint library.
        if (!openingBlueprints) {
            clearPreview();
            view.stop();
            // If the container is still this menu, removal notifies the menu, tells the server the
            // container closed and returns the player to the inventory menu.
            if (minecraft.player != null && minecraft.player.containerMenu == menu) {
                menu.removed(minecraft.player);
                minecraft.player.connection.send(new ServerboundContainerClosePacket(menu.containerId));
                minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            }
        }
        super.removed();
    }
}
