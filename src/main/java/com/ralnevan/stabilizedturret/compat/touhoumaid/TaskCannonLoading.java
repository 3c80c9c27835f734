/*
 * Declares the maid task whose UID marks a maid as a cannon loader; MaidLoadingSeatPersistence
 * checks that UID at shutdown. It adds no brain behaviours and switches off wandering, panic and
 * eating, so it labels the maid and sets a search radius. The task is offered only when
 * cbcmodernwarfare is loaded and the cartridge item exists; that item also supplies the icon.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

public final class TaskCannonLoading implements IMaidTask {

    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "create_fire_control",
            "loading"
    );

    private static final ResourceLocation CARTRIDGE_ID = ResourceLocation.fromNamespaceAndPath(
            "create_fire_control",
            "apfsds_medium_cannon_cartridge"
    );

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public ItemStack getIcon() {
        // Falls back to an empty air stack when the cartridge id is not registered, so the icon
        // lookup never fails.
        if (!BuiltInRegistries.ITEM.containsKey(CARTRIDGE_ID)) {
            return Items.AIR.getDefaultInstance();
        }
        return BuiltInRegistries.ITEM.get(CARTRIDGE_ID).getDefaultInstance();
    }

    @Override
    public @Nullable SoundEvent getAmbientSound(final EntityMaid maid) {
        return null;
    }

    @Override
    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(final EntityMaid maid) {
        // No behaviours are added to the maid's brain for this task.
        return Collections.emptyList();
    }

    @Override
    public boolean isEnable(final EntityMaid maid) {
        // All three checks must pass; the non-air test rejects a lookup that resolves to air.
        return ModList.get().isLoaded("cbcmodernwarfare")
                && BuiltInRegistries.ITEM.containsKey(CARTRIDGE_ID)
                && BuiltInRegistries.ITEM.get(CARTRIDGE_ID) != Items.AIR;
    }

    @Override
    public boolean enableLookAndRandomWalk(final EntityMaid maid) {
        return false;
    }

    @Override
    public boolean enablePanic(final EntityMaid maid) {
        return false;
    }

    @Override
    public boolean enableEating(final EntityMaid maid) {
        return false;
    }

    @Override
    public float searchRadius(final EntityMaid maid) {
        // The maid searches within 5 blocks of itself.
        return 5.0F;
    }

    @Override
    public String getMaidActionSummary() {
        return "Sit on the Create seat nearest the closest loaded depot, then automatically load compatible ammunition";
    }
}
