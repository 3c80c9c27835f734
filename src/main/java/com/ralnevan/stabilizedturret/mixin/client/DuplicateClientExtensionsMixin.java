/*
 * Makes client extension registration tolerate exact repeats. Each of the four register methods is
 * checked at its head against a per-kind identity map. Each map records, for every target, the
 * implementation class first registered for it. A call whose targets were all already recorded
 * with the same extension class is cancelled. Any unrecorded target lets the original method run
 * and is then recorded; a target recorded with a different class also lets it run, but nothing is
 * recorded. The maps belong to the event instance, so repeats are only detected within one event.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RegisterClientExtensionsEvent.class, remap = false)
public abstract class DuplicateClientExtensionsMixin {

    /**
     * Keyed by identity rather than equals. Values are extension classes, so two distinct
     * instances of one extension class count as the same registration.
     */
    @Unique
    private final Map<Object, Class<?>> createFireControl$blockExtensions = new IdentityHashMap<>();

    @Unique
    private final Map<Object, Class<?>> createFireControl$itemExtensions = new IdentityHashMap<>();

    @Unique
    private final Map<Object, Class<?>> createFireControl$mobEffectExtensions = new IdentityHashMap<>();

    @Unique
    private final Map<Object, Class<?>> createFireControl$fluidTypeExtensions = new IdentityHashMap<>();

    @Inject(method = "registerBlock(Lnet/neoforged/neoforge/client/extensions/common/IClientBlockExtensions;[Lnet/minecraft/world/level/block/Block;)V", at = @At("HEAD"), cancellable = true)
    private void createFireControl$ignoreRepeatedBlockExtensions(
            IClientBlockExtensions extension,
            Block[] blocks,
            CallbackInfo callback) {
        if (createFireControl$isExactRepeat(
                createFireControl$blockExtensions,
                extension,
                blocks))
            callback.cancel();
    }

    @Inject(method = "registerItem(Lnet/neoforged/neoforge/client/extensions/common/IClientItemExtensions;[Lnet/minecraft/world/item/Item;)V", at = @At("HEAD"), cancellable = true)
    private void createFireControl$ignoreRepeatedItemExtensions(
            IClientItemExtensions extension,
            Item[] items,
            CallbackInfo callback) {
        if (createFireControl$isExactRepeat(
                createFireControl$itemExtensions,
                extension,
                items))
            callback.cancel();
    }

    @Inject(method = "registerMobEffect(Lnet/neoforged/neoforge/client/extensions/common/IClientMobEffectExtensions;[Lnet/minecraft/world/effect/MobEffect;)V", at = @At("HEAD"), cancellable = true)
    private void createFireControl$ignoreRepeatedMobEffectExtensions(
            IClientMobEffectExtensions extension,
            MobEffect[] effects,
            CallbackInfo callback) {
        if (createFireControl$isExactRepeat(
                createFireControl$mobEffectExtensions,
                extension,
                effects))
            callback.cancel();
    }

    @Inject(method = "registerFluidType(Lnet/neoforged/neoforge/client/extensions/common/IClientFluidTypeExtensions;[Lnet/neoforged/neoforge/fluids/FluidType;)V", at = @At("HEAD"), cancellable = true)
    private void createFireControl$ignoreRepeatedFluidTypeExtensions(
            IClientFluidTypeExtensions extension,
            FluidType[] fluidTypes,
            CallbackInfo callback) {
        if (createFireControl$isExactRepeat(
                createFireControl$fluidTypeExtensions,
                extension,
                fluidTypes))
            callback.cancel();
    }

    @Unique
    private static boolean createFireControl$isExactRepeat(
            Map<Object, Class<?>> seen, Object extension, Object[] targets) {
        // Null or empty input is never treated as a repeat, so the original method handles it
        // exactly as it would without this hook.
        if (extension == null || targets == null || targets.length == 0)
            return false;

        Class<?> implementation = extension.getClass();
        boolean allSeen = true;
        // The first pass only reads. A target recorded with a different class returns false at
        // once and leaves the map unchanged. A null target is never found, so an array containing
        // null is never a repeat.
        for (Object target : targets) {
            Class<?> previous = seen.get(target);
            if (previous == null)
                allSeen = false;
            else if (previous != implementation)
                return false;
        }
        // Example: class A was registered for blocks X and Y. A later call with A for [X, Y] is
        // cancelled, while A for [X, Z] runs and records Z.
        if (allSeen)
            return true;
        // Recording happens only once the call is known to proceed. putIfAbsent keeps the first
        // class for targets already seen, and null entries are skipped.
        for (Object target : targets) {
            if (target != null)
                seen.putIfAbsent(target, implementation);
        }
        return false;
    }
}
