/*
 * Hooks PolyBlock so armour state moves with the block. Damaged blocks open the armour menu
 * instead of the normal editor. Drops and pick-block copies carry damage and level in item data,
 * and placing such an item restores them on the server. Collision is emptied for entities that
 * ArmorProjectilePassage says pass through this position.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorProjectilePassage;
import com.ralnevan.stabilizedturret.content.armor.ArmorUpgrade;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModArmorUpgrades;
import com.ralnevan.stabilizedturret.registry.PolyArmorMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PolyBlock.class)
public abstract class PolyArmorBlockMixin {

    /**
     * Undamaged blocks skip this whole branch and open the normal editor.
     */
    @Inject(method = "openEditor", at = @At("HEAD"), cancellable = true)
    private void fireControl$editablePerforation(Level level, BlockPos pos, Player player, CallbackInfo ci) {
        if (level.getBlockEntity(pos) instanceof PolyBlockEntity be
                && be instanceof PolyArmorAccess armor
                && armor.fireControl$armorDamage().damaged()) {
            // The menu opens only for a server player allowed to build here. Cancelling happens
            // for every caller once the block is damaged, so the plain editor can never open on a
            // perforated block, even client-side.
            if (player instanceof ServerPlayer serverPlayer
                    && player.mayBuild() && level.mayInteract(player, pos)) {
                PolyArmorMenus.open(serverPlayer, pos, be);
            }
            ci.cancel();
        }
    }

    @Inject(method = "getDrops", at = @At("RETURN"))
    private void fireControl$dropDamage(BlockState state, LootParams.Builder params, CallbackInfoReturnable<List<ItemStack>> cir) {
        // Applies only when the loot context carries an armour block entity. Each returned stack
        // of this block's own item gets the armour copied in, and other drops are left untouched.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof PolyArmorAccess armor) {
            for (ItemStack stack : cir.getReturnValue()) {
                if (stack.is(state.getBlock().asItem())) {
                    fireControl$storeArmor(stack, armor);
                }
            }
        }
    }

    @Inject(method = "getCloneItemStack", at = @At("RETURN"))
    private void fireControl$cloneDamage(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player, CallbackInfoReturnable<ItemStack> cir) {
        // The pick-block stack is only tagged when it is this block's item, matching the drop
        // rule.
        if (level.getBlockEntity(pos) instanceof PolyArmorAccess armor
                && cir.getReturnValue().is(state.getBlock().asItem())) {
            fireControl$storeArmor(cir.getReturnValue(), armor);
        }
    }

    @Unique
    private static void fireControl$storeArmor(ItemStack stack, PolyArmorAccess armor) {
        // Damage goes into the CUSTOM_DATA component through the damage record's own write, and
        // the level through ArmorUpgrade.writeLevel. setPlacedBy reads both back.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, armor.fireControl$armorDamage()::write);
        ArmorUpgrade.writeLevel(stack, armor.fireControl$armorLevel());
    }

    @Inject(method = "setPlacedBy", at = @At("TAIL"))
    private void fireControl$placeDamage(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack, CallbackInfo ci) {
        // Runs after the block's own placement logic, and only on the server.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PolyArmorAccess armor) {
            // The level is set only when the stack carries an ARMOR_LEVEL component, so plain
            // items keep the entity default of 1.
            if (stack.has(ModArmorUpgrades.ARMOR_LEVEL.get())) {
                armor.fireControl$setArmorLevel(ArmorUpgrade.level(stack));
            }
            // copyTag gives a detached tag, and an item without custom data yields an empty one.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Damage is read and armorChanged fired only when bore or edited-mesh keys exist, so
            // undamaged items cause no revision bump or physics update.
            if (tag.contains("FireControlArmorBores") || tag.contains("FireControlArmorEditedMesh")) {
                armor.fireControl$armorDamage().read(tag);
                armor.fireControl$armorChanged();
            }
        }
    }

    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void fireControl$projectilePassage(BlockState state, BlockGetter level, BlockPos pos,
                                               CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        if (context instanceof EntityCollisionContext entityContext
                && ArmorProjectilePassage.ignores(entityContext.getEntity(), pos)) {
            // Entities ignored at this position get no collision at all, so they pass through the
            // block.
            cir.setReturnValue(Shapes.empty());
        }
    }
}
