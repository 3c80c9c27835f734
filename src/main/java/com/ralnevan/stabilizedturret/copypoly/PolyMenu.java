/*
 * A container menu with no item slots for editing one polyhedron block; it carries the block
 * position, the shape document, its preview geometry and the revision at open time. The client
 * builds it from a network buffer holding position, packed graph and revision, the server from
 * block entity data, and both paths end in the protected constructor. One static MultiEditor hook,
 * shared by all menus, handles the multi-edit button for single-block documents on the server.
 * stillValid keeps the menu open only while the block, its entity, the player's reach and build
 * permission all hold.
 */
package com.ralnevan.stabilizedturret.copypoly;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class PolyMenu extends AbstractContainerMenu {
    @FunctionalInterface
    public interface MultiEditor {
        void open(ServerPlayer player, PolyMenu menu);
    }

    public static final int MULTI_EDIT_BUTTON = 1;
    // Byte budget for the menu-open payload: a fixed header plus the packed graph.
    protected static final int MAX_OPEN_BYTES = 32_600;

    public static void requireOpenableDocument(PolyShape document) {
        // Payload is 13 header bytes plus the VarInt-encoded graph; a graph of 1000 values each
        // below 128 costs 2 bytes of length plus 1000.
        if (13 + packedGraphBytes(document.packed()) > MAX_OPEN_BYTES)
            throw new IllegalArgumentException("multi_complex");
    }

    /**
     * Length prefix plus each value's VarInt size: 1 byte below 128, up to 5 bytes, and negative
     * values always take 5.
     */
    protected static int packedGraphBytes(int[] data) {
        int bytes = VarInt.getByteSize(data.length);
        for (int value : data) {
            bytes += VarInt.getByteSize(value);
        }
        return bytes;
    }

    /**
     * Null until bound, which turns the multi-edit button off for every menu.
     */
    private static MultiEditor multiEditor;

    public static void bindMultiEditor(MultiEditor opener) {
        multiEditor = opener;
    }

    public static boolean hasMultiEditor() {
        return multiEditor != null;
    }

    public final BlockPos pos;
    public final Polyhedron initial;
    public final PolyShape document;
    public final int revision;
    private final Level level;
    private final PolyBlockEntity target;

    public PolyMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Read order must match the writer: position, packed graph capped at PolyShape.MAX_PACKED
        // entries, then revision.
        this(id, inv, buf.readBlockPos(),
                PolyShape.fromPacked(buf.readVarIntArray(PolyShape.MAX_PACKED)),
                buf.readVarInt());
    }

    public PolyMenu(int id, Inventory inv, BlockPos pos, Polyhedron initial, int revision) {
        this(id, inv, pos, PolyShape.fromGeometry(initial), revision);
    }

    public PolyMenu(int id, Inventory inv, BlockPos pos, PolyShape document, int revision) {
        this(Copypoly.MENU.get(), id, inv, pos, document, revision);
    }

    protected PolyMenu(
            MenuType<?> type, int id, Inventory inv,
            BlockPos pos, PolyShape document, int revision) {
        super(type, id);
        this.pos = pos.immutable();
        this.document = document;
        // initial is derived from the document, so both describe the same shape.
        this.initial = document.previewGeometry();
        this.revision = revision;
        this.level = inv.player.level();
        // Captured once at open; null when no polyhedron block entity stands there.
        this.target = level.getBlockEntity(pos) instanceof PolyBlockEntity be ? be : null;
    }

    public boolean multiBlock() {
        return this.document.bounds().multiBlock();
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Accepted only for the multi-edit id, a single-block document, a bound editor and a
        // server player whose open menu is this one.
        if (button != MULTI_EDIT_BUTTON || multiBlock() || multiEditor == null
                || !(player instanceof ServerPlayer server) || player.containerMenu != this)
            return false;
        multiEditor.open(server, this);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The block entity identity check is skipped on the client; the reach argument offsets the
        // player's own range so the allowed distance totals 16 blocks.
        return player.isAlive() && player.level() == this.level
                && this.level.getBlockState(pos).is(Copypoly.POLY.get())
                && (this.level.isClientSide
                || target != null && !target.isRemoved() && level.getBlockEntity(pos) == target)
                && player.canInteractWithBlock(pos, 16.0 - player.blockInteractionRange())
                && player.mayBuild();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
