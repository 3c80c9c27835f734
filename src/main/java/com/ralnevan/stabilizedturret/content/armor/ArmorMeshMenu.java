/*
 * Menu for editing a Poly block's armor mesh, bound to a block position and a revision number; the
 * buffer constructor reads both in that order. The snapshot and result fields are plain holders,
 * and result is handed out once. Button 1 opens the group menu on the server, and failures are
 * sent back as an ArmorMeshResultPayload.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.network.ArmorMeshResultPayload;
import com.ralnevan.stabilizedturret.registry.PolyArmorMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Editor menu for the armor mesh of a Poly block. */
public final class ArmorMeshMenu extends AbstractContainerMenu {
    public final BlockPos pos; public final int revision;
    /**
     * target is the block entity present when the menu opened; stillValid compares against it, so
     * a replaced block entity ends the menu.
     */
    private final Level level; private final BlockEntity target; private EditableArmorMesh snapshot; private String result;
    public ArmorMeshMenu(int id, Inventory inv, RegistryFriendlyByteBuf data) { this(id, inv, data.readBlockPos(), data.readVarInt()); }
    public ArmorMeshMenu(int id, Inventory inv, BlockPos pos, int revision) { super(PolyArmorMenus.EDITOR.get(), id); this.pos = pos.immutable(); this.revision = revision; level = inv.player.level(); target = level.getBlockEntity(pos); }
    public EditableArmorMesh snapshot() { return snapshot; } public void snapshot(EditableArmorMesh value) { snapshot = value; }
    /**
     * takeResult returns the pending message and clears it, so each result is consumed once.
     */
    public void result(String value) { result = value; } public String takeResult() { String value = result; result = null; return value; }
    /**
     * The client checks only the block type; the server also requires the same unremoved block
     * entity at pos. The 16 - range buffer makes the allowed reach 16 blocks whatever the player's
     * own interaction range.
     */
    @Override public boolean stillValid(Player player) { return player.isAlive() && player.mayBuild() && player.level() == level && level.getBlockState(pos).is(Copypoly.POLY.get()) && (level.isClientSide || target != null && !target.isRemoved() && level.getBlockEntity(pos) == target) && player.canInteractWithBlock(pos, 16.0 - player.blockInteractionRange()); }
    /** Button 1 opens the group menu for the same block. */
    @Override public boolean clickMenuButton(Player player, int id) {
        // Other ids and client-side calls return false; id 1 on the server returns true even when
        // it fails.
        if (id != 1 || !(player instanceof ServerPlayer server)) return false;
        // A player whose open menu is not this one, or who fails stillValid, gets "permission"; an
        // IllegalArgumentException from opening the group menu is reported the same way.
        try { if (player.containerMenu != this || !stillValid(player)) throw new IllegalArgumentException("permission"); ArmorGroupMenu.open(server, pos, revision); }
        catch (IllegalArgumentException error) { PacketDistributor.sendToPlayer(server, new ArmorMeshResultPayload(containerId, error.getMessage()), new CustomPacketPayload[0]); }
        return true;
    }
    /**
     * The menu has no slots, so shift-click moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
