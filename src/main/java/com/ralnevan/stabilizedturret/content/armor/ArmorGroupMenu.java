/*
 * Opens a menu that edits several poly-armor blocks as one combined shape, then writes the edited
 * shape back into those blocks. A menu starts in one of three ways: a flood fill of connected
 * blocks from an anchor, a saved surface stored in the anchor's persistent data, or a blueprint
 * draft laid over a grid of existing and empty positions. Each way builds a Snapshot that the
 * server sends and the client rebuilds through the buffer constructor, so write and read must keep
 * the same field order. Edits return through apply, which rechecks permissions, throttling and
 * block revisions, preflights every cell, and only then changes, removes or places blocks.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.PolyMenu;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;
import com.ralnevan.stabilizedturret.registry.PolyArmorMenus;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/** Workbench for several loaded poly-armor blocks edited as one connected solid. */
public final class ArmorGroupMenu extends PolyMenu {
    /**
     * Upper bound on members accepted from the network; the configured edit limit is checked
     * separately.
     */
    public static final int MAX_BLOCKS = 1024;
    /**
     * Ceiling for the open-packet size estimated in checkedData; larger snapshots are refused with
     * multi_complex.
     */
    private static final int MAX_SYNC_BYTES = 32600;

    /**
     * One grid cell of the group; vacant marks a blueprint position with no block yet, which
     * carries revision 0.
     */
    public record Member(BlockPos pos, int revision, boolean vacant) {}

    /**
     * Block-aligned placement of the combined shape: origin is the lowest corner block and bounds
     * are measured at 16 units per block.
     */
    private record Grid(BlockPos origin, ShapeBounds bounds) {
        /**
         * Takes the bounding box of the member positions; members at (0,0,0) and (1,0,2) give
         * origin (0,0,0) and bounds 32 by 16 by 48. The list must be non-empty, or the min and max
         * values stay at their starting extremes.
         */
        static Grid from(List<Member> members) {
            int minX = Integer.MAX_VALUE; int minY = Integer.MAX_VALUE; int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE; int maxY = Integer.MIN_VALUE; int maxZ = Integer.MIN_VALUE;
            for (var memberEntry : members) {
                var pos = memberEntry.pos;
                minX = Math.min(minX, pos.getX()); minY = Math.min(minY, pos.getY()); minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX()); maxY = Math.max(maxY, pos.getY()); maxZ = Math.max(maxZ, pos.getZ());
            }
            return new Grid(new BlockPos(minX, minY, minZ),
                    new ShapeBounds((maxX - minX + 1) * 16, (maxY - minY + 1) * 16,
                            (maxZ - minZ + 1) * 16));
        }
    }

    /**
     * Everything the client needs to rebuild the menu; blueprintLayout selects the wire format
     * with vacant flags, an explicit grid and an optional imported draft.
     */
    private record Snapshot(BlockPos anchor, List<Member> members, Grid grid, PolyShape shape,
                            boolean blueprintLayout, PolyShape importedDraft) {
        /**
         * Revision of the anchor member, handed to PolyMenu; throws if the anchor is not among the
         * members.
         */
        int anchorRevision() {
            return members.stream().filter(member -> member.pos.equals(anchor)).findFirst().orElseThrow().revision;
        }

        /**
         * Client-side counterpart of write. A plain group needs at least two members and a
         * blueprint at least one; the vacant flag and the imported draft are read only in
         * blueprint layout, because && short-circuits before the read.
         */
        static Snapshot read(RegistryFriendlyByteBuf buf) {
            BlockPos anchor = buf.readBlockPos();
            boolean placement = buf.readBoolean();
            int count = buf.readVarInt();
            if (count < (placement ? 1 : 2) || count > MAX_BLOCKS) throw invalid("multi_limit");
            var members = new ArrayList<Member>();
            for (int i = 0; i < count; i++) {
                members.add(new Member(
                        buf.readBlockPos(), buf.readVarInt(), placement && buf.readBoolean()));
            }
            // Without a transmitted grid the client recomputes it from member positions, as
            // buildSnapshot did on the server.
            Grid grid = placement
                    ? new Grid(buf.readBlockPos(), new ShapeBounds(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()))
                    : Grid.from(members);
            // The array length is capped by the largest packing the bounds allow.
            PolyShape shape = PolyShape.fromPacked(buf.readVarIntArray(PolyShape.maxPacked(grid.bounds)), grid.bounds);
            // Consumes the flag write always sends as false, keeping later fields aligned.
            buf.readBoolean();
            PolyShape importedDraft = placement && buf.readBoolean()
                    ? PolyShape.fromPacked(buf.readVarIntArray(PolyShape.maxPacked(grid.bounds)), grid.bounds)
                    : null;
            return new Snapshot(anchor, List.copyOf(members), grid, shape, placement, importedDraft);
        }

        /**
         * Writes fields in the exact order read expects; data is the packed shape already
         * size-checked by checkedData.
         */
        void write(RegistryFriendlyByteBuf buf, int[] data) {
            buf.writeBlockPos(anchor);
            buf.writeBoolean(blueprintLayout);
            buf.writeVarInt(members.size());
            for (var member : members) {
                buf.writeBlockPos(member.pos);
                buf.writeVarInt(member.revision);
                // Vacant flags are sent only in blueprint layout, matching read.
                if (blueprintLayout) {
                    buf.writeBoolean(member.vacant);
                }
            }
            if (blueprintLayout) {
                buf.writeBlockPos(grid.origin);
                buf.writeVarInt(grid.bounds.x()); buf.writeVarInt(grid.bounds.y()); buf.writeVarInt(grid.bounds.z());
            }
            buf.writeVarIntArray(data);
            buf.writeBoolean(false);
            if (blueprintLayout) {
                buf.writeBoolean(importedDraft != null);
                if (importedDraft != null) buf.writeVarIntArray(importedDraft.packed());
            }
        }
    }

    /**
     * Fixed view of the group taken when the menu opened; edits are validated against its members
     * and revisions.
     */
    private final Snapshot snapshot;
    private final Level level;
    /**
     * Live block entities per position on the server; empty on the client, where the buffer
     * constructor passes none.
     */
    private final Map<BlockPos, PolyBlockEntity> targets;
    /**
     * Edit limit captured when the menu is built; requireMatchingGroup reuses it for its repeat
     * flood fill.
     */
    private final int selectionLimit;
    // Far in the past so the first edit is never throttled.
    private long lastEdit = -4611686018427387904L;

    /**
     * Passes the anchor, the joined shape and the anchor revision to PolyMenu; the target map is
     * copied, so later changes to the caller's map do not reach it.
     */
    private ArmorGroupMenu(int id, Inventory inv, Snapshot snapshot, Map<BlockPos, PolyBlockEntity> targets) {
        super(PolyArmorMenus.GROUP_EDITOR.get(), id, inv, snapshot.anchor, snapshot.shape, snapshot.anchorRevision());
        this.snapshot = snapshot; this.targets = Map.copyOf(targets); level = inv.player.level();
        selectionLimit = FireControlSettings.armorMaxEditBlocks();
    }

    /**
     * Client constructor: rebuilds the snapshot from the open packet with no live targets.
     */
    public ArmorGroupMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, Snapshot.read(buf), Map.of());
    }

    public BlockPos origin() { return snapshot.grid.origin; }

    public List<Member> members() { return snapshot.members; }

    /**
     * Non-null only when the menu came from a blueprint carrying a draft.
     */
    public PolyShape importedDraft() { return snapshot.importedDraft; }

    /**
     * Entry point for a plain group edit. The anchor must still match the client's revision, and a
     * valid saved surface takes priority; otherwise connected blocks are flood-filled up to the
     * configured limit, and at least two are required.
     */
    public static void open(ServerPlayer player, BlockPos pos, int revision) {
        requireAnchor(player, pos, revision);
        if (openSavedSurface(player, pos)) return;
        var group = collect(player, pos, null, FireControlSettings.armorMaxEditBlocks());
        if (group.size() < 2) throw invalid("multi_single");
        var snapshot = buildSnapshot(pos, List.copyOf(group.keySet()), group, null, null);
        // A refused menu open is reported as a permission failure.
        if (!present(player, snapshot, group, checkedData(snapshot))) throw invalid("permission");
    }

    /**
     * Reopens the last surface saved by applySurface when every stored member still exists at its
     * recorded revision. It returns false for missing, malformed or stale data so open falls back
     * to a flood fill; any IllegalArgumentException inside the try, including failures from
     * requireBlueprintTarget, also ends in false.
     */
    private static boolean openSavedSurface(ServerPlayer player, BlockPos anchor) {
        // requireAnchor has already checked that this is a PolyBlockEntity, so the cast holds.
        var be = (PolyBlockEntity) player.level().getBlockEntity(anchor);
        var data = be.getPersistentData().getCompound("FireControlGroupSurface");
        if (data.isEmpty()) return false;
        try {
        var size = data.getIntArray("Bounds");
        var revisions = data.getIntArray("Revisions");
        var positions = data.getLongArray("Members");
        // Rejects arrays whose lengths disagree before indexing into them.
        if (size.length != 3 || positions.length < 2 || positions.length > FireControlSettings.armorMaxEditBlocks()
                || revisions.length != positions.length) return false;
        var bounds = new ShapeBounds(size[0], size[1], size[2]);
        var draft = PolyShape.fromPacked(data.getIntArray("Graph"), bounds);
        var group = new java.util.LinkedHashMap<BlockPos, PolyBlockEntity>();
        var members = new ArrayList<Member>();
        var expectedScope = scope(player.level(), anchor);
        for (int i = 0; i < positions.length; i++) {
            var pos = BlockPos.of(positions[i]);
            requireBlueprintTarget(player, pos, expectedScope);
            if (!(player.level().getBlockEntity(pos) instanceof PolyBlockEntity block)
                    || block.revision() != revisions[i]) return false;
            members.add(new Member(pos, revisions[i], false));
            group.put(pos, block);
        }
        if (!group.containsKey(anchor)) return false;
        var grid = new Grid(BlockPos.of(data.getLong("Origin")), bounds);
        // Saved surfaces reuse the blueprint layout so the stored grid and bounds are sent as they
        // are, with every member non-vacant.
        var snapshot = new Snapshot(anchor, List.copyOf(members), grid, draft, true, null);
        if (!present(player, snapshot, group, checkedData(snapshot))) throw invalid("permission");
        return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Lays a blueprint draft over the world so that its alignment cell lands on the anchor. Only
     * layout cells the draft actually fills become members; existing poly blocks there join the
     * group, and empty positions become vacant members to be created on apply.
     */
    public static void openBlueprint(ServerPlayer player, BlockPos pos, int revision,
            BlockPos alignment, PolyShape draft, List<BlockPos> layout) {
        requireAnchor(player, pos, revision);
        var bounds = draft.bounds();
        ArmorGroupGeometry.requireBlueprintLayout(bounds, layout);
        if (!bounds.multiBlock() || !layout.contains(alignment)) throw invalid("layout");
        var cells = ArmorGroupGeometry.blueprintCells(draft, layout);
        if (!cells.contains(alignment)) throw invalid("empty_cell");
        if (cells.size() > FireControlSettings.armorMaxEditBlocks()) throw invalid("multi_limit");
        // A blueprint counts as starting from zero vertices, so its whole vertex count is checked
        // against the limit.
        if (!FireControlSettings.allowsArmorVertices(0, draft.vertices().size())) throw invalid("vertex_limit");
        // Example: anchor (10,64,10) with alignment (1,0,0) gives origin (9,64,10), so cell
        // (0,0,0) maps to (9,64,10) and the alignment cell maps back onto the anchor.
        var grid = new Grid(pos.subtract(alignment), bounds);
        var locations = cells.stream().map(grid.origin::offset).toList();
        var group = new java.util.LinkedHashMap<BlockPos, PolyBlockEntity>();
        var scope = scope(player.level(), pos);
        for (var target : locations) {
            requireBlueprintTarget(player, target, scope);
            if (player.level().getBlockState(target).is(Copypoly.POLY.get())
                    && player.level().getBlockEntity(target) instanceof PolyBlockEntity block
                    && !block.isRemoved()) {
                group.put(target, block);
            } else if (!player.level().isEmptyBlock(target)) {
                throw invalid("blueprint_space");
            }
        }
        var snapshot = buildSnapshot(pos, locations, group, grid, draft);
        if (!present(player, snapshot, group, checkedData(snapshot))) throw invalid("permission");
    }

    /**
     * Checks build rights at the anchor and that its revision still equals the one the client saw,
     * so an edit based on stale data is refused as changed.
     */
    private static void requireAnchor(ServerPlayer player, BlockPos pos, int revision) {
        if (!player.level().mayInteract(player, pos) || !player.mayBuild()) throw invalid("permission");
        if (!(player.level().getBlockEntity(pos) instanceof PolyBlockEntity anchor)
                || anchor.revision() != revision) throw invalid("changed");
    }

    /**
     * Each target must lie inside world height and the border, in a loaded chunk, and in the same
     * Sable scope, compared by identity; the player must then be allowed to interact there.
     */
    private static void requireBlueprintTarget(ServerPlayer player, BlockPos pos, Object expectedScope) {
        var level = player.level();
        if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !level.hasChunkAt(pos) || scope(level, pos) != expectedScope) {
            throw invalid("blueprint_unloaded");
        }
        if (!level.mayInteract(player, pos)) throw invalid("permission");
    }

    private static ArmorDamage damage(PolyBlockEntity be) {
        return ((PolyArmorAccess) be).fireControl$armorDamage();
    }

    /**
     * Builds members in the order of locations, with vacant entries for positions that lack a
     * block, then joins the meshes of the filled members into one shape on the grid. Each cell's
     * offset is its position minus the grid origin, and a cell whose mesh is not a closed solid is
     * flagged as open.
     */
    private static Snapshot buildSnapshot(BlockPos anchor, List<BlockPos> locations,
                                           Map<BlockPos, PolyBlockEntity> group, Grid placementGrid,
                                           PolyShape importedDraft) {
        var members = locations.stream().map(pos -> {
            var block = group.get(pos);
            return block == null ? new Member(pos, 0, true) : new Member(pos, block.revision(), false);
        }).toList();
        var grid = placementGrid == null ? Grid.from(members) : placementGrid;
        var cells = new ArrayList<ArmorGroupGeometry.Cell>();
        for (var member : members) {
            if (member.vacant) continue;
            var be = group.get(member.pos);
            var current = damage(be);
            cells.add(new ArmorGroupGeometry.Cell(member.pos.subtract(grid.origin),
                    current.meshWithoutHoles(be.poly()), current.controlsWithoutHoles(be.document()),
                    !current.closedSolid(be.poly())));
        }
        return new Snapshot(anchor, members, grid, ArmorGroupGeometry.join(grid.bounds, cells),
                placementGrid != null, importedDraft);
    }

    /**
     * Estimates the open-packet size from the fields write emits. The constant 10 covers the
     * anchor position and two booleans, each member adds its 8-byte position and revision varint,
     * and blueprint layout adds the 8-byte origin, the draft-present flag, one vacant flag per
     * member and the bounds varints.
     */
    private static int[] checkedData(Snapshot snapshot) {
        var data = snapshot.shape.packed();
        int bytes = 10 + VarInt.getByteSize(snapshot.members.size()) + packedGraphBytes(data);
        for (var member : snapshot.members) {
            bytes += 8 + VarInt.getByteSize(member.revision);
        }
        if (snapshot.blueprintLayout) {
            bytes += 9 + snapshot.members.size()
                    + VarInt.getByteSize(snapshot.grid.bounds.x())
                    + VarInt.getByteSize(snapshot.grid.bounds.y())
                    + VarInt.getByteSize(snapshot.grid.bounds.z());
        }
        if (snapshot.importedDraft != null) bytes += packedGraphBytes(snapshot.importedDraft.packed());
        if (bytes > MAX_SYNC_BYTES) throw invalid("multi_complex");
        return data;
    }

    /**
     * The server menu keeps the live group while the buffer writer sends the snapshot; returns
     * false when no menu was opened.
     */
    private static boolean present(ServerPlayer player, Snapshot snapshot,
                                   Map<BlockPos, PolyBlockEntity> group, int[] data) {
        return player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ArmorGroupMenu(id, inv, snapshot, group),
                Component.translatable("screen.create_fire_control.polyhedron.multi_title")),
                buf -> snapshot.write(buf, data)).isPresent();
    }

    /**
     * Guards every apply: the player must still have this menu open, and edits closer than 4 game
     * ticks apart are refused. With lastEdit at 100, an edit at 103 returns busy and one at 104
     * passes; lastEdit advances before the group check, so a rejected edit still restarts the
     * wait.
     */
    private Map<BlockPos, PolyBlockEntity> checkCurrent(ServerPlayer player) {
        if (player.containerMenu != this || !stillValid(player)) throw invalid("permission");
        if (members().size() > FireControlSettings.armorMaxEditBlocks()) throw invalid("multi_limit");
        long tick = level.getGameTime();
        if (tick - lastEdit < 4) throw invalid("busy");
        lastEdit = tick;
        return requireMatchingGroup(player, Set.of());
    }

    /**
     * Confirms the world still matches the snapshot. Blueprint groups check each member in place,
     * letting vacant cells be occupied only if they are in placing; plain groups redo the flood
     * fill and require the same blocks at the same revisions.
     */
    private Map<BlockPos, PolyBlockEntity> requireMatchingGroup(ServerPlayer player, Set<BlockPos> placing) {
        if (snapshot.blueprintLayout) {
            var expectedScope = scope(level, pos);
            for (var member : members()) {
                requireBlueprintTarget(player, member.pos, expectedScope);
                if (member.vacant) {
                    if (!placing.contains(member.pos) && !level.isEmptyBlock(member.pos)) {
                        throw invalid("blueprint_space");
                    }
                } else {
                    var block = targets.get(member.pos);
                    if (level.getBlockEntity(member.pos) != block
                            || block.isRemoved() || block.revision() != member.revision) {
                        throw invalid("changed");
                    }
                }
            }
            return targets;
        }
        // When the menu was built at the size limit, the fill is confined to the original
        // positions, since an unrestricted fill could stop on a different set of blocks.
        var live = collect(player, pos, targets.size() == selectionLimit ? targets.keySet() : null,
                selectionLimit);
        // A block added to or removed from the connected group fails here.
        if (!live.equals(targets)) throw invalid("changed");
        for (var member : members()) {
            if (live.get(member.pos).revision() != member.revision) throw invalid("changed");
        }
        return live;
    }

    public String apply(ServerPlayer player, int[] packed) {
        return apply(player, packed, false);
    }

    /**
     * Returns an empty string on success or a reason key; any IllegalArgumentException raised by
     * the checks becomes the returned reason. All slices are computed and compiled before any
     * block changes; then documents are committed, emptied blocks removed, vacant cells created
     * and notifications sent.
     */
    public String apply(ServerPlayer player, int[] packed, boolean confirmed) {
        try {
        var live = checkCurrent(player);
        // Every live block must be ready to begin an edit before the draft is parsed.
        for (var be : live.values()) if (!be.canBeginEdit()) return "busy";
        var draft = PolyShape.fromPacked(packed, document.bounds());
        // Vertex growth is measured from the imported blueprint draft when there is one, and
        // otherwise from the current document.
        int originalCount = importedDraft() == null
                ? document.vertices().size() : importedDraft().vertices().size();
        if (!FireControlSettings.allowsArmorVertices(originalCount, draft.vertices().size())) {
            return "vertex_limit";
        }
        // Repair runs after the vertex check, so the limit applies to the submitted vertices.
        draft = draft.repairForApply();
        // A confirmed edit takes the whole-surface path instead of per-block slices.
        if (confirmed) return applySurface(player, live, draft);
        // An unchanged draft is a successful no-op.
        if (draft.equals(document)) return "";

        // Slices are keyed by each member's offset from the grid origin; a missing slice means the
        // draft no longer reaches that cell.
        var slices = ArmorGroupGeometry.cut(draft, members().stream()
                .map(member -> member.pos.subtract(origin())).toList());
        // Changes are gathered as runnables so nothing happens until every slice has passed its
        // checks.
        var commits = new ArrayList<Runnable>();
        var notifications = new ArrayList<Runnable>();
        var emptyCells = new ArrayList<PolyBlockEntity>();
        var creations = new java.util.LinkedHashMap<BlockPos, PolyShape>();
        for (var member : members()) {
            var be = live.get(member.pos);
            var slice = slices.get(member.pos.subtract(origin()));
            if (member.vacant) {
                if (slice != null) {
                    PolyShape next = slice.document();
                    requireOpenableDocument(next);
                    next.compile();
                    creations.put(member.pos, next);
                }
                continue;
            }
            // An existing block whose cell is now empty is removed rather than left with an empty
            // shape.
            if (slice == null) {
                emptyCells.add(be);
                continue;
            }
            var armor = (PolyArmorAccess) be;
            // Damaged blocks take the new mesh while keeping their holes, instead of receiving a
            // fresh document.
            if (armor.fireControl$armorDamage().damaged()) {
                commits.add(() -> armor.fireControl$armorDamage().installKeepingHoles(slice.mesh(), false));
                notifications.add(armor::fireControl$armorChanged);
            } else {
                PolyShape next = slice.document();
                requireOpenableDocument(next);
                next.compile(); // Preflight all split cells before any of them changes.
                commits.add(() -> be.stageDocument(next));
                notifications.add(be::publishGeometryChange);
            }
        }
        // Break events fire for every removal before anything changes, so one cancelled event
        // aborts the whole edit.
        var removals = emptyCells.stream().map(cell -> prepareRemoval(player, cell)).toList();
        if (!removals.isEmpty()) {
            if (player.containerMenu != this || !stillValid(player)) return "permission";
            // Event listeners ran in between, so the menu and group are checked again before
            // committing.
            requireMatchingGroup(player, Set.of());
        }
        if (!creations.isEmpty()) {
            // Placement returns a publish step that runs with the other notifications, and
            // receives a check that allows the cells being created to be occupied.
            notifications.add(ArmorBlueprintPlacement.place(player, creations, () -> {
                if (player.containerMenu != this || !stillValid(player)) throw invalid("permission");
                requireMatchingGroup(player, creations.keySet());
            }));
        }
        // Commits run only after all preflight and checks pass, and notifications follow all block
        // changes.
        commits.forEach(Runnable::run);
        boolean removedAll = true;
        for (var removal : removals) if (!removeCell(player, removal)) removedAll = false;
        notifications.forEach(Runnable::run);
        // A per-block edit invalidates the saved group surface, so the anchor drops it and later
        // opens flood-fill again.
        if (level.getBlockEntity(pos) instanceof PolyBlockEntity anchor) {
            anchor.getPersistentData().remove("FireControlGroupSurface");
            anchor.setChanged();
        }
        // A failed removal leaves the edit partly applied and is reported as changed.
        return removedAll ? "" : "changed";
        } catch (IllegalArgumentException rejected) {
            return rejected.getMessage();
        }
    }

    /**
     * Writes a whole-surface edit: every member gets its cut document with collision boxes, vacant
     * cells with content become new blocks, and the full draft is saved on each committed block so
     * openSavedSurface can restore it.
     */
    private String applySurface(ServerPlayer player, Map<BlockPos, PolyBlockEntity> live, PolyShape draft) {
        // Building a blueprint-style snapshot here checks that the saved surface will fit in an
        // open packet when it is reopened.
        checkedData(new Snapshot(pos, members(), snapshot.grid, draft, true, null));
        var cells = ArmorGroupSurface.cut(draft, members().stream()
                .map(member -> member.pos.subtract(origin())).toList());
        var creations = new java.util.LinkedHashMap<BlockPos, PolyShape>();
        var collision = new java.util.LinkedHashMap<BlockPos, List<com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Box>>();
        // All cell documents are checked before anything is placed or staged.
        cells.values().forEach(cell -> requireOpenableDocument(cell.document()));
        for (var member : members()) {
            if (!member.vacant) continue;
            var cell = cells.get(member.pos.subtract(origin()));
            // Vacant cells with neither faces nor collision are not created.
            if (cell.document().baseFaces().isEmpty() && cell.collision().isEmpty()) continue;
            creations.put(member.pos, cell.document());
            collision.put(member.pos, cell.collision());
        }
        Runnable publishNew = () -> { };
        if (!creations.isEmpty()) {
            publishNew = ArmorBlueprintPlacement.place(player, creations, () -> {
                if (player.containerMenu != this || !stillValid(player)) throw invalid("permission");
                requireMatchingGroup(player, creations.keySet());
            }, true, collision);
        }
        // New blocks are looked up from the level, since live only holds blocks that existed when
        // the menu opened.
        var committed = new ArrayList<PolyBlockEntity>();
        for (var member : members()) {
            PolyBlockEntity block = live.get(member.pos);
            if (block == null && creations.containsKey(member.pos)) {
                block = (PolyBlockEntity) level.getBlockEntity(member.pos);
            }
            if (block == null) continue;
            // The edited damage mesh is cleared before staging, so the block takes the staged
            // document with its collision boxes.
            var cell = cells.get(member.pos.subtract(origin()));
            ((PolyArmorAccess) block).fireControl$armorDamage().clearEditedMesh();
            block.stageDocument(cell.document(), true, cell.collision());
            block.getPersistentData().remove("FireControlGroupSurface");
            committed.add(block);
        }
        // Members and revisions are recorded after staging, so the saved surface is reopened only
        // while every block still carries this revision.
        var metadata = new CompoundTag();
        metadata.putIntArray("Bounds", new int[]{draft.bounds().x(), draft.bounds().y(), draft.bounds().z()});
        metadata.putLong("Origin", origin().asLong());
        metadata.putIntArray("Graph", draft.packed());
        metadata.putLongArray("Members",
                committed.stream().mapToLong(block -> block.getBlockPos().asLong()).toArray());
        metadata.putIntArray("Revisions",
                committed.stream().mapToInt(PolyBlockEntity::revision).toArray());
        // Each block gets its own copy of the tag.
        for (var block : committed) {
            block.getPersistentData().put("FireControlGroupSurface", metadata.copy());
        }
        // Existing blocks publish before the publish step of newly placed ones.
        committed.forEach(PolyBlockEntity::publishGeometryChange);
        publishNew.run();
        return "";
    }

    /**
     * A block queued for removal, with the items to give back, computed before any change.
     */
    private record Removal(PolyBlockEntity block, List<ItemStack> refunds) {}

    /**
     * Posts a break event and throws permission if it is cancelled. Creative players get no
     * refunds; others get the block's drops as if broken bare-handed, plus a copy of the consumed
     * item.
     */
    private static Removal prepareRemoval(ServerPlayer player, PolyBlockEntity be) {
        var level = player.serverLevel();
        var pos = be.getBlockPos();
        var state = be.getBlockState();
        var event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) throw invalid("permission");
        if (player.isCreative()) return new Removal(be, List.of());
        var refunds = new ArrayList<ItemStack>(
                Block.getDrops(state, level, pos, be, player, ItemStack.EMPTY));
        if (!be.getConsumedItem().isEmpty()) refunds.add(be.getConsumedItem().copy());
        return new Removal(be, refunds);
    }

    /**
     * Destroys the block without world drops and hands the precomputed refunds to the player.
     * Returns false if the block entity changed since preparation or destruction failed, restoring
     * the consumed item in that case when the block is still there.
     */
    private static boolean removeCell(ServerPlayer player, Removal removal) {
        var be = removal.block;
        var level = player.serverLevel();
        var pos = be.getBlockPos();
        if (level.getBlockEntity(pos) != be) return false;
        var material = be.getConsumedItem();
        be.setConsumedItem(ItemStack.EMPTY); // avoid internal block-destroy duplication
        if (!level.destroyBlock(pos, false, player)) {
            if (level.getBlockEntity(pos) == be) be.setConsumedItem(material);
            return false;
        }
        for (var refund : removal.refunds) player.getInventory().placeItemBackInInventory(refund);
        return true;
    }

    /**
     * Breadth-first fill over the six face neighbours from the anchor, collecting loaded,
     * unremoved poly blocks in the anchor's scope in visiting order until limit is reached. When
     * selection is set, only its positions qualify. A reachable block the player may not interact
     * with aborts the fill with permission.
     */
    private static Map<BlockPos, PolyBlockEntity> collect(
            ServerPlayer player, BlockPos anchor, @Nullable Set<BlockPos> selection, int limit) {
        var level = player.level();
        var result = new java.util.LinkedHashMap<BlockPos, PolyBlockEntity>();
        var queue = new ArrayDeque<BlockPos>();
        var seen = new HashSet<BlockPos>();
        queue.add(anchor);
        var scope = scope(level, anchor);
        while (!queue.isEmpty() && result.size() < limit) {
            var pos = queue.remove();
            // Positions can be queued more than once; seen skips repeats.
            if ((selection != null && !selection.contains(pos)) || !seen.add(pos) || !level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof PolyBlockEntity block)
                    || block.isRemoved() || scope(level, pos) != scope) {
                continue;
            }
            if (!level.mayInteract(player, pos)) throw invalid("permission");
            result.put(pos, block);
            for (var side : Direction.values()) queue.add(pos.relative(side));
        }
        return result;
    }

    /**
     * Without Sable every position maps to null, so scope comparisons always match.
     */
    @Nullable private static Object scope(Level level, BlockPos pos) {
        return ModList.get().isLoaded("sable") ? SableScope.at(level, pos) : null;
    }

    /**
     * Keeps the Sable reference in its own class, so it is loaded only when scope finds the mod
     * present.
     */
    private static final class SableScope {
        static Object at(Level level, BlockPos pos) {
            return Sable.HELPER.getContaining(level, pos);
        }
    }

    /**
     * Reasons travel as exception messages; apply turns them into its return value, while the open
     * methods let them propagate to their caller.
     */
    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException(reason);
    }
}
