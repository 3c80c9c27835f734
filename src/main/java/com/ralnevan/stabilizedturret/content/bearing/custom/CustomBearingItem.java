/*
 * Places a custom bearing by attaching it to the clicked face of a block, rather than by setting a
 * block in the world. Range, permission and occupancy checks run on both sides. The attach itself,
 * item use, sound and game event happen only on the server.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public final class CustomBearingItem extends BlockItem {
    CustomBearingItem(CustomBearingBlock block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos support = context.getClickedPos();
        // The bearing goes into the neighbouring cell on the clicked face. The clicked support
        // block must not be air.
        BlockPos cell = support.relative(context.getClickedFace());
        // The world-border test uses the cell center projected out of any sub-level, since the
        // cell may be in sub-level coordinates. The click also fails if a custom bearing already
        // occupies the cell.
        if (player == null || !player.mayBuild() || player.isSpectator() || level.getBlockState(support).isAir()
                || !Level.isInSpawnableBounds(cell) || level.isOutsideBuildHeight(cell)
                || !level.getWorldBorder().isWithinBounds(Sable.HELPER.projectOutOfSubLevel(level, cell.getCenter()))
                || CustomBearings.at(level, cell) != null) return InteractionResult.FAIL;
        // A failed permission check or a failed attach returns FAIL before anything is consumed.
        if (level instanceof ServerLevel server) {
            if (!server.mayInteract(player, support)
                    || !player.mayUseItemAt(cell, context.getClickedFace(), context.getItemInHand())
                    || !CustomBearings.attach(server, support, context.getClickedFace()))
                return InteractionResult.FAIL;
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            var sound = SoundType.METAL;         Vec3 middle = Sable.HELPER.projectOutOfSubLevel(level, cell.getCenter());
            // Volume is averaged with 1.0 and pitch scaled by 0.8. The sound plays at the
            // projected world position.
            server.playSound(null, middle.x, middle.y, middle.z, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            server.gameEvent(player, GameEvent.BLOCK_PLACE, cell);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
