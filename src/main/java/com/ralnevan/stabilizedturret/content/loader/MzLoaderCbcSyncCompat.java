/*
 * Pushes a breech block entity's current NBT into the Create contraption carrying the cannon, at
 * the entry for the contraption's start position, then sends that one entry to every player
 * tracking the Sable sub-level. The loader overload takes the sub-level id from the loader's
 * cannon-mount binding and hands off to the level overload. That overload returns without effect
 * when any argument is null, the sub-level is not a server sub-level, the entity is not a
 * contraption entity, or no block sits at the start position.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.multiloader.NetworkPlatform;
import rbasamoyai.createbigcannons.network.ClientboundUpdateContraptionPacket;

//Writes the breech block entity's data back into the cannon contraption's block map
//and sends the updated block to players tracking the sub-level.
public final class MzLoaderCbcSyncCompat {

    public static void sync(CannonAutoLoader loader, Entity cannonEntity, BlockEntity breech) {
        if (loader == null || loader.getLevel() == null || cannonEntity == null || breech == null)
            return;
        BindingRef binding = loader.getCannonMountBinding();
        sync(loader.getLevel(), binding == null ? null : binding.subLevelId(), cannonEntity, breech);
    }

    public static void sync(Level level, UUID subLevelId, Entity cannonEntity, BlockEntity breech) {
        if (level == null || subLevelId == null || cannonEntity == null || breech == null)
            return;
        // Only a server sub-level supplies the tracking players that the packet goes to.
        if (!(SubLevelContainer.getContainer(level).getSubLevel(subLevelId) instanceof ServerSubLevel subLevel))
            return;
        if (!(cannonEntity instanceof AbstractContraptionEntity contraptionEntity)
                || !(contraptionEntity.getContraption() instanceof Contraption contraption))
            return;
        //getStartPos is looked up reflectively; if it is missing the sync is skipped.
        Object rawStart;
        try {
            Method method = contraption.getClass().getMethod("getStartPos");
            rawStart = method.invoke(contraption);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return;
        }
        // A null or non-BlockPos result also skips the sync.
        if (!(rawStart instanceof BlockPos start))
            return;
        StructureTemplate.StructureBlockInfo oldInfo = contraption.getBlocks().get(start);
        if (oldInfo == null)
            return;
        CompoundTag data = breech.saveWithFullMetadata(cannonEntity.level().registryAccess());
        // Drops the world coordinates added by saveWithFullMetadata; the entry keeps the position
        // and state it already had, and only its NBT changes.
        data.remove("x"); data.remove("y"); data.remove("z");
        StructureTemplate.StructureBlockInfo updated = new StructureTemplate.StructureBlockInfo(
                oldInfo.pos(), oldInfo.state(), data);
        // Replaces the map entry in place, so later reads of the contraption see the new breech
        // data.
        contraption.getBlocks().put(start, updated);
        ClientboundUpdateContraptionPacket packet =
                ClientboundUpdateContraptionPacket.entity(contraptionEntity, start, updated);
        // Only tracking players found as a ServerPlayer in the sub-level's level get the packet.
        for (UUID playerId : subLevel.getTrackingPlayers())
            if (subLevel.getLevel().getPlayerByUUID(playerId) instanceof ServerPlayer player)
                NetworkPlatform.sendToClientPlayer(packet, player);
    }

    private MzLoaderCbcSyncCompat() {}
}
