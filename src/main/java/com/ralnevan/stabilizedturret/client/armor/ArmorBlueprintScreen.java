/*
 * Lets the player export the armor draft open in an editor to a blueprint file under the game's
 * config folder, or pick a saved blueprint and import it back into that editor. forShape and
 * forMesh build the draft and a callback that turns a loaded file into the editor's own type. The
 * left side lists files page by page with a kind badge; the right side previews the selected file
 * in a view that can be rotated and zoomed, where a click picks the alignment cell that multi-cell
 * imports need. Single imports convert the file, return to the parent editor and then install the
 * result. Multi-cell shape imports go to the server instead, and the screen stays locked until
 * importRejected clears the wait. While open, the screen keeps the parent's container menu alive:
 * tick closes it once that menu is gone, and removed tears down the parent unless control is being
 * handed back to it.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.content.armor.ArmorGroupGeometry;
import com.ralnevan.stabilizedturret.content.armor.ArmorGroupMenu;
import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;
import com.ralnevan.stabilizedturret.network.ArmorBlueprintImportPayload;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;

final class ArmorBlueprintScreen extends Screen {
    private static final int GAP = 4;
    private static final int LIST_INSET = 2;
    private static final int ROW_HEIGHT = 22;

    private final Screen parent;
    private final AbstractContainerMenu menu;
    private final ArmorBlueprint draft;
    private final BlockPos anchor;
    private final Function<ArmorBlueprint, Runnable> prepareImport;
    private final ArmorBlueprintFiles files;
    /**
     * Starts as the draft's kind and changes only through the single/multi toggles, which exist
     * only for MULTI drafts.
     */
    private ArmorBlueprint.Kind exportKind;
    private List<Path> entries = List.of();
    /**
     * Cache of each listed file's kind, read lazily; an empty Optional marks a file whose kind
     * could not be read, and the whole map is dropped on every refresh.
     */
    private final Map<Path, Optional<ArmorBlueprint.Kind>> entryKinds = new HashMap<>();
    private Path selected;
    /**
     * Blueprint read from the selected file; null when nothing is selected or reading failed,
     * which also leaves preview null.
     */
    private ArmorBlueprint loaded;
    private ArmorBlueprintPreview preview;
    /**
     * Cell picked in the preview; a MULTI blueprint cannot be imported until this is set, and
     * every new selection clears it.
     */
    private BlockPos alignment;
    private int page;
    private int rows;
    private int rowHeight;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int split;
    private int listLeft;
    private int listRight;
    private int listTop;
    private int pagingY;
    private int previewBottom;
    private int statusY;
    private int nameY;
    private int footerY;
    private String name = "";
    private Button export;
    private Button importButton;
    private Component status;
    private boolean failed;
    /**
     * True only while resume swaps to the parent, so removed() does not also tear the parent down.
     */
    private boolean returning;
    private boolean rotating;
    /**
     * Only the first init scans the folder; later inits, as on a resize, keep the list and
     * selection and only re-lay them out.
     */
    private boolean scanned;
    /**
     * Set while a multi-cell import waits for the server; all widgets are disabled and clicks,
     * scrolls and closing are swallowed.
     */
    private boolean awaitingImport;
    private double yaw = 0.65;
    private double pitch = -0.45;
    private double zoom = 1;

    /**
     * Member positions are made relative to the group origin, e.g. a member at (5,3,2) with origin
     * (4,3,2) gives cell (1,0,0); outside a group the draft is one cell at zero with anchor zero.
     * The import callback converts the file against the draft's own bounds and cells.
     */
    static Screen forShape(PolyScreen editor, PolyShape shape, Consumer<PolyShape> accept) {
        List<BlockPos> cells = List.of(BlockPos.ZERO);
        BlockPos anchor = BlockPos.ZERO;
        if (editor.getMenu() instanceof ArmorGroupMenu group) {
            cells = group.members().stream().map(member -> member.pos().subtract(group.origin())).toList();
            anchor = group.pos.subtract(group.origin());
        }
        ArmorBlueprint.Shape draft = new ArmorBlueprint.Shape(shape, cells);
        return new ArmorBlueprintScreen(editor, editor.getMenu(), draft, anchor, file -> {
            PolyShape imported = file.toShape(draft.bounds(), draft.cells());
            return () -> accept.accept(imported);
        });
    }

    /**
     * The conversion runs when the function is applied, not when the returned Runnable runs, so a
     * bad file fails inside load's catch before the screen is left.
     */
    static Screen forMesh(ArmorMeshScreen editor, EditableArmorMesh mesh, Consumer<EditableArmorMesh> accept) {
        return new ArmorBlueprintScreen(editor, editor.getMenu(), new ArmorBlueprint.Mesh(mesh), BlockPos.ZERO, file -> {
            EditableArmorMesh imported = file.toMesh();
            return () -> accept.accept(imported);
        });
    }

    private ArmorBlueprintScreen(
        Screen parent, AbstractContainerMenu menu, ArmorBlueprint draft, BlockPos anchor,
        Function<ArmorBlueprint, Runnable> prepareImport
    ) {
        super(tr("title"));
        this.parent = parent;
        this.menu = menu;
        this.draft = draft;
        this.anchor = anchor;
        this.prepareImport = prepareImport;
        exportKind = draft.kind();
        // Blueprints live in config/create_fire_control/armor_blueprints under the game directory.
        files = new ArmorBlueprintFiles(
            Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("create_fire_control")
                .resolve("armor_blueprints")
        );
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("screen.create_fire_control.armor_blueprint." + key, args);
    }

    /**
     * Layout is derived from the screen size. With room for the full 440×308 panel, footerY =
     * top+280, nameY = top+257, statusY = top+234, previewBottom = top+219, and the list gets
     * 219−34−4 = 181 pixels, so rowHeight is 22 and rows is 181/22 = 8.
     */
    @Override
    protected void init() {
        int w = Math.min(440, width - 16);
        int h = Math.min(308, height - 16);
        left = (width - w) / 2;
        top = (height - h) / 2;
        right = left + w;
        bottom = top + h;
        split = left + Math.min(158, w / 2);
        footerY = bottom - 28;
        nameY = footerY - 23;
        statusY = nameY - 23;
        previewBottom = statusY - 15;
        pagingY = previewBottom + 1;
        listLeft = left + 11;
        listRight = split - 4;
        listTop = top + 34;
        int listHeight = previewBottom - listTop - 4;
        // Clamping to at least 1 keeps the division below from dividing by zero on a tiny screen,
        // and rows never drops below one.
        rowHeight = Math.clamp(listHeight, 1, ROW_HEIGHT);
        rows = Math.max(1, listHeight / rowHeight);
        rotating = false;
        if (!scanned) {
            scanned = true;
            refresh(null);
        } else {
            // rows may have changed with the size, so the page holding the selection is worked out
            // again.
            locateSelection();
            rebuild();
        }
    }

    /**
     * Throws away and recreates every widget from the current state; anything that changes which
     * buttons exist or are active calls this. Entry kinds are read only for the rows on the
     * current page.
     */
    private void rebuild() {
        clearWidgets();
        setFocused(null);
        int x = listLeft;
        int pageStart = page * rows;
        for (int i = pageStart; i < Math.min(entries.size(), pageStart + rows); i++) {
            Path path = entries.get(i);
            int y = listTop + LIST_INSET + (i - pageStart) * rowHeight;
            Optional<ArmorBlueprint.Kind> kind = entryKinds.computeIfAbsent(path, this::readEntryKind);
            addRenderableWidget(new BlueprintEntry(path, kind, x + LIST_INSET, y, listRight - x - 4));
        }
        if (pages() > 1) {
            Button previous = button(Component.literal("‹"), x, pagingY, 22, false, () -> changePage(-1));
            Button next = button(Component.literal("›"), listRight - 22, pagingY, 22, false, () -> changePage(1));
            previous.setHeight(14);
            next.setHeight(14);
            // The &= keeps these disabled while an import is pending, since button() already set
            // active from awaitingImport.
            previous.active &= page > 0;
            next.active &= page + 1 < pages();
        }
        Component refresh = tr("refresh");
        int refreshWidth = Math.max(44, font.width(refresh) + 16);
        button(refresh, right - 11 - refreshWidth, top + 8, refreshWidth, false, () -> refresh(selected));

        // The footer is split into four equal columns with three gaps, and the back button takes
        // the rest, e.g. content 418 gives column (418−12)/4 = 101 and back width 418−315 = 103,
        // so rounding leaves no hole at the right edge.
        int content = right - x - 11;
        int column = (content - GAP * 3) / 4;
        int fieldRight = right - 11;
        if (draft.kind() == ArmorBlueprint.Kind.MULTI) {
            int typeWidth = Math.min(54, column);
            int typeX = fieldRight - typeWidth * 2 - GAP;
            exportType("single", ArmorBlueprint.Kind.SINGLE, typeX, typeWidth);
            exportType("multi", ArmorBlueprint.Kind.MULTI, typeX + typeWidth + GAP, typeWidth);
            fieldRight = typeX - GAP;
        }
        int nameWidth = font.width(tr("name")) + 7;
        EditBox field = new EditBox(
            font, x + nameWidth, nameY, fieldRight - x - nameWidth, 18, tr("name")
        );
        ArmorEditorTheme.field(field);
        field.setMaxLength(64);
        field.setHint(tr("name_hint"));
        // The typed name lives in the name field of the screen, not in the widget, so it survives
        // every rebuild.
        field.setValue(name);
        field.setEditable(canExport());
        addRenderableWidget(field);

        button(tr("folder"), x, footerY, column, false, this::openFolder);
        export = button(tr("export"), x + column + GAP, footerY, column, false, this::save);
        export.active = canExport() && !name.isBlank();
        // Updates the export button in place while typing; a rebuild here would replace the field
        // and lose focus.
        field.setResponder(value -> {
            name = value;
            export.active = canExport() && !name.isBlank();
        });
        importButton = button(tr("import"), x + (column + GAP) * 2, footerY, column, true, this::load);
        importButton.active = canImport();
        button(tr("back"), x + (column + GAP) * 3, footerY, content - (column + GAP) * 3, false,
            this::onClose);
    }

    /**
     * Choosing a kind clears a previous error and rebuilds so the chosen toggle is drawn with the
     * accept style.
     */
    private void exportType(String label, ArmorBlueprint.Kind type, int x, int width) {
        Button button = button(tr(label), x, nameY, width, exportKind == type, () -> {
            exportKind = type;
            if (status != null && failed) {
                status = null;
            }
            rebuild();
        });
        button.active = canExport();
        button.setTooltip(Tooltip.create(tr(
            type == ArmorBlueprint.Kind.SINGLE ? "export_single" : "export_multi"
        )));
    }

    /**
     * Every button is 18 high and starts disabled while an import is pending.
     */
    private Button button(Component message, int x, int y, int width, boolean accept, Runnable press) {
        Button button = addRenderableWidget(StabilizerControllerScreen.createBrassButton(
            message, b -> press.run(), x, y, width, 18, accept
        ));
        button.active = !awaitingImport;
        return button;
    }

    private boolean canExport() {
        return !awaitingImport;
    }

    /**
     * A MULTI blueprint needs an alignment cell; any other blueprint can only go into a SINGLE
     * draft.
     */
    private boolean canImport() {
        return !awaitingImport && loaded != null && (
            loaded.kind() == ArmorBlueprint.Kind.MULTI ? alignment != null
                : draft.kind() == ArmorBlueprint.Kind.SINGLE
        );
    }

    /**
     * Ceiling division with at least one page, e.g. 17 entries at 8 rows give (17+7)/8 = 3 pages.
     */
    private int pages() {
        return Math.max(1, (entries.size() + rows - 1) / rows);
    }

    private void changePage(int delta) {
        page = Math.clamp(page + delta, 0, pages() - 1);
        rebuild();
    }

    /**
     * indexOf returns −1 for a selection no longer listed, which the max turns into page 0.
     */
    private void locateSelection() {
        page = selected == null ? 0 : Math.max(0, entries.indexOf(selected)) / rows;
    }

    /**
     * Keeps the preferred file selected if it is still listed, otherwise falls back to the first
     * entry or to none. select resets status, so the folder error is set after it to survive.
     */
    private void refresh(Path preferred) {
        entryKinds.clear();
        try {
            entries = files.list();
            select(preferred != null && entries.contains(preferred) ? preferred
                : entries.isEmpty() ? null : entries.getFirst());
        } catch (IOException problem) {
            entries = List.of();
            select(null);
            message("error.folder", true);
        }
        locateSelection();
        rebuild();
    }

    /**
     * Unreadable or malformed files become an empty kind and show the unknown badge rather than
     * failing the list.
     */
    private Optional<ArmorBlueprint.Kind> readEntryKind(Path path) {
        try {
            return Optional.of(files.readKind(path));
        } catch (IOException | IllegalArgumentException unreadable) {
            return Optional.empty();
        }
    }

    /**
     * Resets the view, alignment and status for every selection, then reads the whole file. The
     * kind from the full read replaces the cached one. For MULTI shapes the occupied cells are
     * computed so the preview can offer them for picking. The error message is set after the reset
     * above, so it stays.
     */
    private void select(Path path) {
        selected = path;
        loaded = null;
        preview = null;
        alignment = null;
        status = null;
        yaw = 0.65;
        pitch = -0.45;
        zoom = 1;
        if (path != null) {
            try {
                ArmorBlueprint file = files.read(path);
                entryKinds.put(path, Optional.of(file.kind()));
                List<BlockPos> occupied = List.of();
                if (file.kind() == ArmorBlueprint.Kind.MULTI && file instanceof ArmorBlueprint.Shape shape) {
                    occupied = ArmorGroupGeometry.blueprintCells(shape.document(), shape.cells());
                }
                preview = ArmorBlueprintPreview.of(file.surface(), occupied);
                loaded = file;
            } catch (IOException | IllegalArgumentException problem) {
                message("error.file", true);
            }
        }
        // importButton is still null during the first init, which selects before any widgets are
        // built.
        if (importButton != null) {
            importButton.active = canImport();
        }
    }

    private void openFolder() {
        try {
            Util.getPlatform().openPath(files.folder());
        } catch (IOException problem) {
            message("error.folder", true);
        }
    }

    /**
     * When the chosen kind differs from the draft's, the shape is reduced to a single cell at the
     * anchor before saving. A successful save re-lists the folder with the new file selected; if
     * reading it back failed, select's error message is kept instead of the saved message.
     */
    private void save() {
        if (!canExport()) {
            return;
        }
        try {
            ArmorBlueprint blueprint = exportKind == draft.kind() ? draft
                : ((ArmorBlueprint.Shape) draft).singleCell(anchor);
            Path path = files.save(name, blueprint);
            refresh(path);
            if (loaded != null) {
                message("saved", false, ArmorBlueprintFiles.name(path));
            }
        } catch (FileAlreadyExistsException duplicate) {
            message("error.duplicate", true);
        } catch (IOException problem) {
            message("error.save", true);
        } catch (IllegalArgumentException invalid) {
            message(errorKey(invalid.getMessage()), true);
        }
    }

    /**
     * MULTI shapes are sent to the server with the menu id, the chosen alignment, the bounds'
     * corner, the cells and the packed document. The screen is locked first so nothing else
     * changes before the answer. Other blueprints are converted here, and the result is installed
     * only if the parent editor is really shown again.
     */
    private void load() {
        if (!canImport()) {
            return;
        }
        if (loaded.kind() == ArmorBlueprint.Kind.MULTI && loaded instanceof ArmorBlueprint.Shape shape) {
            ShapeBounds bounds = shape.bounds();
            awaitingImport = true;
            message("importing", false);
            rebuild();
            PacketDistributor.sendToServer(new ArmorBlueprintImportPayload(
                menu.containerId, alignment,
                new BlockPos(bounds.x(), bounds.y(), bounds.z()),
                shape.cells(), shape.document().packed()
            ));
            return;
        }
        Runnable install;
        try {
            install = prepareImport.apply(loaded);
        } catch (IllegalArgumentException invalid) {
            message(errorKey(invalid.getMessage()), true);
            return;
        }
        if (resume()) {
            install.run();
        }
    }

    /**
     * Answers that arrive when no import is pending, that belong to another menu, or that come
     * after the menu has closed are ignored. Five codes use the polyhedron editor's error texts;
     * every other code goes through errorKey.
     */
    void importRejected(int menuId, String error) {
        if (!awaitingImport || menu.containerId != menuId || !hasMenu()) {
            return;
        }
        awaitingImport = false;
        rebuild();
        status = switch (error) {
            case "blueprint_space", "blueprint_unloaded", "permission", "changed", "busy" ->
                Component.translatable("screen.create_fire_control.polyhedron.error." + error);
            default -> tr(errorKey(error));
        };
        failed = true;
    }

    /**
     * String.valueOf turns a null message into "null", which falls to the generic shape error
     * instead of making the string switch throw.
     */
    private static String errorKey(String error) {
        return switch (String.valueOf(error)) {
            case "name", "empty_cell", "layout", "multi_outside", "multi_cell_limit", "mesh_limit",
                "multi_complex", "multi_limit", "vertex_limit" -> "error." + error;
            default -> "error.shape";
        };
    }

    private void message(String key, boolean failed, Object... args) {
        status = tr(key, args);
        this.failed = failed;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dimming is drawn in render.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen here because renderBackground is a no-op.
        graphics.fill(0, 0, width, height, 1744830464);
        ArmorEditorTheme.panel(graphics, left, top, right, bottom);
        graphics.drawString(font, title, left + 13, top + 13, -726059, false);
        graphics.drawString(font, tr("name"), left + 11, nameY + 5, -12765137, false);
        graphics.fill(listLeft, listTop, listRight, previewBottom, -5334669);
        graphics.fill(listLeft + 1, listTop + 1, listRight - 1, previewBottom - 1, -2570076);
        int previewX = split + 4;
        int previewY = listTop;
        int previewRight = right - 11;
        graphics.fill(previewX, previewY, previewRight, previewBottom, -11123927);
        graphics.fill(
            previewX + 2, previewY + 2, previewRight - 2, previewBottom - 2,
            -13619929
        );
        if (preview != null) {
            preview.render(
                graphics, previewX + 2, previewY + 2, previewRight - 2, previewBottom - 2,
                previewView(), alignment
            );
            // Bounds are shown after integer division by 16, e.g. 40 displays as 2; a single
            // blueprint always reports one cell.
            ShapeBounds bounds = loaded.bounds();
            boolean multi = loaded.kind() == ArmorBlueprint.Kind.MULTI;
            graphics.drawString(font, tr(
                "dimensions", tr(multi ? "multi" : "single"),
                bounds.x() / 16, bounds.y() / 16, bounds.z() / 16,
                multi ? preview.cells().size() : 1
            ), previewX, previewBottom + GAP, -9543088, false);
        } else {
            graphics.drawCenteredString(
                font, tr(entries.isEmpty() ? "empty" : "preview_empty"),
                (previewX + previewRight) / 2, (previewY + previewBottom) / 2 - 4, -726059
            );
        }
        if (pages() > 1) {
            graphics.drawCenteredString(
                font, Component.literal((page + 1) + " / " + pages()),
                (listLeft + listRight) / 2, pagingY + 3, -12765137
            );
        }
        // Help text priority: the latest status, then the alignment prompt for MULTI blueprints,
        // then the need_single hint for a non-MULTI blueprint over a MULTI draft, else the
        // controls.
        Component help;
        if (status != null) {
            help = status;
        } else if (loaded != null && loaded.kind() == ArmorBlueprint.Kind.MULTI) {
            help = tr(alignment == null ? "choose_alignment" : "alignment_chosen");
        } else if (loaded != null && draft.kind() == ArmorBlueprint.Kind.MULTI) {
            help = tr("need_single");
        } else {
            help = tr("controls");
        }
        // The scissor keeps long wrapped text inside the band above the name field.
        graphics.enableScissor(left + 11, statusY, right - 11, nameY);
        graphics.drawWordWrap(font, help, left + 11, statusY, right - left - 22,
            status != null && failed ? -7654099 : -9543088);
        graphics.disableScissor();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private boolean overPreview(double x, double y) {
        return x >= split + 4 && x < right - 11 && y >= listTop && y < previewBottom;
    }

    /**
     * Uses the same inset rectangle that render draws into, so a pick maps the click onto what is
     * on screen.
     */
    private ArmorBlueprintPreview.View previewView() {
        return preview.view(
            split + 4 + 2, listTop + 2, right - 13, previewBottom - 2,
            yaw, pitch, zoom
        );
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (awaitingImport) {
            return true;
        }
        // Left-clicks pick a cell only when the preview has cells; for a blueprint without cells
        // they fall through to the widgets.
        if (button == 0 && preview != null && !preview.cells().isEmpty() && overPreview(x, y)) {
            alignment = preview.pick(previewView(), x, y);
            status = null;
            importButton.active = canImport();
            return true;
        }
        if (button == 1 && preview != null && overPreview(x, y)) {
            rotating = true;
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (rotating && button == 1) {
            // Yaw accumulates without bound while pitch is held within ±1.55.
            yaw += dx * 0.025d;
            pitch = Math.clamp(pitch - dy * 0.025d, -1.55d, 1.55d);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (rotating && button == 1) {
            rotating = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (awaitingImport) {
            return true;
        }
        if (preview != null && overPreview(x, y)) {
            // Each scroll step multiplies zoom by 1.12, e.g. two steps up from 1 give 1.2544, held
            // between 0.5 and 3.
            zoom = Math.clamp(zoom * Math.pow(1.12d, vertical), 0.5d, 3d);
            return true;
        }
        // Scrolling over the list or its paging row turns pages; scrolling up gives a positive
        // value and so goes back one page.
        if (pages() > 1 && x >= listLeft && x < listRight && y >= listTop && y < pagingY + 14) {
            changePage(-(int) Math.signum(vertical));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * True while the player's open container is still the menu this screen was opened for.
     */
    private boolean hasMenu() {
        return minecraft.player != null && minecraft.player.containerMenu == menu;
    }

    /**
     * Returns whether the parent is now the current screen. If the menu is gone, the menu is
     * closed instead. If setScreen ended on some third screen, the parent will not be shown again,
     * so it is removed here.
     */
    private boolean resume() {
        if (!hasMenu() || !menu.stillValid(minecraft.player)) {
            closeMenu();
            return false;
        }
        returning = true;
        try {
            minecraft.setScreen(parent);
            return minecraft.screen == parent;
        } finally {
            returning = false;
            if (minecraft.screen != parent && minecraft.screen != this) {
                parent.removed();
            }
        }
    }

    /**
     * Closing the container is what leaves the screen when the menu still belongs to the player;
     * otherwise only this screen closes.
     */
    private void closeMenu() {
        if (hasMenu()) {
            minecraft.player.closeContainer();
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Escape and the back button do nothing while an import is pending.
     */
    @Override
    public void onClose() {
        if (!awaitingImport) {
            resume();
        }
    }

    @Override
    public void tick() {
        if (!hasMenu() || !menu.stillValid(minecraft.player)) {
            closeMenu();
        }
    }

    /**
     * Any removal other than handing back to the parent also removes the parent, since the parent
     * will not be shown again.
     */
    @Override
    public void removed() {
        if (!returning) {
            parent.removed();
        }
        super.removed();
    }

    /**
     * One row of the file list: the file name, a badge for its kind, and the full path as a
     * tooltip; pressing it selects the file.
     */
    private final class BlueprintEntry extends AbstractButton {
        private final Path path;
        private final Component type;
        private final int typeBackground;
        private final int typeColor;

        BlueprintEntry(Path path, Optional<ArmorBlueprint.Kind> kind, int x, int y, int width) {
            super(x, y, width, rowHeight, Component.literal(ArmorBlueprintFiles.name(path)));
            this.path = path;
            active = !awaitingImport;
            setTooltip(Tooltip.create(Component.literal(files.displayPath(path))));
            if (kind.isEmpty()) {
                type = tr("unknown_type");
                typeBackground = -1522260;
                typeColor = -8830149;
            } else if (kind.get() == ArmorBlueprint.Kind.SINGLE) {
                type = tr("single");
                typeBackground = -1385027;
                typeColor = -10335443;
            } else {
                type = tr("multi");
                typeBackground = -4206894;
                typeColor = -13349545;
            }
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int right = x + getWidth();
            int bottom = y + getHeight();
            // The selected row gets a tinted background and a two-pixel bar on its left; other
            // rows tint only on hover.
            boolean chosen = path.equals(selected);
            boolean hovered = active && isHovered();
            if (chosen) {
                graphics.fill(x, y, right, bottom - 1, hovered
                    ? -3812169 : -4601425);
                graphics.fill(x, y, x + 2, bottom - 1, -12160678);
            } else if (hovered) {
                graphics.fill(x, y, right, bottom - 1, -1450823);
            }
            graphics.fill(x, bottom - 1, right, bottom, -4281980);
            // The focus outline shows only when the last input came from the keyboard.
            if (active && isFocused() && minecraft.getLastInputType().isKeyboard()) {
                graphics.renderOutline(x, y, getWidth(), getHeight() - 1, -11176866);
            }
            int middle = y + getHeight() / 2;
            int textY = middle - font.lineHeight / 2;
            int badgeRight = right - 5;
            // The badge sits at the right edge and is the text width plus 8 pixels wide.
            int badgeLeft = badgeRight - font.width(type) - 8;
            graphics.fill(
                badgeLeft, middle - 7, badgeRight, middle + 6, typeBackground
            );
            graphics.drawString(font, type, badgeLeft + 4, textY, typeColor, false);
            int nameX = x + 7;
            String label = getMessage().getString();
            int available = badgeLeft - nameX - 5;
            // A name too wide for the space left of the badge is cut to fit with an ellipsis; if
            // not even the ellipsis fits, no name is drawn.
            if (available >= font.width("…") && font.width(label) > available) {
                label = font.plainSubstrByWidth(label, available - font.width("…")) + "…";
            }
            if (available >= font.width(label)) {
                graphics.drawString(
                    font, label, nameX, textY, active ? -12765137 : -9543088, false
                );
            }
        }

        @Override
        public void onPress() {
            // Pressing the row that is already selected does not reload it, so the picked
            // alignment and the view are kept.
            if (!path.equals(selected)) {
                select(path);
            }
        }

        @Override
        protected MutableComponent createNarrationMessage() {
            // The narration includes the kind badge as well as the file name.
            return wrapDefaultNarrationMessage(getMessage().copy().append(" ").append(type));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
