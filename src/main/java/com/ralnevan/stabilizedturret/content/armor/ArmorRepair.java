/*
 * Clears the holes of damaged polyhedral armor by spending composite plates, one plate per cell. A
 * right-click on a holed cell patches that cell through repair. repair can also walk a selection
 * of further cells on the same body, up to a limit, each through repairAt, which lets event
 * listeners veto it. repair announces all changes together once the loop ends.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModItems;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/// Connected composite-plate patching for placed polyhedral armor.
public final class ArmorRepair {

    private static final ItemAbility REPAIR =
        ItemAbility.get("create_fire_control:armor_repair");

    private ArmorRepair() {}

    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getUseBlock() == TriState.FALSE || event.getUseItem() == TriState.FALSE) return;
        if (!event.getItemStack().is(ModItems.COMPOSITE_ARMOR_PLATE.get())) return;
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof PolyBlockEntity block)) return;
        // The cast assumes every PolyBlockEntity also implements PolyArmorAccess.
        if (((PolyArmorAccess) block).fireControl$armorDamage().holes().isEmpty()) return;
        if (player instanceof ServerPlayer server) {
            // If nothing was patched, the event is left alone, so normal block and item use
            // proceeds.
            if (repair(server, event.getHand(), pos, event.getFace(), List.of(), 1) == 0) return;
        } else if (!(level.isClientSide && player.mayBuild())) {
            return;
        }
        // Cancelling with a sided success stops further handling of the click on both sides.
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        event.setCanceled(true);
    }

    public static int repair(ServerPlayer player, InteractionHand hand, BlockPos anchor, Direction face, Collection<BlockPos> selection, int limit) {
        ServerLevel level = player.serverLevel();
        ItemStack plate = player.getItemInHand(hand);
        if (limit <= 0 || !plate.is(ModItems.COMPOSITE_ARMOR_PLATE.get()) || !player.mayBuild()
            || !level.mayInteract(player, anchor) || !level.hasChunkAt(anchor)
            || !(level.getBlockEntity(anchor) instanceof PolyBlockEntity)) return 0;
        // Outside instant-build mode, the limit cannot exceed the plates held; e.g. limit 10 with
        // 3 plates allows 3 cells.
        if (!player.getAbilities().instabuild) limit = Math.min(limit, plate.getCount());
        SubLevel body = Sable.HELPER.getContaining(level, anchor);
        List<PolyArmorAccess> repaired = new ArrayList<>();
        // The anchor is tried first and counts toward the limit.
        PolyArmorAccess armor = repairAt(player, hand, anchor, face, plate);
        if (armor != null) repaired.add(armor);
        for (BlockPos pos : selection) {
            if (repaired.size() >= limit || plate.isEmpty()) break;
            // Selection cells only count when they share the anchor's containing sub-level,
            // compared by identity, so patching does not cross onto another body.
            if (pos.equals(anchor) || !level.hasChunkAt(pos) || Sable.HELPER.getContaining(level, pos) != body) continue;
            armor = repairAt(player, hand, pos, face, plate);
            if (armor != null) repaired.add(armor);
        }
        // Notify changes once at the end, after every cell has been cleared.
        for (PolyArmorAccess changed : repaired) changed.fireControl$armorChanged();
        if (!repaired.isEmpty()) {
            level.playSound(null, anchor, SoundEvents.IRON_GOLEM_REPAIR, SoundSource.BLOCKS, 0.8F, 1);
        }
        return repaired.size();
    }

    private static PolyArmorAccess repairAt(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face, ItemStack plate) {
        ServerLevel level = player.serverLevel();
        if (!level.mayInteract(player, pos) || !(level.getBlockEntity(pos) instanceof PolyBlockEntity block)
            || block.isRemoved()) {
            return null;
        }
        PolyArmorAccess armor = (PolyArmorAccess) block;
        ArmorDamage damage = armor.fireControl$armorDamage();
        if (damage.holes().isEmpty()) return null;
        // A synthetic hit at the centre of the chosen face gives listeners a usable context for
        // the tool event.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        BlockEvent.BlockToolModificationEvent event = new BlockEvent.BlockToolModificationEvent(
            block.getBlockState(), new UseOnContext(player, hand, hit), REPAIR, false);
        // Listeners may swap the held stack or replace the block entity, so both are re-checked.
        // clearHoles runs last, so holes are only cleared once every check has passed.
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || plate != player.getItemInHand(hand)
            || plate.isEmpty() || level.getBlockEntity(pos) != block || !damage.clearHoles()) {
            return null;
        }
        // One plate is used per patched cell; the caller sends the change notifications.
        plate.consume(1, player);
        return armor;
    }
}
