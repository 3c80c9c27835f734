/*
 * Lets a player load portable anti-air missile items into slot 0 of a launcher block, and spawns
 * one missile entity per shot from that slot. Loading runs from rightClick into load, and only the
 * server changes the container. A shot starts from one of two entry points. fire is the guided
 * path: it needs a live computer that lists this launcher binding and reports its guidance as
 * ready. fireFromRedstone fires without a computer, so no guidance is attached. Both entry points
 * share launch, which spawns the entity at the launcher's muzzle and adds carrier velocity. launch
 * takes the round out of the container only after the world accepts the entity.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Loads Mianbao portable anti-air missiles into launchers and fires them. */
@EventBusSubscriber(modid = "create_fire_control")
public final class OrdinaryAirDefenseLauncher {
    /**
     * Matches the item's registry id against one fixed namespace and path, and returns false for
     * an empty stack.
     */
    public static boolean isRound(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return !stack.isEmpty()
                && id.getNamespace().equals("mianbaos_modernwarfare")
                && id.getPath().equals("portableantiairmissile");
    }

    /**
     * Any block entity that is not a container, or has no slots, gives false, as does a slot 0
     * that holds anything other than a missile item.
     */
    public static boolean hasRound(BlockEntity launcher) {
        return launcher instanceof Container container
                && container.getContainerSize() > 0
                && isRound(container.getItem(0));
    }

    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // Returns early unless the held item is a missile and the clicked block is a launcher, so
        // every other right-click keeps its normal handling.
        if (!isRound(event.getItemStack())
                || !MianbaoAirDefenseCompat.isLauncher(event.getLevel().getBlockState(event.getPos()))) {
            return;
        }
        // The event is canceled on both logical sides so the default block and item interaction
        // does not run, and SUCCESS is reported as its result.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!event.getLevel().isClientSide()) {
            load(event.getLevel(), event.getPos(), event.getEntity(), event.getItemStack());
        }
    }

    /**
     * Checks the same conditions again on its own, so it can be called directly and not only from
     * the event. Returns false with nothing changed when called on the client, when the item is
     * not a round, when the block is not a launcher, or when no slot is available.
     */
    static boolean load(Level level, BlockPos pos, Player player, ItemStack held) {
        if (level.isClientSide() || !isRound(held)
                || !MianbaoAirDefenseCompat.isLauncher(level.getBlockState(pos))
                || !(level.getBlockEntity(pos) instanceof Container container)
                || container.getContainerSize() < 1) {
            return false;
        }
        ItemStack current = container.getItem(0);
        // Capacity is four rounds, or the container's stack limit if that is lower. For example, a
        // container that allows only 1 per slot gives a maximum of 1.
        int maximum = Math.min(4, container.getMaxStackSize());
        // Refuses to load when slot 0 holds some other item or is already full.
        if ((!current.isEmpty() && !isRound(current)) || current.getCount() >= maximum) {
            return false;
        }
        // Creative players fill the slot to the maximum at once and keep their item. Everyone else
        // adds one round, so a slot holding 2 with a maximum of 4 becomes 3 and the held stack
        // shrinks by one.
        int count = player.getAbilities().instabuild ? maximum : current.getCount() + 1;
        container.setItem(0, held.copyWithCount(count));
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        // Marks the launcher for saving and pushes a block update, so clients see the new round
        // count.
        container.setChanged();
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.CANDLE_PLACE, SoundSource.BLOCKS, 1f, 1f);
        // Shows the loaded count against the maximum, such as 3 of 4, in the overlay above the
        // hotbar.
        player.displayClientMessage(Component.translatable(
                "message.create_fire_control.aa_missile.ordinary_loaded", count, maximum), true);
        return true;
    }

    /**
     * Returns false and fires nothing unless the computer exists, is not removed, lists this
     * binding among its anti-air launchers, reports guidance ready, and the launcher holds a
     * round.
     */
    static boolean fire(
            Level level,
            BindingRef ref,
            BlockEntity launcher,
            StabilizerControllerBlockEntity computer
    ) {
        if (computer == null || computer.isRemoved()
                || !computer.getAaMissileLaunchers().contains(ref)
                || !computer.isOrdinaryAaGuidanceReady()
                || !hasRound(launcher)) {
            return false;
        }
        return launch(level, ref, launcher, computer);
    }

    /**
     * Does not check for a computer binding. It captures a binding from the position and passes a
     * null computer, so the missile flies without guidance.
     */
    public static boolean fireFromRedstone(Level level, BlockPos pos) {
        if (level.isClientSide() || !MianbaoAirDefenseCompat.isLauncher(level.getBlockState(pos))) {
            return false;
        }
        BlockEntity launcher = level.getBlockEntity(pos);
        if (!hasRound(launcher)) {
            return false;
        }
        return launch(level, BindingRef.capture(level, pos), launcher, null);
    }

    /** Shared launcher emission path; guidance is attached only when a computer is given. */
    @SuppressWarnings("null")
    private static boolean launch(
            Level level,
            BindingRef ref,
            BlockEntity launcher,
            StabilizerControllerBlockEntity computer
    ) {
        // Resolves the server's level for the same dimension. If there is no server, or the muzzle
        // position or direction cannot be found, nothing is spawned and no round is used.
        MinecraftServer server = level.getServer();
        ServerLevel root = server == null ? null : server.getLevel(level.dimension());
        Vec3 muzzle = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, ref);
        Vec3 direction = MianbaoAirDefenseCompat.getLauncherDirection(level, ref);
        if (root == null || muzzle == null || direction == null) {
            return false;
        }

        // If the missile entity type is not registered, the lookup yields null and the launch
        // fails with the round still in place.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath(
                        "mianbaos_modernwarfare",
                        "portableantiairmissiletanshe")).orElse(null);
        Entity missile = type == null ? null : type.create(root);
        if (missile == null) {
            return false;
        }

        missile.setPos(muzzle.x, muzzle.y, muzzle.z);
        // Samples carrier velocity at a point 2.6 blocks from the launcher block's centre along
        // its localDirection. This point is separate from the world muzzle used for the spawn
        // position.
        Vec3 localMuzzle = Vec3.atCenterOf(launcher.getBlockPos())
                .add(MianbaoAirDefenseCompat.localDirection(launcher.getBlockState()).scale(2.6));
        // Launch velocity is twice the direction plus the carrier velocity, with its length capped
        // at 17.015. For example, a direction of (0,0,1) with a carrier velocity of (0,0,16) gives
        // (0,0,18), which is scaled down to (0,0,17.015).
        Vec3 velocity = direction.scale(2.0).add(
                MianbaoAircraftCompat.carrierVelocityAtPoint(level, ref, localMuzzle));
        if (velocity.length() > 17.015d) {
            velocity = velocity.normalize().scale(17.015d);
        }
        MianbaoMissileCompat.setWorldVelocity(missile, velocity);
        // Records in the entity's persistent data that carrier velocity is already included in its
        // motion.
        missile.getPersistentData().putBoolean("MianbaoCarrierMotionApplied", true);
        missile.setSilent(true);
        missile.setNoGravity(true);
        // Arrow-based missiles get a base damage of 15 and cannot be picked up.
        if (missile instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(15d);
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        // Guidance is attached before the entity enters the world. If the world then rejects the
        // entity, a guided missile is undone through cancelLaunch, while an unguided one is simply
        // discarded.
        if (computer != null) {
            OrdinaryAirDefenseGuidance.adopt(missile, computer);
        }

        // The round is removed from the container only after the world accepts the entity, so a
        // failed spawn uses up nothing.
        if (!root.addFreshEntity(missile)) {
            if (computer != null) {
                OrdinaryAirDefenseGuidance.cancelLaunch(missile);
            } else {
                missile.discard();
            }
            return false;
        }

        ((Container) launcher).removeItem(0, 1);
        // Marks the launcher for saving and pushes a block update, so clients see the round count
        // drop.
        launcher.setChanged();
        level.sendBlockUpdated(
                launcher.getBlockPos(),
                launcher.getBlockState(),
                launcher.getBlockState(),
                Block.UPDATE_ALL);
        // Plays the launch sound at the muzzle at volume 5 and pitch 0.8.
        root.playSound(
                null,
                muzzle.x,
                muzzle.y,
                muzzle.z,
                BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath(
                        "mianbaos_modernwarfare",
                        "missile_launcher")),
                SoundSource.NEUTRAL,
                5f,
                0.8f);
        MianbaoMissileRemoteSync.broadcast(missile);
        return true;
    }

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private OrdinaryAirDefenseLauncher() {
    }
}
