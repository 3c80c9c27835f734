/*
 * Exercises the medium-cannon auto-loaders (MZ, AZ and Type 10) through the shared
 * CannonAutoLoader view on a running game. The tests cover four things: loading by hand,
 * redstone-driven cycles with a client animation payload, destruction by projectile hits, and
 * feeding a cannon mount bound by wrench, including a shot on the exact tick a cycle ends. The
 * helpers use(), hit(), POWER, PULSE and Dart stand in for a player's clicks, a redstone source, a
 * repeater pulse and another mod's projectile. Each test puts its blocks at its own coordinates
 * and sets them back to air in finally, so a failure does not leave blocks that disturb the next
 * case.
 */
package com.ralnevan.stabilizedturret.content.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;
import com.ralnevan.stabilizedturret.network.AzLoaderAnimationPayload;
import com.ralnevan.stabilizedturret.network.MzLoaderAnimationPayload;
import com.ralnevan.stabilizedturret.network.Type10LoaderAnimationPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest;
import com.ralnevan.stabilizedturret.content.cannon.MzCannonBreechBlockEntity;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.AssemblyException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

class LoaderTest {
    /** A redstone power source as the host's redstone block would be. */
    static final Block POWER = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };

    /**
     * Holds one loader block, the tick length of its cycle and the payload class expected to reach
     * the client when a cycle starts.
     */
    record Kind(Block block, int animationTicks, Class<?> animation) {}

    @Test
    void loadersTakeRoundsByHandAndCycleOneOnARisingRedstoneEdgeWhileTheClientAnimates() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        List<Kind> kinds = List.of(
                new Kind(ModBlocks.MZ_LOADER.get(), MzLoaderBlockEntity.ANIM_TICKS, MzLoaderAnimationPayload.class),
                new Kind(ModBlocks.AZ_LOADER.get(), AzLoaderBlockEntity.ANIM_TICKS, AzLoaderAnimationPayload.class),
                new Kind(ModBlocks.TYPE_10_LOADER.get(), Type10LoaderBlockEntity.ANIM_TICKS, Type10LoaderAnimationPayload.class));
        // The power block goes directly north of the loader, so placing it creates the rising edge
        // and removing it clears the edge for the next kind.
        BlockPos pos = new BlockPos(5100, 64, 0), power = pos.north();
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        for (Kind kind : kinds) {
            try {
                level.setBlockAndUpdate(pos, kind.block().defaultBlockState());
                var loader = (CannonAutoLoader) level.getBlockEntity(pos);
                // The tick syncs the new block entity to the client level, which is read on the
                // next line.
                game.server.tickServer();
                var client = (CannonAutoLoader) Minecraft.getInstance().level.getBlockEntity(pos);

                // Right-clicking with cartridges loads one round per click; other items are refused.
                ItemStack apfsds = new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get(), 2);
                use(game, pos, apfsds);
                use(game, pos, new ItemStack(ModCbcContent.ANNIHILATION_MEDIUM_CANNON_CARTRIDGE.get()));
                use(game, pos, new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_ROUND.get()));
                assertEquals(2, loader.getSlotCount());
                assertEquals(1, loader.getApfsdsCount());
                assertEquals(1, apfsds.getCount());

                // A rising edge starts one cycle and the client copy animates it; loading is locked meanwhile,
                // and one round is spent by the cycle's end.
                NetworkRegistry.clearDelivered();
                level.setBlockAndUpdate(power, POWER.defaultBlockState());
                game.server.tickServer();
                assertTrue(loader.isBusy());
                assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(d -> kind.animation().isInstance(d.payload())));
                assertTrue(client.isBusy());
                // This click comes while the loader is busy, so it is refused. The slot count
                // stays at 2 and the stack stays at 1.
                use(game, pos, apfsds);
                assertEquals(2, loader.getSlotCount());
                // Running exactly animationTicks ticks ends the cycle, and the round it used is
                // gone, leaving 1 slot.
                for (int i = 0; i < kind.animationTicks(); i++) game.server.tickServer();
                assertFalse(loader.isBusy());
                assertEquals(1, loader.getSlotCount());
            } finally {
                // The hand is emptied and the power block removed, so the next kind starts
                // unpowered and its own power placement is again a rising edge.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                level.setBlockAndUpdate(power, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }

    @Test
    void aShellOrOtherProjectileHittingALoadedLoaderSetsOffItsRoundsButAnEmptyOneStands() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        // The three loaders sit two blocks apart: shelled is AZ, darted is Type 10 and empty is
        // MZ. Only the first two get a round.
        BlockPos shelled = new BlockPos(5104, 64, 0), darted = shelled.east(2), empty = shelled.east(4);
        List<Entity> shells = new ArrayList<>();
        try {
            level.setBlockAndUpdate(shelled, ModBlocks.AZ_LOADER.get().defaultBlockState());
            level.setBlockAndUpdate(darted, ModBlocks.TYPE_10_LOADER.get().defaultBlockState());
            level.setBlockAndUpdate(empty, ModBlocks.MZ_LOADER.get().defaultBlockState());
            ((AzLoaderBlockEntity) level.getBlockEntity(shelled)).insertRound();
            ((Type10LoaderBlockEntity) level.getBlockEntity(darted)).insertRound();

            // A cannon shell flying into a block strikes it.
            for (BlockPos hit : List.of(shelled, empty)) {
                var shell = new StabilizedApfsdsProjectile(ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get(), level);
                shell.setPos(Vec3.atCenterOf(hit.above(2)));
                shell.setDeltaMovement(new Vec3(0, -3, 0));
                level.addFreshEntity(shell);
                shells.add(shell);
            }
            // One tick moves the shells into their target blocks.
            game.server.tickServer();
            // Any other projectile reaches the block through onProjectileHit.
            var dart = new Dart(DART, level);
            // onProjectileHit is called directly on each target's block state, with the Dart as
            // the projectile.
            for (BlockPos hit : List.of(darted, empty))
                level.getBlockState(hit).onProjectileHit(level, level.getBlockState(hit), hit(hit), dart);

            // Both loaded loaders are gone, block entity included. The unloaded MZ loader is still
            // in place even though it took a shell and a dart.
            assertTrue(level.getBlockState(shelled).isAir());
            assertNull(level.getBlockEntity(shelled));
            assertTrue(level.getBlockState(darted).isAir());
            assertTrue(level.getBlockState(empty).is(ModBlocks.MZ_LOADER.get()));
        } finally {
            // Any shells still present are discarded so they cannot hit later tests' blocks.
            shells.forEach(Entity::discard);
            for (BlockPos pos : List.of(shelled, darted, empty)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void aLoaderBoundToACannonMountFeedsItsEmptyBreechOnItsOwn() throws AssemblyException {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        BlockPos loaderPos = new BlockPos(5110, 64, 0), mountPos = loaderPos.east(2);
        player.setPos(loaderPos.getX() + 1.5, loaderPos.getY(), loaderPos.getZ() + 2.5);
        PitchOrientedContraptionEntity cannon = null;
        try {
            // A mount carrying a medium cannon with an MZ breech, assembled from the world.
            level.setBlockAndUpdate(loaderPos, ModBlocks.MZ_LOADER.get().defaultBlockState());
            // The helper builds and assembles the mounted cannon with the MZ breech, and its
            // contraption entity is discarded in finally.
            cannon = CannonBreechTest.mountedMediumCannon(level, mountPos, ModCbcContent.MZ_CANNON_BREECH.get(), 1);
            var contraption = (MountedMediumcannonContraption) cannon.getContraption();
            // The breech block entity is read from the contraption's present block entities at its
            // start position, not from the world.
            var breech = (MzCannonBreechBlockEntity) contraption.presentBlockEntities.get(contraption.getStartPos());

            // Wrench the loader, then the mount: the loader is bound to it.
            var loader = (MzLoaderBlockEntity) level.getBlockEntity(loaderPos);
            // Wrenching the loader and then the mount binds the loader to that mount, so the order
            // of the two clicks matters.
            for (BlockPos clicked : List.of(loaderPos, mountPos)) use(game, clicked, AllItems.WRENCH.asStack());
            assertEquals(mountPos, loader.getCannonMountBinding().pos());
            // The first click leaves one cartridge in hand. The next click reuses that same stack
            // from the main hand, bringing the loader to 2 slots.
            use(game, loaderPos, new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get(), 2));
            use(game, loaderPos, player.getMainHandItem());
            assertEquals(2, loader.getSlotCount());

            // The empty breech starts a cycle: open, insert the front cartridge, close, then the round is spent.
            game.server.tickServer();
            assertTrue(loader.isBusy());
            // The loops count up from each previous bound, so OPEN_BREECH_TICKS, INSERT_TICKS and
            // ANIM_TICKS are cumulative tick counts from the cycle's start.
            for (int i = 0; i < MzLoaderBlockEntity.OPEN_BREECH_TICKS; i++) game.server.tickServer();
            assertTrue(breech.isOpen());
            for (int i = MzLoaderBlockEntity.OPEN_BREECH_TICKS; i < MzLoaderBlockEntity.INSERT_TICKS; i++) game.server.tickServer();
            assertTrue(breech.getInputBuffer().is(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get()));
            for (int i = MzLoaderBlockEntity.INSERT_TICKS; i < MzLoaderBlockEntity.ANIM_TICKS; i++) game.server.tickServer();
            assertFalse(breech.isOpen());
            assertFalse(loader.isBusy());
            assertEquals(1, loader.getSlotCount());
            // A chambered round keeps the loader idle; the shot's spent casing starts the next cycle at once.
            game.server.tickServer();
            assertFalse(loader.isBusy());
            ((CannonMountBlockEntity) level.getBlockEntity(mountPos)).onRedstoneUpdate(false, false, true, false, 15);
            assertTrue(loader.isBusy());
            assertTrue(breech.getInputBuffer().isEmpty());
        } finally {
            // Wrenching the loader again ends the binding session.
            use(game, loaderPos, AllItems.WRENCH.asStack());
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (cannon != null) cannon.discard();
            level.setBlockAndUpdate(loaderPos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(mountPos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Builds a hit on the top face at the block's centre, which is the form the projectile call
     * above needs.
     */
    static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** Registered as the other mod registers its entity types. */
    static final EntityType<Dart> DART = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("create_fire_control_test", "dart"),
            EntityType.Builder.<Dart>of(Dart::new, MobCategory.MISC).build("test_dart"));

    /** A projectile of another mod, not a cannon shell. */
    static final class Dart extends Projectile {
        Dart(EntityType<? extends Projectile> type, Level level) {
            super(type, level);
        }

        /**
         * The Dart defines no synced data.
         */
        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
        }
    }

    /**
     * The caller's stack itself goes into the hand and is used, so the caller sees its count drop
     * after a click.
     */
    static void use(Launcher.Instance game, BlockPos pos, ItemStack stack) {
        ServerPlayer player = game.server.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, game.server.overworld, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
    }

    @Test
    void aShotOnTheTickACycleEndsStillSpendsThatCyclesRound() throws AssemblyException {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // Each kind of loader gets its own position, six blocks apart along x, plus its matching
        // breech block.
        record Loader(Block block, Block breech, int animationTicks, BlockPos pos) {}
        for (Loader kind : List.of(
                new Loader(ModBlocks.MZ_LOADER.get(), ModCbcContent.MZ_CANNON_BREECH.get(), MzLoaderBlockEntity.ANIM_TICKS, new BlockPos(5120, 64, 0)),
                new Loader(ModBlocks.AZ_LOADER.get(), ModCbcContent.AZ_CANNON_BREECH.get(), AzLoaderBlockEntity.ANIM_TICKS, new BlockPos(5126, 64, 0)))) {
            // The pulse block sits south of the mount, so PULSE's pos.north() reaches the mount.
            BlockPos loaderPos = kind.pos(), mountPos = loaderPos.east(2), pulse = mountPos.south();
            player.setPos(loaderPos.getX() + 1.5, loaderPos.getY(), loaderPos.getZ() + 2.5);
            PitchOrientedContraptionEntity cannon = null;
            try {
                level.setBlockAndUpdate(loaderPos, kind.block().defaultBlockState());
                cannon = CannonBreechTest.mountedMediumCannon(level, mountPos, kind.breech(), 1);
                var loader = (CannonAutoLoader) level.getBlockEntity(loaderPos);
                for (BlockPos clicked : List.of(loaderPos, mountPos)) use(game, clicked, AllItems.WRENCH.asStack());
                use(game, loaderPos, new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get(), 2));
                use(game, loaderPos, player.getMainHandItem());
                assertEquals(2, loader.getSlotCount());

                // The empty breech starts a cycle; a repeater fires the loaded cannon on the very tick it ends,
                // before the loader's own tick. The shot starts the next cycle, and the first round is spent.
                game.server.tickServer();
                level.setBlockAndUpdate(pulse, PULSE.defaultBlockState());
                // The scheduled delay equals animationTicks, and the loop below runs the same
                // number of ticks, so the pulse fires on the tick the cycle ends.
                level.scheduleTick(pulse, PULSE, kind.animationTicks());
                for (int i = 0; i < kind.animationTicks(); i++) game.server.tickServer();
                // The shot starts a new cycle at once, and the first cycle's round is still spent,
                // leaving 1 of the 2.
                assertTrue(loader.isBusy());
                assertEquals(1, loader.getSlotCount());
            } finally {
                use(game, loaderPos, AllItems.WRENCH.asStack());
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                if (cannon != null) cannon.discard();
                for (BlockPos pos : List.of(loaderPos, mountPos, pulse)) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** A repeater's scheduled pulse, reaching the cannon mount north of it. */
    static final Block PULSE = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            ((CannonMountBlockEntity) level.getBlockEntity(pos.north())).onRedstoneUpdate(false, false, true, false, 15);
        }
    };
}
